/*
 * Shows HR branches as list rows with a headcount and status, plus an editor window that creates
 * or edits a branch. The editor keeps each form field in Compose state that resets whenever a
 * different source record is passed, and a null source means a new branch. Saving hands the state
 * holders, the branch code and the error holder to saveBranch.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.HrBranchRecord
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.accounting.AccountingWindow
import com.pelbevex.erp.feature.purchases.purchaseMuted

@Composable
internal fun BranchRow(
    employees: List<HrEmployee>,
    b: HrBranchRecord,
    open: () -> Unit,
) {
    // An employee counts when their branch text equals either the Arabic or the English name, so a
    // branch named "Riyadh" in English still matches.
    val count = employees.count {
        it.branch == b.arabicName || it.branch == b.englishName
    }
    // The title falls back from a non-blank Arabic name to a non-blank English name, then to the
    // branch code.
    val title = b.arabicName?.takeIf { it.isNotBlank() }
        ?: b.englishName?.takeIf { it.isNotBlank() }
        ?: b.branchCode

    // The subtitle keeps only non-blank code and city, so a missing city leaves just the code with
    // no separator.
    HrRow(
        title,
        listOf(b.branchCode, b.city)
            .filter { it.isNotBlank() }
            .joinToString(" • "),
        null,
        "${hrInt(count)} موظف",
        if (b.isActive()) "نشط" else "موقوف",
        null,
        null,
        Icons.Default.Apartment,
        open
    )
}

@Composable
internal fun BranchEditor(hr: HrContext, rows: List<HrBranchRecord>, source: HrBranchRecord?, close: () -> Unit) {
    // Keying on source resets the field when a different record opens.
    val arabic = remember(source) { mutableStateOf(source?.arabicName ?: "") }
    val english = remember(source) { mutableStateOf(source?.englishName ?: "") }
    val city = remember(source) { mutableStateOf(source?.city ?: "") }
    // A new branch starts as active.
    val active = remember(source) { mutableStateOf(source?.isActive() ?: true) }
    val error = remember { mutableStateOf<String?>(null) }
    // An existing branch keeps its code, while a new one takes the next code the repository
    // derives from the current rows.
    val code = source?.branchCode ?: hr.graph.nativeSyncRepository.nextHrBranchCode(rows)
    val title = if (source == null) "إضافة فرع" else "تعديل الفرع"

    // saveBranch receives the state holders rather than their values, so it reads the latest input
    // and can write error.
    val save = remember(arabic, code, english, city, active, hr, close) {
        { saveBranch(code, hr, close, arabic, error, english, city, active) }
    }
    AccountingWindow(title, close, "حفظ الفرع", false, false, save) {
        AccountingSection("الفرع") {
            Text("كود الفرع: $code", color = purchaseMuted, fontSize = 12.sp)
            HrTextField("الاسم العربي", arabic.value, { arabic.value = it })
            HrTextField("الاسم الإنجليزي", english.value, { english.value = it })
            HrTextField("المدينة", city.value, { city.value = it })
            // The chosen label maps back to the boolean, with any label other than active meaning
            // suspended.
            HrChoice("الحالة", listOf("نشط", "موقوف"), if (active.value) "نشط" else "موقوف") {
                active.value = it == "نشط"
            }
            HrError(error.value)
        }
    }
}
