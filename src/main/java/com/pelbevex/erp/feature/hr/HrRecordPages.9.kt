/*
 * Builds the Compose editor for one HR reward record. Each field's state is seeded from the edited
 * record or from defaults, then bound to inputs in three sections of an AccountingWindow. The
 * window's save action hands the live state holders to saveHrReward, which can also report a
 * problem through error.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pelbevex.erp.data.model.HrRewardRecord
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.accounting.AccountingWindow
import com.pelbevex.erp.feature.accounting.AmountField
import java.time.YearMonth

// Content of the HR reward editing window: the form state, kept per edited record,
// the save action, and the three sections of fields.
@Composable
private fun HrRewardsPageContent(hr: HrContext, source: HrRewardRecord?, close: () -> Unit) {
    // Keying remember on source reseeds every field when a different record is opened, while edits
    // to the same record survive recomposition.
    val employeeNo = remember(source) { mutableStateOf(source?.employeeNo.orEmpty()) }
    val type = remember(source) { mutableStateOf(source?.rewardType ?: "مكافأة أداء") }
    val amount = remember(source) { mutableStateOf(source?.amount?.hrNum().orEmpty()) }
    // A missing or blank period falls back to the current month in ISO year-month form.
    val period = remember(source) { mutableStateOf(source?.period?.takeIf { it.isNotBlank() } ?: YearMonth.now().toString()) }
    val kpi = remember(source) { mutableStateOf(source?.kpiReference.orEmpty()) }
    // A blank or missing status falls back to the draft choice, the first option in either status
    // list.
    val status = remember(source) { mutableStateOf(source?.status?.takeIf { it.isNotBlank() } ?: "مسودة") }
    val notes = remember(source) { mutableStateOf(source?.notes.orEmpty()) }
    val error = remember { mutableStateOf<String?>(null) }
    // Existing records keep their number; new ones get the next free reward code.
    val code = source?.rewardNo ?: hr.graph.nativeSyncRepository.nextHrRewardCode(hr.snapshot.hrRewards)

    // The state holders are passed rather than their values, so saveHrReward reads whatever is
    // current when save runs and can set error.
    fun save() = saveHrReward(hr, code, close, employeeNo, amount, error, type, period, kpi, status, notes)

    AccountingWindow(
        title = if (source == null) "مكافأة جديدة" else "تعديل المكافأة",
        onClose = close,
        saveText = "حفظ المكافأة",
        onSave = { save() }
    ) {
        AccountingSection("الموظف والنوع") {
            HrEmployeeField(hr.snapshot.employees, employeeNo.value) { employeeNo.value = it.employeeNo }
            HrChoice("النوع", listOf("مكافأة أداء", "حافز مبيعات", "حافز إنتاج", "مكافأة استثنائية"), type.value) { type.value = it }
        }
        AccountingSection("القيمة والفترة") {
            AmountField("القيمة", amount.value, { amount.value = it }, Modifier.fillMaxWidth())
            HrMonthField("الفترة", period.value) { period.value = it }
            HrTextField("مرجع مؤشر الأداء (KPI)", kpi.value, { kpi.value = it })
        }
        AccountingSection("الحالة") {
            // canAdvanceHrWorkflow decides the status options: allowed users get draft, approved
            // and paid, and others only draft or the two pending-approval steps.
            HrChoice(
                "الحالة",
                if (canAdvanceHrWorkflow(hr)) listOf("مسودة", "معتمد", "تم الصرف") else listOf("مسودة", "بانتظار اعتماد الفرع", "بانتظار اعتماد الشؤون المالية"),
                status.value
            ) { status.value = it }
            HrBigNotesField("الملاحظات", notes.value) { notes.value = it }
            // The message appears only while error is non-null.
            if (error.value != null) HrMessage(error.value.orEmpty(), success = false)
        }
    }
}
