/*
 * Builds a dialog that creates or edits one HR job grade. Each field lives in a state holder
 * seeded from the source record, and the form body edits those holders. The save action reads them
 * back, validates them and passes a new record to the repository through hr.run before closing.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.pelbevex.erp.data.model.HrJobGradeRecord
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.accounting.AccountingWindow

// Editor window for a job grade: holds the form state and saves the grade.
@Composable
fun HrGradesListLambda4(hr: HrContext, source: HrJobGradeRecord?, close: () -> Unit) {
    // Keyed on source, so opening the window with a different record reseeds every field instead
    // of keeping stale input.
    var arabic = remember(source) { mutableStateOf(source?.arabicName.orEmpty()) }
    var english = remember(source) { mutableStateOf(source?.englishName.orEmpty()) }
    var min = remember(source) { mutableStateOf(source?.let { hrNum(it.minSalary) }.orEmpty()) }
    var max = remember(source) { mutableStateOf(source?.let { hrNum(it.maxSalary) }.orEmpty()) }
    // New grades start active.
    var active = remember(source) { mutableStateOf(source?.isActive ?: true) }
    var error = remember { mutableStateOf<String?>(null) }
    // Existing grades keep their code; new ones get the next free code.
    val code = source?.gradeCode ?: hr.graph.nativeSyncRepository.nextHrJobGradeCode(hr.snapshot.hrJobGrades)
    val save = remember(arabic, english, min, max, active, code, hr, close) {
        {
            // Blank or non-numeric salary text counts as 0.0, so min "abc" with max "500" saves as
            // 0 to 500.
            val minVal = min.value.toDoubleOrNull() ?: 0.0
            val maxVal = max.value.toDoubleOrNull() ?: 0.0
            when {
                arabic.value.isBlank() -> error.value = "اسم الدرجة مطلوب."
                // Equal bounds pass, while min 900 with max 500 is rejected and the window stays
                // open.
                maxVal < minVal -> error.value = "الحد الأعلى أقل من الأدنى."
                else -> {
                    val record = HrJobGradeRecord(code, arabic.value.trim(), english.value.trim(), minVal, maxVal, active.value)
                    hr.run(
                        { hr.graph.nativeSyncRepository.saveHrJobGrade(record) },
                        "حُفظت الدرجة."
                    )
                    close()
                }
            }
        }
    }
    AccountingWindow(
        if (source == null) "إضافة درجة" else "تعديل الدرجة",
        close,
        "حفظ الدرجة",
        onSave = save
    ) {
        // The form receives the same holders, so its edits are what save reads.
        AccountingSection("الدرجة") { HrGradesListLambda4190(code, arabic, english, active, min, max, error, this) }
    }
}
