/*
 * Backs the HR record pages: it saves or trashes performance reviews from form fields held as
 * MutableState<String> values, and lists attendance records. The read/write helpers only get or
 * set a state's value, so the save function and the composable form share the same status and
 * error state. savePerformanceReview checks the employee and score first. It stops with a message
 * in the error state when a check fails; otherwise it builds the record, runs the repository save
 * through hr.run and closes the dialog. HrAttendancePage sorts the snapshot's attendance and hands
 * display callbacks to HrRecordsPage.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelbevex.erp.data.model.HrAttendanceRecord
import com.pelbevex.erp.data.model.HrPerformanceReview
import java.time.LocalDate

// Accessors for the performance review form state.
private fun readEmployeeNo(state: MutableState<String>): String {
    return state.value
}

private fun writeEmployeeNo(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readPeriod(state: MutableState<String>): String {
    return state.value
}

private fun writePeriod(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readScore(state: MutableState<String>): String {
    return state.value
}

private fun writeScore(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readRating(state: MutableState<String>): String {
    return state.value
}

private fun writeRating(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readKpi(state: MutableState<String>): String {
    return state.value
}

private fun writeKpi(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readPlan(state: MutableState<String>): String {
    return state.value
}

private fun writePlan(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readStatus(state: MutableState<String>): String {
    return state.value
}

private fun writeStatus(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readError(state: MutableState<String>): String {
    return state.value
}

private fun writeError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun savePerformanceReview(
    hr: HrContext,
    code: String,
    close: () -> Unit,
    employeeNo: MutableState<String>,
    score: MutableState<String>,
    error: MutableState<String>,
    period: MutableState<String>,
    rating: MutableState<String>,
    kpi: MutableState<String>,
    plan: MutableState<String>,
    status: MutableState<String>,
) {
    // The employee is looked up in hr.snapshot by the entered number. If none is found, the error
    // state is set and the function returns without saving or closing, so the dialog stays open to
    // show the message.
    val employee = employeeOf(hr.snapshot, readEmployeeNo(employeeNo)) ?: run { writeError(error, "اختر الموظف."); return }
    // The score must be a number within 0..100.
    val value = readScore(score).toDoubleOrNull()?.takeIf { it >= 0.0 && it <= 100.0 } ?: run { writeError(error, "النتيجة بين 0 و100."); return }
    // Arguments follow the constructor order. Employee number and name come from the snapshot
    // record, not the typed text. KPI and plan are trimmed, while period, rating and status are
    // stored as entered.
    val record = HrPerformanceReview(
        code,
        employee.employeeNo,
        employee.fullName,
        period.value,
        value,
        rating.value,
        kpi.value.trim(),
        plan.value.trim(),
        status.value,
    )
    // close() runs as soon as hr.run returns, right after the save lambda and success message are
    // handed over.
    hr.run({ hr.repository.saveHrPerformanceReview(record) }, "حُفظ التقييم.")
    close()
}

@Composable
private fun ColumnScope.performanceFormContent(
    status: MutableState<String>,
    source: HrPerformanceReview?,
    hr: HrContext,
    close: () -> Unit,
    error: MutableState<String>,
) {
    // HrChoice writes the picked option back into the shared status state, which
    // savePerformanceReview later reads.
    val statuses = listOf("مسودة", "معتمد")
    val selectedStatus = readStatus(status)
    HrChoice("الحالة", statuses, selectedStatus) { writeStatus(status, it) }
    HrError(readError(error))
    // Delete appears only when editing an existing review and hr.canManage is true.
    if (source != null && hr.canManage) HrDeleteButton { deletePerformanceReview(hr, close, source) }
}

private fun deletePerformanceReview(
    hr: HrContext,
    close: () -> Unit,
    source: HrPerformanceReview,
) {
    // The review goes to trash rather than being removed outright, and the dialog closes straight
    // after.
    hr.run({ hr.repository.trashHrPerformanceReview(source) }, "نُقل التقييم إلى سلة المهملات."); close()
}

@Composable
fun HrAttendancePage(hr: HrContext) {
    // Keyed on hr.snapshot, so sorting reruns only when the snapshot changes: newest
    // attendanceDate first, ties broken by later checkIn first.
    val records = remember(hr.snapshot) {
        hr.snapshot.hrAttendance.sortedWith(compareByDescending<HrAttendanceRecord> { it.attendanceDate }.thenByDescending { it.checkIn })
    }
    // LocalDate.toString gives an ISO date such as 2024-05-01. The summary's today count matches
    // only records whose attendanceDate string uses that same form.
    val today = LocalDate.now().toString()
    HrRecordsPage(
        hr,
        records,
        { it.attendanceNo },
        { "${it.attendanceNo} ${it.employeeName} ${it.attendanceDate} ${it.deviceNo}" },
        { it.status.ifBlank { "حاضر" } },
        "ابحث بالموظف أو التاريخ",
        "حركة",
        "لا توجد حركات حضور بعد.",
        { list -> "${list.size.hrInt()} حركة • اليوم ${list.count { it.attendanceDate == today }.hrInt()}" },
        header = { HrAttendanceHeader() },
    ) { row, close -> EditAttendanceDialog(hr, today, row, close) }
}
