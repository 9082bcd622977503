/*
 * Builds the save action and edit form for an HR position, plus the job-grade list page. The form
 * and the save action take the same MutableState holders, so whatever the form writes is what the
 * save action reads. Saving resolves the typed department to a code, builds an HrPositionRecord,
 * passes the save to hr.run with a success message, and then closes. The grade list sorts grades
 * by minimum salary and hands display, search and the form to HrRecordsPage.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.HrJobGradeRecord
import com.pelbevex.erp.data.model.HrPositionRecord
import com.pelbevex.erp.feature.purchases.getPurchaseMuted

/**
 * A save happens only when the Arabic name is not blank. Otherwise the error state gets a message
 * and close is not called, so the form stays open.
 */
private fun HrPositionsListLambda5_18_0(
    hr: HrContext,
    code: String,
    close: () -> Unit,
    arabic: MutableState<String>,
    error: MutableState<String>,
    department: MutableState<String>,
    english: MutableState<String>,
    grade: MutableState<String>,
    active: MutableState<Boolean>
) {
    if (HrPositionsListLambda5_1(arabic).isNotBlank()) {
        // The department text is matched against both the Arabic and English names, and the first
        // match wins. If nothing matches, the code is an empty string, but the typed name is still
        // saved.
        val departmentCode = hr.snapshot
            .hrDepartments
            .firstOrNull {
                it.arabicName == HrPositionsListLambda5_7(department) ||
                    it.englishName == HrPositionsListLambda5_7(department)
            }
            ?.departmentCode
            .orEmpty()
        // The names and department name are trimmed, while the grade is passed exactly as stored:
        // either a grade code or an empty string.
        val record = HrPositionRecord(
            code,
            HrPositionsListLambda5_1(arabic).trim(),
            HrPositionsListLambda5_4(english).trim(),
            departmentCode,
            HrPositionsListLambda5_7(department).trim(),
            HrPositionsListLambda5_10(grade),
            HrPositionsListLambda5_13(active)
        )
        hr.run(
            { hr.savePosition(record) },
            "حُفظت الوظيفة."
        )
        close()
    } else {
        HrPositionsListLambda5_17(error, "اسم الوظيفة مطلوب.")
    }
}

@Composable
private fun ColumnScope.HrPositionsListLambda5_19_0(
    code: String,
    arabic: MutableState<String>,
    english: MutableState<String>,
    hr: HrContext,
    department: MutableState<String>,
    grades: List<HrJobGradeRecord>,
    grade: MutableState<String>,
    active: MutableState<Boolean>,
    error: MutableState<String>
) {
    Text("كود الوظيفة: $code", color = getPurchaseMuted(), fontSize = 12.sp)
    HrTextField(
        "الاسم العربي",
        HrPositionsListLambda5_1(arabic),
        remember(arabic) { { value: String -> HrPositionsListLambda5_2(arabic, value) } }
    )
    HrTextField(
        "الاسم الإنجليزي",
        HrPositionsListLambda5_4(english),
        remember(english) { { value: String -> HrPositionsListLambda5_5(english, value) } }
    )
    HrSuggestField(
        "الإدارة",
        HrPositionsListLambda5_7(department),
        hr.snapshot.hrDepartments.map { it.arabicName },
        remember(department) { { value: String -> HrPositionsListLambda5_8(department, value) } }
    )
    // The grade chooser appears only when grades exist. Without it, the grade state keeps its
    // current value.
    if (grades.isNotEmpty()) {
        // Grade labels read "code — name"; the stored grade is the code before the dash.
        val gradeLabels = listOf("بدون درجة") + grades.map { "${it.gradeCode} — ${it.arabicName}" }
        // The current label is the one starting with the stored code plus the dash separator. For
        // example, "G2" selects "G2 — …". An empty or unknown code matches nothing and falls back
        // to the first label.
        val gradeLabel = gradeLabels.firstOrNull { it.startsWith("${HrPositionsListLambda5_10(grade)} — ") } ?: "بدون درجة"
        HrChoice(
            "الدرجة الوظيفية",
            gradeLabels,
            gradeLabel,
            remember(grade) {
                { label: String -> HrPositionsListLambda5_11(grade, if (label == "بدون درجة") "" else label.substringBefore(" — ")) }
            }
        )
    }
    // Only the first label maps to true, and every other value maps to false.
    HrChoice(
        "الحالة",
        listOf("نشطة", "موقوفة"),
        if (HrPositionsListLambda5_13(active)) "نشطة" else "موقوفة",
        remember(active) { { value: String -> HrPositionsListLambda5_14(active, value == "نشطة") } }
    )
    HrError(HrPositionsListLambda5_16(error))
}

@Composable
private fun HrGradesList(hr: HrContext) {
    // The sorted copy, in ascending minSalary order, is recomputed only when the snapshot instance
    // changes.
    val rows = remember(hr.snapshot) { hr.snapshot.hrJobGrades.sortedBy { it.minSalary } }
    // The trailing lambda gets the source record and the close callback and builds the grade form
    // from them.
    HrRecordsPage<HrJobGradeRecord>(
        hr = hr,
        rows = rows,
        code = { it.gradeCode },
        search = { "${it.gradeCode} ${it.arabicName} ${it.englishName}" },
        status = { if (it.isActive) "نشطة" else "موقوفة" },
        searchLabel = "ابحث باسم الدرجة",
        formTitleFor = "درجة",
        emptyText = "لا توجد درجات وظيفية بعد.",
        rowDetails = { grade -> Text(grade.englishName) }
    ) { source, close ->
        HrGradesListLambda4(hr, source, close)
    }
}
