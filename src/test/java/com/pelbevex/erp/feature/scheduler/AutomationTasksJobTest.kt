package com.pelbevex.erp.feature.scheduler

import androidx.compose.runtime.mutableStateOf
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AutomationTask
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.feature.modules.hubActions
import com.pelbevex.erp.ui.AppState
import com.pelbevex.erp.ui.Screen
import com.pelbevex.erp.ui.openRouteKey
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A mailed task run now waits for approval, is approved, then disabled and removed, through the repository the screen's actions call. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AutomationTasksJobTest {
    private val standIn = StandIn()
    /**
     * The sign-up happens before AppGraph is built on standIn.context, so the graph starts with
     * that account.
     */
    private val graph = standIn.signUp("laila@acme.example").let { AppGraph(standIn.context) }
    private val tenant = "tenant-auto"
    private val owner = AuthUser("u1", "ليلى", "أكمي", "laila@acme.example", "Active", emptyList(), emptyList(), tenant, false, true)

    @After fun stop() = standIn.stop()

    @Test
    fun runNowWaitsForApprovalThenTaskIsDisabledAndRemoved() = runBlocking {
        val tea = Product("T-1", "شاي", "Tea", "علبة", "", "", 60.0, 100.0, 90.0, 5.0, "6281000000028", false)
        graph.nativeSyncRepository.saveProduct(tenant, tea)
        val repo = graph.automationTasks
        val task = AutomationTask(repo.newId(), "المستحقات", job = "receivables", toMail = true)
        repo.upsert(tenant, task)
        // With confirmation still required, runNow only prepares the result and returns an alert
        // rather than sending.
        val alert = repo.runNow(graph, owner, task)!!
        assertEquals("النتيجة جاهزة بانتظار موافقتك", alert.message)
        val run = repo.runs(tenant).single()
        assertEquals("waiting" to "لا توجد مستحقات على العملاء", run.status to run.result)
        repo.approve(graph, tenant, run)
        assertEquals("done", repo.runs(tenant).single().status)
        assertEquals("مهمة مجدولة: المستحقات", graph.apiClient.get("/api/v1/mail").body.getJSONArray("sent").getJSONObject(0).getString("subject"))

        // setEnabled and remove each return the updated task list, which the assertions search by
        // id.
        assertFalse(repo.setEnabled(tenant, task.id, false).single { it.id == task.id }.enabled)
        assertTrue(repo.remove(tenant, task.id).none { it.id == task.id })
    }

    @Test
    fun approvedRunStaysWaitingWhenTheMailCannotBeSent() = runBlocking {
        graph.nativeSyncRepository.saveProduct(tenant, Product("T-1", "شاي", "Tea", "علبة", "", "", 60.0, 100.0, 90.0, 5.0, "6281000000028", false))
        val repo = graph.automationTasks
        val task = AutomationTask(repo.newId(), "المستحقات", job = "receivables", toMail = true)
        repo.upsert(tenant, task)
        repo.runNow(graph, owner, task)
        // With the backend stopped, the approval's mail cannot be sent, so the run stays waiting.
        standIn.stop()
        repo.approve(graph, tenant, repo.runs(tenant).single())
        assertEquals("waiting", repo.runs(tenant).single().status)
        val unconfirmed = task.copy(id = repo.newId(), skipConfirm = true)
        repo.upsert(tenant, unconfirmed)
        repo.runNow(graph, owner, unconfirmed)
        // Both runs are waiting, so first() holds whatever order runs returns. Even the task with
        // skipConfirm set stays waiting when the send fails.
        assertEquals("waiting", repo.runs(tenant).first().status)
    }

    @Test
    fun theNotificationsSectionListsTheTasksAndTheirKeyOpensTheScreen() {
        // The route key comes from the hub's own action list, so this follows the same key the
        // screen's tile uses.
        val key = hubActions("Notifications").single { it.title == "المهام الآلية" }.routeKey
        val state = mutableStateOf(AppState(Screen.Home, owner, listOf(Screen.Home)))
        openRouteKey(mutableStateOf(false), mutableStateOf(false), state, mutableStateOf<Screen?>(null), key)
        assertEquals(Screen.AutomationTasks, state.value.screen)
    }
}
