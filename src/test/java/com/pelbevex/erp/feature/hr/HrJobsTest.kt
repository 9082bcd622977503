/*
 * Saves and deletes HR records through HrContext and the top-level save and delete functions on a
 * graph built on the device's own storage, asserting on the NativeErpSnapshot each call returns.
 * hr() seeds two employees and builds a context from the snapshot of the second save, with a
 * callback that ignores its arguments, so most tests call the suspend functions directly. The
 * document editor test instead passes a callback that runs each action blocking, drives
 * HrDocumentsPage through the UI and then polls cachedSnapshot. attendanceHours and
 * buildHrAdvancedProjection are also checked as plain functions.
 */
package com.pelbevex.erp.feature.hr

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.HrAttendanceRecord
import com.pelbevex.erp.data.model.buildHrAdvancedProjection
import com.pelbevex.erp.data.model.HrBiometricDevice
import com.pelbevex.erp.data.model.HrBranchRecord
import com.pelbevex.erp.data.model.HrDepartmentRecord
import com.pelbevex.erp.data.model.HrDocumentRecord
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.data.model.HrJobGradeRecord
import com.pelbevex.erp.data.model.HrLeaveRequest
import com.pelbevex.erp.data.model.HrLoanRecord
import com.pelbevex.erp.data.model.HrPerformanceReview
import com.pelbevex.erp.data.model.HrPositionRecord
import com.pelbevex.erp.data.model.HrRewardRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The HR pages' saves and deletes through the HrContext the HR screen hands its pages. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HrJobsTest {
    /**
     * Order 0 makes this the outer rule around the compose rule.
     */
    @get:Rule(order = 0) val apply = com.pelbevex.erp.ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val tenant = "tenant-hr"
    /**
     * A getter, so each use reads the repository from the graph.
     */
    private val repo get() = graph.nativeSyncRepository
    /**
     * Sara's status is "نشط" with a salary of 5000; Omar's is "موقوف", so only Sara counts as
     * active.
     */
    private val sara = HrEmployee("E-1", "سارة", "المالية", "محاسبة", "الرياض", "سعودية", "دائم", 5000.0, "نشط")
    private val omar = HrEmployee("E-2", "عمر", "المالية", "مدقق", "الرياض", "مصري", "مؤقت", 3000.0, "موقوف")

    @After fun close() { controller.destroy() }

    private suspend fun hr(): HrContext {
        repo.saveEmployee(tenant, sara)
        // The snapshot returned by the second save already holds both employees.
        return HrContext(graph, tenant, repo.saveEmployee(tenant, omar), true) { _, _ -> }
    }

    @Test
    fun employeesSavedAndOnlyActiveOnesCountOnTheDashboard() = runBlocking {
        val s = hr().snapshot
        assertEquals(setOf("E-1", "E-2"), s.employees.map { it.employeeNo }.toSet())
        assertEquals(listOf("E-1"), s.employees.filter { it.isActiveEmployee() }.map { it.employeeNo })
        // An employee with an empty status still counts as active.
        assertTrue(HrEmployee("E-3", "x", "", "", "", "", "", 0.0, "").isActiveEmployee())
    }

    @Test
    fun organisationRecordsAreSaved() = runBlocking {
        val hr = hr()
        // Passing empty lists to the next-code functions gives each record the first code.
        saveHrBranchRecord(hr, HrBranchRecord(repo.nextHrBranchCode(emptyList()), "الرياض", "Riyadh", "الرياض"))
        saveHrDepartmentRecord(hr, HrDepartmentRecord(repo.nextHrDepartmentCode(emptyList()), "المالية", "Finance", "", "", ""))
        hr.saveHrPosition(HrPositionRecord(repo.nextHrPositionCode(emptyList()), "محاسب", "Accountant", "", "المالية", ""))
        // The snapshot from the last save also carries the branch, department and position saved
        // before it.
        val s = saveHrJobGradeRecord(hr, HrJobGradeRecord(repo.nextHrJobGradeCode(emptyList()), "الأولى", "G1", 3000.0, 6000.0))
        assertEquals(listOf(1, 1, 1), listOf(s.hrBranches.size, s.hrDepartments.size, s.hrJobGrades.size))
        assertTrue(s.hrPositions.any { it.arabicName == "محاسب" })
    }

    @Test
    fun confirmingThePeriodSavesNetLinesForKnownEmployeesOnly() = runBlocking {
        // E-404 is not a saved employee, so no line is saved for it.
        val s = hr().confirmPayrollPeriod("2026-12", mapOf(
            "E-1" to HrGraph.EnteredPayrollLine(allowances = 300.0, deductions = 350.0),
            "E-404" to HrGraph.EnteredPayrollLine(allowances = 1.0)))
        val line = s.hrPayroll.single()
        assertEquals("E-1" to "2026-12", line.employeeNo to line.period)
        // 5000 salary plus 300 allowances minus 350 deductions gives 4950.
        assertEquals(4950.0, line.netSalary, 1e-9)
    }

    @Test
    fun documentIsSavedThenMovedToTrash() = runBlocking {
        val hr = hr()
        // The document expires ten days from today, which makes it expiring soon.
        val doc = HrDocumentRecord(repo.nextHrDocumentCode(emptyList()), "E-1", "سارة", "إقامة", "123", "2025-01-01", LocalDate.now().plusDays(10).toString(), "سارية", "")
        assertTrue(saveHrDocumentRecord(hr, doc).hrDocuments.single().isExpiringSoon)
        assertTrue(deleteHrDocumentRecord(hr, doc).hrDocuments.isEmpty())
    }

    @Test
    fun documentEditorPicksTheEmployeeAndSavesTheDocument() {
        // This callback runs each action to completion, so a save started from the UI actually
        // reaches the repository.
        val hr = HrContext(graph, tenant, runBlocking { repo.saveEmployee(tenant, sara) }, true) { action, _ -> runBlocking { action() } }
        controller.get().setContent { HrDocumentsPage(hr) }
        compose.onNodeWithText("مستند جديد").performClick()
        // Typing the name brings up the suggestion "E-1 • سارة"; clicking it picks the employee.
        compose.onNode(hasSetTextAction() and hasText("الموظف")).performTextInput("سارة")
        compose.onNodeWithText("E-1 • سارة").performClick()
        compose.onNode(hasSetTextAction() and hasText("رقم المستند")).performTextInput("123")
        compose.onNodeWithText("حفظ المستند").performClick()
        // The save runs through the context's callback rather than in the test, so the test polls
        // the cached snapshot until the document appears.
        compose.waitUntil(10_000) { runBlocking { repo.cachedSnapshot(tenant) }.hrDocuments.isNotEmpty() }
        assertEquals("E-1" to "123", runBlocking { repo.cachedSnapshot(tenant) }.hrDocuments.single().let { it.employeeNo to it.documentNumber })
    }

    @Test
    fun leaveIsSavedThenDeleted() = runBlocking {
        val hr = hr()
        val leave = HrLeaveRequest(repo.nextHrLeaveCode(emptyList()), "E-1", "سارة", "سنوية", "2026-12-20", "2026-12-24", 5.0, 21.0, "بانتظار الاعتماد", "", "")
        assertEquals(5.0, hr.saveHrLeave(leave).hrLeaves.single().days, 1e-9)
        assertTrue(hr.deleteHrLeave(leave).hrLeaves.isEmpty())
    }

    @Test
    fun loanKeepsItsRemainingBalanceAndIsDeleted() = runBlocking {
        val hr = hr()
        // The asserted 800 remaining and 3 installments left follow from 1000, 300 and 200 as 1000
        // − 200 = 800, and 800 at 300 per installment rounded up to 3.
        val loan = HrLoanRecord(repo.nextHrLoanCode(emptyList()), "E-1", "سارة", "سلفة", 1000.0, 300.0, 200.0, "2026-12-01", "قائمة", "")
        val saved = hr.saveHrLoan(loan).hrLoans.single()
        assertEquals(800.0, saved.remaining, 1e-9)
        assertEquals(3, saved.installmentsRemaining)
        assertTrue(hr.deleteHrLoan(loan).hrLoans.isEmpty())
    }

    @Test
    fun rewardAndReviewAreSavedThenDeleted() = runBlocking {
        val hr = hr()
        val reward = HrRewardRecord(repo.nextHrRewardCode(emptyList()), "E-1", "سارة", "مكافأة", 200.0, "2026-12", "", "معتمد", "")
        val review = HrPerformanceReview(repo.nextHrPerformanceCode(emptyList()), "E-1", "سارة", "2026", 88.0, "ممتاز", "", "", "معتمد")
        hr.saveHrReward(reward)
        val s: NativeErpSnapshot = hr.saveHrPerformanceReview(review)
        assertEquals(listOf(1, 1), listOf(s.hrRewards.size, s.hrPerformanceReviews.size))
        // The reward is deleted first; the snapshot returned by the review delete shows both lists
        // empty.
        hr.deleteReward(reward)
        assertTrue(hr.deleteHrPerformanceReview(review).let { it.hrRewards.isEmpty() && it.hrPerformanceReviews.isEmpty() })
    }

    @Test
    fun attendanceAndDevicesAreSavedAndNightShiftHoursWrapPastMidnight() = runBlocking {
        val hr = hr()
        val device = HrBiometricDevice(repo.nextHrBiometricDeviceCode(emptyList()), "بوابة", "الرياض", "192.0.2.10", 4370, "ZK", "نشط", "", "")
        val move = HrAttendanceRecord(repo.nextHrAttendanceCode(emptyList()), "E-1", "سارة", "2026-12-16", "22:00", "06:00", "جهاز", device.deviceNo, "حاضر", "")
        saveHrBiometricDevice(hr, device)
        val s = saveHrAttendanceRecord(hr, move)
        assertEquals(listOf(1, 1), listOf(s.hrBiometricDevices.size, s.hrAttendance.size))
        // 22:00 to 06:00 wraps past midnight: 2 hours before it plus 6 after gives 8.
        assertEquals("8:00 س", attendanceHours(move.checkIn, move.checkOut))
        // A check-in without minutes gives an empty string instead of a duration.
        assertEquals("", attendanceHours("22", "06:00"))
        assertTrue(deleteHrAttendanceRecord(hr, move).hrAttendance.isEmpty())
    }

    @Test
    fun recordsStoredWithoutTheirAmountsAreSavedAgain() = runBlocking {
        val hr = hr()
        val who = JSONObject().put("employeeNo", "E-1").put("employeeName", "سارة")
        // Each record parses a new copy of who, so the puts on one copy never reach the others;
        // with only the amount and installment given, nothing has been paid and remaining equals
        // the full 1000.
        val loan = HrLoanRecord.fromFields(JSONObject(who.toString()).put("loanNo", "L-1").put("amount", 1000.0).put("installment", 250.0))
        assertEquals(1000.0, hr.saveHrLoan(loan).hrLoans.single().remaining, 1e-9)
        hr.saveHrLeave(HrLeaveRequest.fromFields(JSONObject(who.toString()).put("leaveNo", "V-1")))
        hr.saveHrReward(HrRewardRecord.fromFields(JSONObject(who.toString()).put("rewardNo", "R-1")))
        // Records holding only their number and employee are still saved, one of each kind.
        val s = hr.saveHrPerformanceReview(HrPerformanceReview.fromFields(JSONObject(who.toString()).put("reviewNo", "P-1")))
        assertEquals(listOf(1, 1, 1), listOf(s.hrLeaves.size, s.hrRewards.size, s.hrPerformanceReviews.size))
    }

    @Test
    fun disconnectedDevicesAreNotCountedActive() {
        val device = HrBiometricDevice("D-1", "بوابة", "الرياض", "192.0.2.10", 4370, "ZK", "غير متصل", "", "")
        // The six empty lists come before the devices; of the "غير متصل" and "متصل" devices, only
        // D-2 counts as active.
        val projection = buildHrAdvancedProjection(emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(),
            listOf(device, device.copy(deviceNo = "D-2", status = "متصل")))
        assertEquals(1, projection.activeDevices)
    }
}
