/*
 * Edits a new or existing leave request. Form state is seeded from the source request, or from
 * defaults, and keyed on it. The day count and remaining balance are recomputed from that state on
 * every recomposition and shown live. Saving passes every state holder, including the error
 * holder, to submitLeave. The approval section shares the status, approver, notes and error
 * holders.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.HrLeaveRequest
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.accounting.AccountingWindow
import com.pelbevex.erp.feature.accounting.AmountField
import com.pelbevex.erp.feature.purchases.PurchaseDateField
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import java.time.LocalDate
import java.time.temporal.ChronoUnit

@Composable
fun HrLeaveEditor(hr: HrContext, source: HrLeaveRequest?, close: () -> Unit) {
    // Keying on source means opening a different request re-seeds every field, while
    // recompositions for the same request keep what the user typed.
    val employeeNo = remember(source) { mutableStateOf(source?.employeeNo.orEmpty()) }
    val type = remember(source) { mutableStateOf(source?.leaveType ?: "سنوية") }
    val start = remember(source) { mutableStateOf(source?.startDate ?: LocalDate.now().toString()) }
    val end = remember(source) { mutableStateOf(source?.endDate ?: LocalDate.now().toString()) }
    // Balance is held as text for AmountField; new requests start at 30 days.
    val balance = remember(source) { mutableStateOf(source?.let { hrNum(it.balanceBefore) } ?: "30") }
    val approver = remember(source) { mutableStateOf(source?.approver.orEmpty()) }
    // The default status applies both when there is no source and when its status is blank.
    val status = remember(source) { mutableStateOf(source?.status?.ifBlank { "بانتظار الاعتماد" } ?: "بانتظار الاعتماد") }
    val notes = remember(source) { mutableStateOf(source?.notes.orEmpty()) }
    // Not keyed on source, so an earlier error message survives a switch to another request.
    val error = remember { mutableStateOf<String?>(null) }
    // Existing requests keep their number; a new one takes the next code derived from the
    // snapshot's current leave list.
    val code = source?.leaveNo ?: hr.graph.nativeSyncRepository.nextHrLeaveCode(hr.snapshot.hrLeaves)
    // Inclusive day count; unparsable dates count as 0 days.
    val days = runCatching { ChronoUnit.DAYS.between(LocalDate.parse(start.value), LocalDate.parse(end.value)) + 1L }.getOrDefault(0L).toDouble()
    // Non-numeric balance text counts as 0, so any positive duration then exceeds it.
    val before = balance.value.toDoubleOrNull() ?: 0.0
    // Days and before are keys, so the lambda is rebuilt whenever the dates or balance change.
    val submit = remember(hr, employeeNo, days, code, type, start, end, before, status, approver, notes, close) {
        {
            submitLeave(hr, days, code, before, close, employeeNo, error, type, start, end, status, approver, notes)
        }
    }
    AccountingWindow(if (source == null) "طلب إجازة" else "تعديل الإجازة", close, "حفظ الإجازة", onSave = submit) {
        AccountingSection("الموظف ونوع الإجازة") {
            HrEmployeeField(hr.snapshot.employees, employeeNo.value) { employee -> employeeNo.value = employee.employeeNo }
            HrChoice("نوع الإجازة", listOf("سنوية", "مرضية", "اضطرارية", "بدون راتب", "أمومة", "حج"), type.value) { type.value = it }
        }
        AccountingSection("المدة") {
            PurchaseDateField("من", start.value, { start.value = it })
            PurchaseDateField("إلى", end.value, { end.value = it })
            // Days ≤ 0 also covers unparsable dates, which still get the end-before-start message.
            Text(if (days > 0) "المدة ${hrNum(days)} يوم" else "تاريخ النهاية يسبق البداية", color = purchaseInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            AmountField("الرصيد قبل الطلب (يوم)", balance.value, { balance.value = it }, Modifier.fillMaxWidth())
            // Balance 30 and 35 days shows 0 remaining plus the over-balance warning, since the
            // result is clamped at zero.
            if (days > 0) Text("الرصيد بعد الاعتماد ${hrNum((before - days).coerceAtLeast(0.0))} يوم" + if (days > before) " — الطلب أكبر من الرصيد" else "", color = purchaseMuted, fontSize = 12.sp)
        }
        AccountingSection("الاعتماد") {
            approvalSection(status, approver, notes, source, hr, close, error)
        }
    }
}
