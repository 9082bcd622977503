/*
 * Builds the HR reward form helpers and the performance-review page. submitReward validates the
 * reward form's state holders, builds an HrRewardRecord, saves it through hr.run and then closes
 * the form. rewardAccounting renders the status, notes, error and an optional delete control
 * inside a column. HrPerformancePage passes sorted reviews and label, search and summary callbacks
 * to the shared HrRecordsPage, which also opens HrPerformanceForm.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.HrRewardRecord
import com.pelbevex.erp.feature.purchases.purchaseMuted
import java.util.Locale

private fun submitReward(
    hr: HrContext,
    code: String,
    close: () -> Unit,
    employeeNo: androidx.compose.runtime.MutableState<String>,
    amount: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String>,
    type: androidx.compose.runtime.MutableState<String>,
    period: androidx.compose.runtime.MutableState<String>,
    kpi: androidx.compose.runtime.MutableState<String>,
    status: androidx.compose.runtime.MutableState<String>,
    notes: androidx.compose.runtime.MutableState<String>,
) {
    val emp = employeeOf(hr.snapshot, employeeNo.value)
    val amt = amount.value.toDoubleOrNull()
    // Checks run in order, so a missing employee is reported before a bad amount. Only one message
    // is set per submit, and on failure nothing is saved and the form stays open.
    when {
        emp == null -> error.value = "اختر الموظف."
        // Values such as "0", "-5" or "abc" fail here, while "150.5" passes as 150.5.
        amt == null || amt <= 0 -> error.value = "أدخل قيمة المكافأة."
        else -> {
            // rewardNo comes from the caller's code. The KPI reference and notes are trimmed,
            // while type, period and status are stored exactly as chosen.
            val record = HrRewardRecord(
                rewardNo = code,
                employeeNo = emp.employeeNo,
                employeeName = emp.fullName,
                rewardType = type.value,
                amount = amt,
                period = period.value,
                kpiReference = kpi.value.trim(),
                status = status.value,
                notes = notes.value.trim(),
            )
            hr.run(saveRewardAction(hr, record), "حُفظت المكافأة.")
            close()
        }
    }
}

@Composable
private fun ColumnScope.rewardAccounting(
    status: androidx.compose.runtime.MutableState<String>,
    notes: androidx.compose.runtime.MutableState<String>,
    source: HrRewardRecord?,
    hr: HrContext,
    close: () -> Unit,
    error: androidx.compose.runtime.MutableState<String>,
) {
    HrChoice("الحالة", listOf("مسودة", "معتمد", "مصروف"), status.value) { status.value = it }
    Text(
        "المكافأة المعتمدة لفترة تُضاف إلى راتب تلك الفترة.",
        fontSize = 12.sp,
        color = purchaseMuted,
    )
    HrTextField("ملاحظات", notes.value, { notes.value = it }, singleLine = false)
    HrError(error.value)
    // Delete appears only for an existing record and only when the user can manage HR. It moves
    // the record to the trash rather than saving edits.
    if (source != null && hr.canManage) {
        HrDeleteButton {
            hr.run(moveRewardAction(hr, source), "نُقلت المكافأة إلى سلة المهملات.")
            close()
        }
    }
}

@Composable
fun HrPerformancePage(hr: HrContext) {
    val snapshot = hr.snapshot
    // Newest period first.
    val records = remember(snapshot) { hr.snapshot.hrPerformanceReviews.sortedByDescending { it.period } }
    // Blank statuses display as draft. For scores 80 and 91, the summary's average reads 85.5%,
    // formatted with Locale.US.
    HrRecordsPage(
        hr = hr,
        records = records,
        idLabel = { it.reviewNo },
        searchText = { listOf(it.reviewNo, it.employeeName, it.period, it.managerRating).joinToString(" ") },
        statusLabel = { it.status.ifBlank { "مسودة" } },
        summary = {
            "${hrInt(it.size)} تقييم • المتوسط ${
                String.format(Locale.US, "%.1f%%", it.map { r -> r.score }.average())
            }"
        },
        empty = "لا توجد تقييمات بعد.",
        searchHint = "ابحث بالموظف أو الفترة أو التقدير",
        newLabel = "تقييم",
        icon = { Icon(Icons.Outlined.Star, contentDescription = null) },
        form = { source, close -> HrPerformanceForm(hr, source, close) },
    )
}
