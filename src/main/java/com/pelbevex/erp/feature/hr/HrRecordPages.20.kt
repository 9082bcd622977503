/*
 * Builds the HR positions screen: a searchable list of position records and a window for adding or
 * editing one. The list reads positions from the shared `hr` snapshot and passes row drawing,
 * search text and status labels to `HrRecordsPage`, which opens the detail window with a record,
 * or null for a new one. The window keeps its own editable copies of the fields. Saving goes
 * through `hr.replace`, which yields a new snapshot plus a native save command, and the window
 * closes only when that succeeds.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.HrPositionRecord
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.accounting.AccountingWindow
import com.pelbevex.erp.feature.purchases.pMoney

@Composable
private fun HrPositionsList(hr: HrContext) {
    val snapshot = hr.snapshot
    // The list is rebuilt only when the snapshot instance changes. Edits made elsewhere show up
    // once `hr.replace` installs a new snapshot.
    val rows = remember(snapshot) { hr.snapshot.hrPositions }
    // Each row's title falls back from the Arabic name to the English name, then to the position
    // code, when a value is blank. The grade line is found by matching `jobGradeCode`. When no
    // grade matches, that line is empty rather than hidden.
    HrRecordsPage(
        hr = hr,
        rows = rows,
        primary = HrPositionRecord::positionCode,
        searchText = { "${it.positionCode} ${it.arabicName} ${it.englishName} ${it.departmentName}" },
        statusText = { if (it.isActive) "نشطة" else "موقوفة" },
        searchHint = "ابحث باسم الوظيفة أو الإدارة",
        title = "وظيفة",
        empty = "لا توجد وظائف بعد.",
        rowContent = { row, open ->
            val grade = hr.snapshot.hrJobGrades.firstOrNull { it.gradeCode == row.jobGradeCode }
            HrRow(
                row.arabicName.ifBlank { row.englishName.ifBlank { row.positionCode } },
                "${row.positionCode} • ${row.departmentName.ifBlank { "إدارة غير محددة" }}",
                grade?.let { "الدرجة ${it.arabicName}: ${pMoney(it.minSalary)} - ${pMoney(it.maxSalary)}" } ?: "",
                status = if (row.isActive) "نشطة" else "موقوفة",
                icon = Icons.Default.Work,
                open = open,
            )
        },
        detailContent = { source, close ->
            var arabic by remember(source) { mutableStateOf(source?.arabicName ?: "") }
            var english by remember(source) { mutableStateOf(source?.englishName ?: "") }
            var department by remember(source) { mutableStateOf(source?.departmentName ?: "") }
            var grade by remember(source) { mutableStateOf(source?.jobGradeCode ?: "") }
            var active by remember(source) { mutableStateOf(source?.isActive ?: true) }
            var error by remember { mutableStateOf<String?>(null) }
            val code = source?.positionCode ?: hr.graph.nativeSyncRepository.nextHrPositionCode(rows)
            val grades = hr.snapshot.hrJobGrades
            AccountingWindow(
                title = if (source == null) "إضافة وظيفة" else "تعديل الوظيفة",
                onClose = close,
                actionLabel = "حفظ الوظيفة",
                onAction = {
                    hr.replace { s, users, existing ->
                        val position = HrPositionRecord(existing?.localOid ?: 0.0, users.user, users.company, users.branch.orEmpty(), code, department, grade, arabic, english, active, existing?.createdAt ?: hrNow(), hrNow())
                        // For an edit, the record keeps the existing `localOid` and `createdAt`,
                        // and only the update time becomes `hrNow()`. A new record starts with
                        // `localOid` 0.0 and both times set to now. `withRecord` merges by
                        // `localOid`. The pair returns the updated snapshot and the command list
                        // that persists it.
                        s.copy(hrPositions = s.hrPositions.withRecord(position, { it.localOid }, { it.hrPositions })) to listOf(nativeSaveHrPositionCommand(position))
                    }.onFailure { error = it.message ?: "تعذر حفظ الوظيفة" }.onSuccess { close() }
                },
            ) {
                AccountingSection("الوظيفة") {
                    Row {
                        // The code field is read-only with a no-op change handler. For a new
                        // record, the code comes from `nextHrPositionCode` over the current rows.
                        macField("رقم الوظيفة", Modifier.weight(1f), code, {}, readOnly = true); macField("الإدارة", Modifier.weight(1f), department, { department = it })
                        // The dropdown works by Arabic name and maps the chosen label back to the
                        // first grade with that name. If two grades share a name, the first one
                        // always wins. A label with no match clears the grade code to "".
                        macDropdownField("درجة الوظيفة", Modifier.weight(1f), grades.firstOrNull { it.gradeCode == grade }?.arabicName ?: "", grades.map { it.arabicName }, { label -> grade = grades.firstOrNull { it.arabicName == label }?.gradeCode ?: "" })
                    }
                    Spacer(Modifier.height(10.dp))
                    Row {
                        macField("الاسم العربي", Modifier.weight(1f), arabic, { arabic = it }, true); macField("الاسم الإنجليزي", Modifier.weight(1f), english, { english = it })
                    }
                    Spacer(Modifier.height(10.dp))
                    // Clicking anywhere on the bordered row flips `active`. The checkbox sets the
                    // value directly, so both paths stay in step.
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.border(0.7.dp, AdminBorder, RoundedCornerShape(6.dp)).background(AdminSurfaceSoft).clickable { active = !active }.padding(14.dp)) {
                        Checkbox(checked = active, onCheckedChange = { active = it }); Text("وظيفة نشطة في النظام")
                    }
                    // The failure message from `hr.replace` is shown here. A generic save error is
                    // used when the exception has no message.
                    error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = AdminDanger, fontSize = 12.sp) }
                }
            }
        },
    )
}
