/*
 * Shows the window for creating an employee loan when source is null, or for editing the given
 * loan record. Each form field is local Compose state seeded from source, and the fields reset
 * whenever a different source is passed. The numeric text is parsed on every recomposition, and
 * those values drive both the live remaining-balance line and the save checks. Saving runs the
 * checks in a fixed order, passes every value with loanNo to recordEmployeeLoan and closes. An
 * existing record also gets a delete button that calls deleteHrLoan and closes.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.HrLoanRecord
import com.pelbevex.erp.feature.accounting.AccountingInput
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.accounting.AccountingWindow
import com.pelbevex.erp.feature.accounting.AmountField
import com.pelbevex.erp.feature.purchases.PurchaseDateField
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseStrokeWidth
import java.time.LocalDate

@Composable

fun HrLoanEditorContent(hr: HrContext, source: HrLoanRecord?, close: () -> Unit) {
    var employeeNo by remember(source) { mutableStateOf(source?.employeeNo.orEmpty()) }
    var type by remember(source) { mutableStateOf(source?.loanType ?: "سلفة") }
    var amount by remember(source) { mutableStateOf(source?.let { hrNum(it.amount) }.orEmpty()) }
    var installment by remember(source) { mutableStateOf(source?.let { hrNum(it.installment) }.orEmpty()) }
    // A new loan starts with a paid value of "0", while the amount and installment fields start
    // empty.
    var paid by remember(source) { mutableStateOf(source?.let { hrNum(it.paidAmount) } ?: "0") }
    var start by remember(source) { mutableStateOf(source?.startDate ?: LocalDate.now().toString()) }
    // A blank stored status falls back to the first status choice.
    var status by remember(source) { mutableStateOf(source?.status?.takeIf(String::isNotBlank) ?: "نشط") }
    var notes by remember(source) { mutableStateOf(source?.notes.orEmpty()) }
    // The error is not keyed on source, so a message stays until the next save attempt clears it.
    var error by remember { mutableStateOf<String?>(null) }
    // An existing loan keeps its own number; a new one gets a code derived from the current list
    // of loans in the snapshot.
    val loanNo = source?.loanNo ?: hr.graph.nativeSyncRepository.nextHrLoanCode(hr.snapshot.hrLoans)
    // Empty or unparseable text counts as 0.0, so it fails the positive-amount checks below.
    val amountValue = amount.toDoubleOrNull() ?: 0.0
    val installmentValue = installment.toDoubleOrNull() ?: 0.0
    val paidValue = paid.toDoubleOrNull() ?: 0.0
    AccountingWindow(
        title = if (source == null) "سلفة جديدة" else "تعديل السلفة",
        close = close,
        primaryTitle = "حفظ السلفة",
        onPrimary = {
            error = null
            when {
                // Only the first failing check is reported; for example, amount 1000 with paid
                // 1200 passes the first two checks and stops at the paid-over-amount message.
                amountValue <= 0.0 || employeeNo.isBlank() -> error = "اختر الموظف وأدخل قيمة السلفة أولاً."
                // An installment of zero is accepted only when the status is the closed choice,
                // the third in the status list.
                installmentValue <= 0.0 && status != "مغلق" -> error = "السلفة النشطة تحتاج قيمة قسط شهري."
                paidValue > amountValue -> error = "المسدد لا يمكن أن يتجاوز قيمة السلفة."
                else -> runCatching { LocalDate.parse(start) }.fold(
                    onSuccess = {
                        hr.graph.nativeSyncRepository.recordEmployeeLoan(employeeNo, type, amountValue, installmentValue, paidValue, start, status, notes, loanNo)
                        close()
                    },
                    onFailure = { error = "تاريخ البداية ليس بصيغة يمكن حفظها." },
                )
            }
        },
    ) {
        AccountingSection("الموظف") {
            HrEmployeeField(hr.snapshot.employees, employeeNo, onPick = { employeeNo = it.employeeNo })
            HrChoice("النوع", listOf("سلفة", "قرض"), type, { type = it })
        }
        AccountingSection("المبالغ") {
            AmountField("المبلغ", amount, { amount = it }, Modifier.fillMaxWidth())
            AmountField("القسط الشهري", installment, { installment = it }, Modifier.fillMaxWidth())
            AmountField("المسدد حتى الآن", paid, { paid = it }, Modifier.fillMaxWidth())
            PurchaseDateField("تاريخ البداية", start, { start = it })
            if (amountValue > 0.0) {
                // The remaining balance is clamped at zero; for example, amount 1000, paid 250 and
                // installment 300 give 750 remaining and ceil(2.5) = 3 installments.
                val remaining = (amountValue - paidValue).coerceAtLeast(0.0)
                Text("المتبقي ${pMoney(remaining)}" + if (installmentValue > 0.0) " • ${hrInt(kotlin.math.ceil(remaining / installmentValue).toInt())} قسط" else "", color = purchaseInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        AccountingSection("الحالة") {
            HrChoice("حالة السلفة", listOf("نشط", "مؤجل", "مغلق"), status, { status = it })
            AccountingInput(notes, { notes = it }, "ملاحظات الجدولة")
            error?.let { Text(it, color = Color(0xFFEF4444), fontWeight = FontWeight.Bold, fontSize = 13.sp) }
            // The delete button appears only when editing an existing record.
            source?.let {
                OutlinedButton(
                    onClick = { hr.graph.nativeSyncRepository.deleteHrLoan(it); close() },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(24.dp),
                    border = BorderStroke(purchaseStrokeWidth, Color(0xFFFCA5A5).copy(alpha = .44f)),
                ) { Text("حذف السلفة", color = Color(0xFFFCA5A5), fontWeight = FontWeight.Medium) }
            }
        }
    }
}
