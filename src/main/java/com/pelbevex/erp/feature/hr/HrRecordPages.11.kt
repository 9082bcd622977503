/*
 * Renders a form that creates or edits one HR performance review and writes it through the native
 * sync repository. Each field's state is remembered with `source` as its key, so opening a
 * different review reseeds every field from that review. On save, the employee number is resolved
 * against `hr` and the score is validated before the review is built, saved and the window closed.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.pelbevex.erp.data.model.HrPerformanceReview
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.accounting.AccountingWindow
import com.pelbevex.erp.feature.accounting.AmountField
import java.time.YearMonth

// Performance review editor: form state keyed to the edited review, the save action and the status section.
@androidx.compose.runtime.Composable
private fun HrPerformancePage(hr: HrContext, source: HrPerformanceReview?, close: () -> Unit) {
    var employeeNo by remember(source) { mutableStateOf(source?.employeeNo.orEmpty()) }
    // A missing or blank period falls back to the current month in `YearMonth.toString()` form
    // (year, dash, two-digit month).
    var period by remember(source) { mutableStateOf(source?.period?.ifBlank { YearMonth.now().toString() } ?: YearMonth.now().toString()) }
    // The score is held as text for the amount field, formatted with `hrNum` and parsed back with
    // `hrNumber` on save.
    var score by remember(source) { mutableStateOf(source?.score?.hrNum().orEmpty()) }
    var rating by remember(source) { mutableStateOf(source?.managerRating ?: "جيد جدًا") }
    var kpi by remember(source) { mutableStateOf(source?.kpiSummary.orEmpty()) }
    var plan by remember(source) { mutableStateOf(source?.developmentPlan.orEmpty()) }
    var status by remember(source) { mutableStateOf(source?.status?.ifBlank { "مسودة" } ?: "مسودة") }
    var error by remember { mutableStateOf<String?>(null) }
    // An existing review keeps its own number. A new one takes the next code generated from the
    // snapshot's review list.
    val code = source?.reviewNo ?: hr.graph.nativeSyncRepository.nextHrPerformanceCode(hr.snapshot.hrPerformanceReviews)

    AccountingWindow(
        if (source == null) "تقييم جديد" else "تعديل التقييم",
        close,
        "حفظ التقييم",
        onSave = {
            val employee = hr.employee(employeeNo)
            val value = score.hrNumber().coerceIn(0.0, 100.0)
            when {
                employee == null -> error = "اختر موظفاً صحيحاً"
                value <= 0 -> error = "أدخل نتيجة التقييم"
                else -> {
                    // The employee name is copied from the resolved employee record at save time,
                    // so it follows the chosen employee number.
                    hr.graph.nativeSyncRepository.saveHrPerformanceReview(
                        HrPerformanceReview(
                            code,
                            employee.employeeNo,
                            employee.nameAr,
                            period,
                            value,
                            rating,
                            kpi,
                            plan,
                            status,
                        )
                    )
                    // The window closes only after a successful save. A validation failure keeps
                    // it open and shows `error` in the status section.
                    close()
                }
            }
        },
    ) {
        AccountingSection("الموظف والفترة") {
            HrEmployeeField(hr.snapshot.employees, employeeNo) { employeeNo = it.employeeNo }
            HrMonthField("الفترة", period) { period = it }
        }
        AccountingSection("النتيجة") {
            AmountField("النتيجة من 100", score, { score = it }, Modifier.fillMaxWidth())
            HrChoice("تقدير المدير", listOf("ممتاز", "جيد جدًا", "جيد", "مقبول", "ضعيف"), rating) { rating = it }
            HrTextField("ملخص المؤشرات", kpi, { kpi = it }, singleLine = false)
            HrTextField("خطة التطوير", plan, { plan = it }, singleLine = false)
        }
        AccountingSection("الحالة") {
            HrChoice("الحالة", listOf("مسودة", "مكتمل", "معتمد", "معاد"), status) { status = it }
            source?.let {
                // Delete is offered only when editing an existing review and removes it by that
                // review's number.
                DeleteButton {
                    hr.graph.nativeSyncRepository.deleteHrPerformanceReview(it.reviewNo)
                    close()
                }
            }
            error?.let { ErrorText(it) }
        }
    }
}
