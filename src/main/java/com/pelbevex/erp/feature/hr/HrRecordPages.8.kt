/*
 * Builds the HR loan form's trailing controls, its save path and the rewards list page. saveLoan
 * checks the entered values against the current snapshot and then hands a loan record to hr.run.
 * The rewards page feeds sorted rows and display lambdas into the shared HrRecordsPage.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelbevex.erp.data.model.HrLoanRecord
import com.pelbevex.erp.feature.purchases.pMoney

// Trailing fields of the loan form: status, notes, error and the delete action.
@Composable
private fun ColumnScope.loanFormTail(source: HrLoanRecord?, hr: HrContext, close: () -> Unit, status: MutableState<String>, notes: MutableState<String>, error: MutableState<String>) {
    HrChoice("الحالة", listOf("نشط", "موقوف", "مسدد"), status.value, { status.value = it })
    HrTextField("ملاحظات", notes.value, { notes.value = it }, singleLine = false)
    HrError(error.value)
    // Deleting is offered only when editing an existing loan and the user can manage; the transfer
    // runs before the form closes.
    if (source != null && hr.canManage) HrDeleteButton { hr.run(transferLoanAction(hr, source), "نُقلت السلفة إلى سلة المهملات."); close() }
}

// A fully paid loan is saved with the settled status regardless of the chosen one.
private fun saveLoan(hr: HrContext, code: String, close: () -> Unit, employeeNo: MutableState<String>, type: MutableState<String>, amountValue: Double, installment: Double, paidAmount: Double, start: MutableState<String>, status: MutableState<String>, notes: MutableState<String>, error: MutableState<String>) {
    val employee = employeeOf(hr.snapshot, employeeNo.value)
    // Checks run in order, and the first failure sets the error and saves nothing; for example, an
    // amount of 500 with 600 paid is rejected.
    when {
        employee == null -> error.value = "اختر الموظف."
        amountValue <= 0 -> error.value = "المبلغ يجب أن يكون أكبر من صفر."
        paidAmount > amountValue -> error.value = "المسدد أكبر من المبلغ."
        else -> {
            // The employee number and name come from the snapshot's employee, not from the raw
            // input, and notes are trimmed.
            val record = HrLoanRecord(
                code,
                employee.employeeNo, employee.fullName, type.value, amountValue,
                installment, paidAmount, start.value, if (paidAmount >= amountValue) "مسدد" else status.value, notes.value.trim()
            )
            // Only valid input reaches this line, so an invalid form stays open with its error
            // shown.
            hr.run(saveLoanAction(hr, record), "حُفظت السلفة."); close()
        }
    }
}

@Composable
fun HrRewardsPage(hr: HrContext) {
    // The sort is repeated only when the snapshot changes, and it puts the latest period first.
    val rows = remember(hr.snapshot) { hr.snapshot.hrRewards.sortedWith(compareByDescending { it.period }) }
    // Search matches the joined fields, a blank status shows a default label, and the summary
    // shows the row count and the sum of amounts.
    HrRecordsPage(hr, rows, { it.rewardNo }, { "${it.rewardNo} ${it.employeeName} ${it.rewardType} ${it.period} ${it.kpiReference}" },
        { it.status.ifBlank { "مسودة" } }, "ابحث بالموظف أو النوع أو الفترة", "مكافأة",
        "لا توجد مكافآت بعد.", { "${hrInt(it.size)} مكافأة • ${pMoney(it.sumOf { row -> row.amount })}" }, extra = { hrRecordsExtra() }) { source, close -> rewardDetail(hr, source, close) }
}
