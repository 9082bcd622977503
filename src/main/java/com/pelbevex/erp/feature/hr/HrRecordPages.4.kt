/*
 * Builds HR record screens: the form fields and save and delete actions for employee documents,
 * and the leave-request list page. The document fields write straight into MutableState values
 * held by the caller. saveDocument validates those values, builds an HrDocumentRecord and passes
 * it to hr.run with a confirmation message, then closes the editor. Deletion follows the same
 * order: hr.run first, then close. The leaves page passes its sorting, search text, summary and
 * editor hooks to HrRecordsPage.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelbevex.erp.data.model.HrDocumentRecord
import com.pelbevex.erp.data.model.HrLeaveRequest
import com.pelbevex.erp.feature.purchases.PurchaseDateField
import java.time.LocalDate

@Composable
private fun ColumnScope.documentFormFields(
    issue: MutableState<String>,
    expiry: MutableState<String>,
    status: MutableState<String>,
    notes: MutableState<String>,
    source: HrDocumentRecord?,
    hr: HrContext,
    close: () -> Unit,
    error: MutableState<String>,
) {
    PurchaseDateField("تاريخ الإصدار", issue.value, { issue.value = it })
    PurchaseDateField("تاريخ الانتهاء", expiry.value, { expiry.value = it })
    HrChoice("الحالة", listOf("ساري", "قيد التجديد", "منتهي"), status.value, { status.value = it })
    HrTextField("ملاحظات", notes.value, { notes.value = it }, singleLine = false)
    HrError(error.value)
    // The delete button appears only when an existing record is being edited and the context
    // allows management.
    if (source != null && hr.canManage) {
        HrDeleteButton {
            deleteDocument(hr, close, source)
        }
    }
}

private fun saveDocument(
    hr: HrContext,
    code: String,
    close: () -> Unit,
    employeeNo: MutableState<String>,
    error: MutableState<String>,
    type: MutableState<String>,
    issue: MutableState<String>,
    expiry: MutableState<String>,
    number: MutableState<String>,
    status: MutableState<String>,
    notes: MutableState<String>,
) {
    // A null result from employeeOf goes to the final run block, which asks the user to pick an
    // employee; the type and date checks run only after an employee is found.
    employeeOf(hr.snapshot, employeeNo.value)?.let { employee ->
        when {
            type.value.isBlank() -> error.value = "نوع المستند مطلوب."
            // Dates are compared only when both are filled, using LocalDate.parse's ISO-8601
            // format; equal dates pass because only a strictly earlier expiry is rejected.
            issue.value.isNotBlank() &&
                expiry.value.isNotBlank() &&
                LocalDate.parse(expiry.value).isBefore(LocalDate.parse(issue.value)) ->
                error.value = "تاريخ الانتهاء يسبق تاريخ الإصدار."
            else -> {
                // Type, number and notes are trimmed, and dates and status are saved as entered.
                // Employee number and name come from the looked-up employee rather than the raw
                // input.
                hr.run(
                    saveDocumentBlock(
                        hr,
                        HrDocumentRecord(
                            code,
                            employee.employeeNo,
                            employee.fullName,
                            type.value.trim(),
                            number.value.trim(),
                            issue.value,
                            expiry.value,
                            status.value,
                            notes.value.trim(),
                        ),
                    ),
                    "حُفظ المستند.",
                )
                // close is called once hr.run returns; this method does not check what hr.run did.
                close()
            }
        }
    } ?: run { error.value = "اختر الموظف." }
}

private fun deleteDocument(
    hr: HrContext,
    close: () -> Unit,
    source: HrDocumentRecord,
) {
    hr.run(
        deleteDocumentBlock(hr, source),
        "نُقل المستند إلى سلة المهملات.",
    )
    close()
}

@Composable
fun HrLeavesPage(hr: HrContext) {
    // The rows are re-sorted only when the snapshot changes, with the latest start date first.
    val rows = remember(hr.snapshot) { hr.snapshot.hrLeaves.sortedByDescending { it.startDate } }
    // The summary shows the request count and the total of their days, and a blank status is shown
    // as awaiting approval.
    HrRecordsPage(
        hr = hr,
        rows = rows,
        id = HrLeaveRequest::leaveNo,
        searchable = { it.leaveNo + " " + it.employeeName + " " + it.leaveType + " " + it.approver },
        subtitle = { it.status.ifBlank { "بانتظار الاعتماد" } },
        searchLabel = "ابحث بالموظف أو نوع الإجازة",
        addLabel = "إجازة",
        empty = "لا توجد طلبات إجازة بعد.",
        summary = { list -> "${hrInt(list.size)} طلب • ${hrNum(list.sumOf { it.days })} يوم" },
        icon = {},
        editor = { source, close -> HrLeaveEditor(hr, source, close) },
    )
}
