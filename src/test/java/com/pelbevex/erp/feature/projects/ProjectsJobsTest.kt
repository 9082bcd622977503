/*
 * Exercises project management for one tenant through nativeSyncRepository and ProjectsScreen.
 * Projects, tasks and costs are saved as rows. Planning data (manager, history, baseline, board
 * columns, predecessors, estimates) lives in a workspace record that ws parses back out of each
 * snapshot. One test drives the screen's reports, resources, comparison and board views by touch.
 * The rest call the save helpers directly and check the returned snapshot, the schedule and the
 * alerts.
 */
package com.pelbevex.erp.feature.projects

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AlertSeverity
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.ErpProject
import com.pelbevex.erp.data.model.ErpProjectCost
import com.pelbevex.erp.data.model.ErpProjectTask
import com.pelbevex.erp.data.model.PmItem
import com.pelbevex.erp.data.model.PmTables
import com.pelbevex.erp.data.model.PmTemplate
import com.pelbevex.erp.data.model.PmWorkspace
import com.pelbevex.erp.data.model.pmSchedule
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Projects, tasks, plans and costs saved as the Projects screen saves them, and the task alerts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProjectsJobsTest {
    @get:Rule(order = 0) val apply = com.pelbevex.erp.ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    /**
     * The keystore install runs first, then one AppGraph on the application context serves every
     * step of a test.
     */
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val tenant = "tenant-pm"
    /**
     * A getter, so each use reads the graph's repository at the time of the call.
     */
    private val repo get() = graph.nativeSyncRepository
    private val project = ErpProject("PRJ-1", "مستودع", "C-1", 50000.0, 0.0, "قيد التنفيذ")
    /**
     * Finds the workspace row in the WORKSPACES table under the key PmTables.keyOf builds from the
     * project number, and parses its "Data" field. A missing row hands null to parse.
     */
    private fun ws(s: NativeErpSnapshot) = PmWorkspace.parse(s.records.find(PmTables.WORKSPACES, PmTables.keyOf(project.projectNo))?.get("Data"))

    @After fun close() { controller.destroy() }

    @Test
    fun workspaceShowsGanttLoadAndBaselineAndTheBoardMovesATask() {
        runBlocking {
            repo.saveProject(tenant, project)
            // Due five days after today's date, so this date moves with each run.
            repo.saveProjectTask(tenant, ErpProjectTask("T-1", "PRJ-1", "حفر", "ليلى", LocalDate.now().plusDays(5).toString(), 0.0, "لم تبدأ"))
        }
        val owner = AuthUser("u1", "ليلى", "أكمي", "pm@acme.example", "Active", emptyList(), emptyList(), tenant, false, true)
        controller.get().setContent { ProjectsScreen(graph, owner, {}) }
        // Each poll advances the main looper by 10 ms, so work posted to it can run between
        // checks. waitUntil fails after 10 seconds.
        fun until(check: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); check() }
        // Substring matching lets labels that carry extra text around the sought words still
        // match.
        fun waitFor(text: String) = until { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("التقارير").performScrollTo().performClick()
        waitFor("مستودع")
        compose.onNodeWithText("مستودع").performScrollTo().performClick()
        waitFor("حفر")   // the Gantt chart's label column
        compose.onNodeWithText("الموارد").performScrollTo().performClick()
        // The one task is assigned to ليلى, so the resources view is expected to show a count of
        // one.
        waitFor("1 مهمة")
        compose.onNodeWithText("المقارنة").performScrollTo().performClick()
        compose.onNodeWithText("حفظ خط الأساس").performClick()
        // The baseline save completes after the click returns, so this polls the cached snapshot
        // until the baseline appears before the assertion reads it.
        until { ws(runBlocking { repo.cachedSnapshot(tenant) }).baseline != null }
        assertNotNull(ws(runBlocking { repo.cachedSnapshot(tenant) }).baseline!!.tasks["T-1"])
        compose.onNodeWithText("اللوحة").performScrollTo().performClick()
        // Holding past the long-press timeout plus 100 ms starts the drag, and ten moves of 15
        // pixels carry the card 150 pixels to the left.
        compose.onNodeWithText("حفر").performTouchInput {
            down(center)
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            repeat(10) { moveBy(Offset(-15f, 0f)) }
            up()
        }
        // The move saves the task's status, then the workspace's column: wait for the last write.
        until { ws(runBlocking { repo.cachedSnapshot(tenant) }).plan("T-1").column == "backlog" }
        // Besides the column, the row's own status must now be "مؤجلة".
        assertEquals("مؤجلة", runBlocking { repo.cachedSnapshot(tenant) }.projectTasks.single().status)
    }

    @Test
    fun projectIsSavedWithItsLoggedWorkspaceThenDeleted() = runBlocking {
        val s0 = repo.saveProject(tenant, project)
        // Passes the renamed project, the stored one, the new workspace, the editor's name, the
        // last snapshot and the project number. The returned snapshot must carry the rename, the
        // manager and a history entry for the settings change.
        val s = saveProjectAndWriteWs(project.copy(projectName = "مستودع جديد"), project, graph, tenant, PmWorkspace(manager = "ليلى"), "ليلى", s0, project.projectNo)
        assertEquals("مستودع جديد", s.projects.single().projectName)
        assertEquals("ليلى", ws(s).manager)
        assertEquals("تعديل إعدادات المشروع", ws(s).history.last().text)
        // The snapshot returned by deleteProject must list no projects.
        assertTrue(repo.deleteProject(tenant, project).projects.isEmpty())
    }

    @Test
    fun templateItemsBecomeLinkedTasksAndDeletingOneDropsItsLinks() = runBlocking {
        val s0 = repo.saveProject(tenant, project)
        val template = PmTemplate("t", "بناء", "", listOf(PmItem("a", "حفر", dur = 3), PmItem("b", "صب", dur = 5, pred = listOf("a"))))
        // Items are placed from 1 December 2026. Because "b" names "a" as its predecessor, the
        // pour task must be linked to the dig task's number.
        val s = addTemplateItems(graph, tenant, s0, project, PmWorkspace(), template, LocalDate.of(2026, 12, 1), "ليلى")
        val (dig, pour) = s.projectTasks.sortedBy { it.dueDate }
        // Sorting by due date tells the two created tasks apart, and these are the dates expected
        // for the 3-day item and for the 5-day item scheduled after it.
        assertEquals("2026-12-04" to "2026-12-06", dig.dueDate to pour.dueDate)
        assertEquals(listOf(dig.taskNo), ws(s).plan(pour.taskNo).predecessors)
        val scheduled = pmSchedule(project, ws(s), s.projectTasks).leaves.single { it.task.taskNo == dig.taskNo }
        // Deletes the scheduled leaf for dig. The workspace written with the delete must drop dig
        // from pour's predecessors, leaving pour as the only task.
        val after = deleteProjectTaskAndWriteWs(graph, tenant, scheduled, ws(s), "ليلى", s, project.projectNo)
        assertEquals(listOf(pour.taskNo), after.projectTasks.map { it.taskNo })
        assertTrue(ws(after).plan(pour.taskNo).predecessors.isEmpty())
        // A due date in 2020 must count as overdue.
        assertTrue(ErpProjectTask("T", "PRJ-1", "x", "", "2020-01-01", 50.0, "").isOverdue())
    }

    @Test
    fun costAndAssistantPlanAreSaved() = runBlocking {
        val s0 = repo.saveProject(tenant, project)
        repo.saveProjectCost(tenant, ErpProjectCost(repo.nextProjectCostCode(emptyList()), "PRJ-1", "مواد", 1200.0, "PO-1", "معتمد"))
        // The single item has a 2-day duration and a 16-hour estimate, and that estimate must land
        // in the new task's workspace plan.
        val s = saveAssistantPlan(graph, tenant, s0, project, PmWorkspace(), listOf(PmItem("x", "تصميم", dur = 2, est = 16.0)), LocalDate.of(2026, 12, 1), "ليلى")
        assertEquals(1200.0, s.projectCosts.single().amount, 1e-9)
        assertEquals(16.0, ws(s).plan(s.projectTasks.single().taskNo).estimateHours, 1e-9)
    }

    @Test
    fun assignedLateTaskRaisesACriticalAlertForItsAssigneeOnly() = runBlocking {
        repo.saveProject(tenant, project)
        val s = repo.saveProjectTask(tenant, ErpProjectTask("T-1", "PRJ-1", "حفر", "ليلى", "2026-12-01", 10.0, "قيد التنفيذ"))
        // Checked on 20 December 2026, 19 days after the 1 December due date, for ليلى, to whom
        // the task is assigned.
        val alerts = pmAlerts(s, "ليلى", LocalDate.of(2026, 12, 20))
        assertTrue(alerts.any { it.key.startsWith("assigned:T-1") })
        // The late alert key starts with "late:" plus the task number, and its severity must be
        // CRITICAL.
        assertTrue(alerts.any { it.key.startsWith("late:T-1") && it.severity == AlertSeverity.CRITICAL })
        // A different user gets no alerts at all from the same snapshot.
        assertTrue(pmAlerts(s, "عمر", LocalDate.of(2026, 12, 20)).isEmpty())
    }
}
