package com.pelbevex.erp.feature.employeesapp

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.feature.hr.HrPage
import com.pelbevex.erp.feature.hr.HumanResourcesScreen
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The staff admin tabs of HR's employees-app page (loans, tasks, face threshold) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StaffAdminJobTest {
    /**
     * Order 0 puts `ApplySnapshotWrites` outside the compose rule, so it wraps the whole UI run.
     */
    @get:Rule(order = 0) val apply = com.pelbevex.erp.ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val standIn = StandIn()
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val sara = HrEmployee("E-1", "سارة", "المالية", "محاسبة", "الرياض", "سعودية", "دائم", 5000.0, "نشط")

    @After fun stop() { controller.destroy(); standIn.stop() }

    private fun graph(): AppGraph = standIn.signUp("hr@acme.example").let { AppGraph(standIn.context) }
    private fun collection(graph: AppGraph, path: String) = standIn.server.area("office")
        .getJSONObject(graph.authRepository.cachedSessionUser()!!.tenantId!!).getJSONObject("collections").getJSONArray(path)
    /**
     * This waits up to 10 seconds for any node whose text contains the given substring. It is used
     * because labels like "3 قسط من" appear inside longer texts.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The node is scrolled into view before the click, because the tabs' lists can place it off
     * screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * A text field is found by its label text together with having a set-text action, which
     * excludes plain labels with the same words.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test
    fun loanIsGivenAndClosedTaskCommentedAndFaceThresholdSaved() {
        val graph = graph()
        val user = graph.authRepository.cachedSessionUser()!!
        runBlocking {
            graph.nativeSyncRepository.saveEmployee(user.tenantId!!, sara)
            graph.apiClient.post("/api/v1/employees-app/tasks", JSONObject().put("title", "جرد المستودع").put("employeeNo", "E-1").put("name", "سارة"))
        }
        controller.get().setContent { HumanResourcesScreen(graph, user, HrPage.EmployeesApp.key, {}, {}) }
        waitFor(EmpTab.Loans.title)
        click(EmpTab.Loans.title)
        click("إضافة")
        click("سارة")
        type("المبلغ", "1200")
        type("عدد الأقساط", "3")
        click("حفظ")
        // After saving, the loan row shows its installment count. The stored loan must carry E-1,
        // amount 1200.0 and 3 installments.
        waitFor("3 قسط من")
        val loan = collection(graph, "employees-app/loans").getJSONObject(0)
        assertEquals(Triple("E-1", 1200.0, 3), Triple(loan.getString("employeeNo"), loan.getDouble("amount"), loan.getInt("installments")))
        click("إغلاق السلفة")
        // Closing the loan must show the "close" text in the list.
        waitFor("close")

        click(EmpTab.Tasks.title)
        waitFor("جرد المستودع")
        click("تعليق")
        type("التعليق", "تم العد")
        type("الحالة", "done")
        click("إرسال")
        // The typed status "done" also sits in the editable field, so the wait excludes nodes with
        // a set-text action. This means it waits for the task list itself to show the new status.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("done") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        val task = collection(graph, "employees-app/tasks").getJSONObject(0)
        assertEquals("تم العد", task.getJSONArray("comments").getJSONObject(0).getString("text"))

        click(EmpTab.Rules.title)
        type("حد مطابقة الوجه", "80")
        compose.onNodeWithText("حفظ").performClick()
        // The saved threshold is checked by polling the settings endpoint until `faceThreshold`
        // reads 80.
        compose.waitUntil(10_000) { runBlocking { graph.apiClient.get("/api/v1/employees-app/settings/face").body.optInt("faceThreshold") } == 80 }
    }

    @Test
    fun employeeIsInvitedFromTheStaffTab() {
        val graph = graph()
        val user = graph.authRepository.cachedSessionUser()!!
        runBlocking { graph.nativeSyncRepository.saveEmployee(user.tenantId!!, sara) }
        controller.get().setContent { HumanResourcesScreen(graph, user, HrPage.EmployeesApp.key, {}, {}) }
        // The staff tab's title can match more than one node. The last clickable one is taken.
        compose.onAllNodes(hasText(EmpTab.Staff.title) and hasClickAction()).onLast().performScrollTo().performClick()
        waitFor("غير مدعو")
        click("دعوة")
        // A full ten-digit number is entered here, and the stored invite has `sendWhatsapp` true.
        // This differs from the short "0501" in the direct invite test.
        type("الجوال", "0501234567")
        click("إرسال الدعوة")
        waitFor("إعادة الدعوة")
        val sent = collection(graph, "employees-app/invite").getJSONObject(0)
        assertEquals("E-1" to true, sent.getString("employeeNo") to sent.getBoolean("sendWhatsapp"))
    }

    @Test
    fun activeLetterIsRevokedByItsButton() {
        val graph = graph()
        val user = graph.authRepository.cachedSessionUser()!!
        runBlocking { graph.apiClient.post("/api/v1/employees-app/letters", JSONObject().put("title", "تعريف بالراتب").put("name", "سارة").put("code", "L-7")) }
        controller.get().setContent { HumanResourcesScreen(graph, user, HrPage.EmployeesApp.key, {}, {}) }
        waitFor(EmpTab.Letters.title)
        click(EmpTab.Letters.title)
        waitFor("تعريف بالراتب")
        click("إلغاء الخطاب")
        waitFor("ملغى")
        // Clicking revoke must set `revoked` to true on the stored letter, not only show the
        // cancelled label.
        assertEquals(true, collection(graph, "employees-app/letters").getJSONObject(0).getBoolean("revoked"))
    }

    @Test
    fun rejectedLoanKeepsTheFormOpenWithTheServersMessage() = runBlocking {
        val graph = graph()
        val creating = mutableStateOf(true)
        val reload = mutableIntStateOf(0)
        val problem = mutableStateOf<String?>(null)
        // An amount of "0" is refused before anything is sent. The form stays open (creating is
        // still true), the reload counter stays 0, and the problem holds the amount prompt.
        submitLoan(graph, sara, mutableStateOf("0"), mutableStateOf("3"), mutableStateOf("2026-12"), mutableStateOf(""), creating, reload, problem)
        assertEquals(Triple("أدخل مبلغ السلفة.", true, 0), Triple(problem.value, creating.value, reload.intValue))
    }
}
