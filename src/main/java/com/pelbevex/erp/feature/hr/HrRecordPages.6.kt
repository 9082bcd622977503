/*
 * Builds the HR loans list page and the pieces of the leave-request form. The loans page passes
 * sorted rows, text builders, a totals line and a form factory into the shared HrRecordsPage. The
 * leave form keeps each field in its own MutableState<String>, read and written through small
 * helpers. submitLeaveRequest reads those states to validate and save. LeaveReviewSection edits
 * the status, approver and notes states and shows the error state that submitLeaveRequest writes.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelbevex.erp.data.model.HrLeaveRequest
import com.pelbevex.erp.feature.purchases.pMoney

@Composable
fun HrLoansPage(hr: HrContext) {
    // Keyed on hr.snapshot, so the sort reruns only when the snapshot changes. Loans with the most
    // still owed come first: remaining values of 500, 0 and 1200 are ordered 1200, 500, 0.
    val rows = remember(hr.snapshot) { hr.snapshot.hrLoans.sortedByDescending { it.remaining } }
    // Arguments are positional. The lambdas give the loan number, a space-joined search text, and
    // the status, which falls back to a fixed label when blank. The totals lambda sums amount,
    // paidAmount and remaining over the list it is given. The trailing lambda opens HrLoanForm for
    // the chosen loan, or for a new one.
    HrRecordsPage(
        hr,
        rows,
        { it.loanNo },
        { "${it.loanNo} ${it.employeeName} ${it.loanType}" },
        { it.status.ifBlank { "نشط" } },
        "ابحث بالموظف أو نوع السلفة",
        "سلفة",
        "لا توجد سلف أو قروض بعد.",
        { "الأصل ${pMoney(it.sumOf { row -> row.amount })} • المسدد ${pMoney(it.sumOf { row -> row.paidAmount })} • المتبقي ${pMoney(it.sumOf { row -> row.remaining })}" },
        null,
        { loan -> Text(pMoney(loan.remaining)) }
    ) { source, close ->
        HrLoanForm(hr, source, close)
    }
}

/**
 * Each get/set pair below only reads or writes state.value. Writing the value recomposes any
 * composable that reads it.
 */
private fun leavesEmployeeNo(state: MutableState<String>): String {
    return state.value
}

private fun setLeavesEmployeeNo(state: MutableState<String>, value: String) {
    state.value = value
}

private fun leavesType(state: MutableState<String>): String {
    return state.value
}

private fun setLeavesType(state: MutableState<String>, value: String) {
    state.value = value
}

private fun leavesStart(state: MutableState<String>): String {
    return state.value
}

private fun setLeavesStart(state: MutableState<String>, value: String) {
    state.value = value
}

private fun leavesEnd(state: MutableState<String>): String {
    return state.value
}

private fun setLeavesEnd(state: MutableState<String>, value: String) {
    state.value = value
}

private fun leavesBalance(state: MutableState<String>): String {
    return state.value
}

private fun setLeavesBalance(state: MutableState<String>, value: String) {
    state.value = value
}

private fun leavesApprover(state: MutableState<String>): String {
    return state.value
}

private fun setLeavesApprover(state: MutableState<String>, value: String) {
    state.value = value
}

private fun leavesStatus(state: MutableState<String>): String {
    return state.value
}

private fun setLeavesStatus(state: MutableState<String>, value: String) {
    state.value = value
}

private fun leavesNotes(state: MutableState<String>): String {
    return state.value
}

private fun setLeavesNotes(state: MutableState<String>, value: String) {
    state.value = value
}

private fun leavesError(state: MutableState<String>): String {
    return state.value
}

private fun setLeavesError(state: MutableState<String>, value: String) {
    state.value = value
}

// Validates the leave form and saves the request, reporting the first problem found.
private fun submitLeaveRequest(
    hr: HrContext,
    days: Double,
    code: String,
    before: Double,
    close: () -> Unit,
    employeeNo: MutableState<String>,
    error: MutableState<String>,
    type: MutableState<String>,
    start: MutableState<String>,
    end: MutableState<String>,
    status: MutableState<String>,
    approver: MutableState<String>,
    notes: MutableState<String>
) {
    // If the selected employee number gives no employee, the error is set and nothing is saved.
    // The form stays open.
    val emp = employeeOf(hr.snapshot, leavesEmployeeNo(employeeNo))
    if (emp == null) {
        setLeavesError(error, "اختر الموظف.")
        return
    }
    // days comes from the caller. Zero or a negative count is rejected, so an end date before the
    // start is never saved.
    if (days <= 0) {
        setLeavesError(error, "تاريخ النهاية يجب ألا يسبق البداية.")
        return
    }
    // Approver and notes are trimmed. Type, dates and status are stored exactly as entered, and
    // before is passed through unchanged.
    val record = HrLeaveRequest(
        code,
        emp.employeeNo,
        emp.fullName,
        leavesType(type),
        leavesStart(start),
        leavesEnd(end),
        days,
        before,
        leavesStatus(status),
        leavesApprover(approver).trim(),
        leavesNotes(notes).trim()
    )
    // close runs as soon as hr.run returns.
    hr.run({ hr.saveLeaveRequest(record) }, "حُفظت الإجازة.")
    close()
}

// Status, reviewer and notes of the leave form; managers can also move an existing request to trash.
@Composable
private fun ColumnScope.LeaveReviewSection(
    status: MutableState<String>,
    approver: MutableState<String>,
    notes: MutableState<String>,
    source: HrLeaveRequest?,
    hr: HrContext,
    close: () -> Unit,
    error: MutableState<String>
) {
    // The status is limited to three fixed options, and the current state value is shown as
    // selected.
    HrChoice(
        "الحالة",
        listOf("بانتظار الاعتماد", "معتمد", "مرفوض"),
        leavesStatus(status),
        { setLeavesStatus(status, it) }
    )
    HrTextField("المعتمد / المراجع", leavesApprover(approver), { setLeavesApprover(approver, it) })
    HrTextField("ملاحظات", leavesNotes(notes), { setLeavesNotes(notes, it) }, singleLine = false)
    // Shows the message written by submitLeaveRequest.
    HrError(leavesError(error))
    // Deleting is offered only for an existing request, and only when hr.canManage is true.
    if (source != null && hr.canManage) {
        HrDeleteButton(
            {
                hr.run({ hr.moveLeaveRequest(source) }, "نُقلت الإجازة إلى سلة المهملات.")
                close()
            }
        )
    }
}
