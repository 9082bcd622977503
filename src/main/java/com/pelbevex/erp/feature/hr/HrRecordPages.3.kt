/*
 * Shows a dialog that adds a new employee document record or edits an existing one. Each field is
 * held in its own mutable state, seeded from the source record or from defaults. The same state
 * objects are shared with the dates section and passed to saveHrDocument, so edits made in any
 * section are what gets saved.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.HrDocumentRecord
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.accounting.AccountingWindow
import com.pelbevex.erp.feature.purchases.PurchaseMuted

// Editor dialog for adding or editing an employee document record.
@Composable
fun HrDocumentEditor(hr: HrContext, source: HrDocumentRecord?, close: () -> Unit) {
    // Keying on source rebuilds every field when a different record is opened; a null source
    // starts the fields empty.
    val employeeNo = remember(source) { mutableStateOf(source?.employeeNo.orEmpty()) }
    // A new record defaults to the first entry of the type choice list below.
    val type = remember(source) { mutableStateOf(source?.documentType ?: "هوية") }
    val number = remember(source) { mutableStateOf(source?.documentNumber.orEmpty()) }
    val issue = remember(source) { mutableStateOf(source?.issueDate.orEmpty()) }
    val expiry = remember(source) { mutableStateOf(source?.expiryDate.orEmpty()) }
    // ifBlank also replaces a stored blank status with the default.
    val status = remember(source) { mutableStateOf(source?.status.orEmpty().ifBlank { "ساري" }) }
    val notes = remember(source) { mutableStateOf(source?.notes.orEmpty()) }
    val error = remember { mutableStateOf<String?>(null) }
    // An existing record keeps its documentNo, while a new one gets the next code computed from
    // the snapshot's current documents.
    val code = source?.documentNo ?: hr.graph.nativeSyncRepository.nextHrDocumentCode(hr.snapshot.hrDocuments)
    AccountingWindow(if (source == null) "إضافة مستند" else "تعديل المستند", close, "حفظ المستند", onSave = { saveHrDocument(hr, code, close, employeeNo, error, type, issue, expiry, number, status, notes) }) {
        AccountingSection("الموظف والمستند") {
            Text("رقم المستند في النظام: $code", color = PurchaseMuted, fontSize = 12.sp)
            HrEmployeeField(hr.snapshot.employees, employeeNo.value, false) { employeeNo.value = it.employeeNo }
            HrChoice("نوع المستند", listOf("هوية", "إقامة", "جواز سفر", "عقد عمل", "رخصة قيادة", "شهادة صحية", "تأمين طبي"), type.value) { type.value = it }
            HrTextField("رقم المستند", number.value, { number.value = it })
        }
        AccountingSection("التواريخ والحالة") {
            HrDocumentDatesSection(issue, expiry, status, notes, source, hr, close, error, this)
        }
    }
}
