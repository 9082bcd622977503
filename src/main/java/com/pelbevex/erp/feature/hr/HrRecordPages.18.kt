/*
 * Builds the HR organization screen, where a chip bar switches between department, position and
 * grade lists. Each chip shows its record count, taken from the shared snapshot. The department
 * list passes HrRecordsPage lambdas that supply each record's code, search text and status, along
 * with row and details renderers. The branch save checks the Arabic name, builds a record from
 * trimmed fields, passes the repository call and a success message to hr.run, and then closes the
 * editor.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.HrBranchRecord
import com.pelbevex.erp.data.model.HrDepartmentRecord
import com.pelbevex.erp.feature.purchases.PurchaseChips

// Validates the branch form, saves the branch in the background and closes the editor.
private fun saveBranch(
    code: String,
    hr: HrContext,
    close: () -> Unit,
    arabic: MutableState<String>,
    error: MutableState<String>,
    english: MutableState<String>,
    city: MutableState<String>,
    active: MutableState<Boolean>,
) {
    // When the Arabic name is blank, the function sets an error and returns before building a
    // record, so nothing is saved and close() is never reached.
    if (branchArabicName(arabic).isBlank()) {
        setBranchError(error, "اسم الفرع مطلوب.")
        return
    }
    val record = HrBranchRecord(
        branchCode = code,
        arabicName = branchArabicName(arabic).trim(),
        englishName = branchEnglishName(english).trim(),
        city = branchCity(city).trim(),
        isActive = branchActive(active),
    )
    hr.run(
        { hr.repository.saveHrBranch(record) },
        "حُفظ الفرع.",
    )
    // close() runs right after hr.run returns, and this function never checks how the save turned
    // out.
    close()
}

@Composable
fun HrOrganizationPage(hr: HrContext) {
    // view keeps only the label prefix without the count; for example, picking chip "الوظائف 7"
    // stores "الوظائف" through substringBeforeLast(' '), and selected finds that chip again with
    // startsWith.
    var view by remember { mutableStateOf("الإدارات") }
    val snapshot = hr.snapshot
    val organizationTabs = listOf(
        "الإدارات ${snapshot.hrDepartments.size}",
        "الوظائف ${snapshot.hrPositions.size}",
        "الدرجات ${snapshot.hrJobGrades.size}",
    )
    Column(Modifier.fillMaxSize()) {
        PurchaseChips(
            options = organizationTabs,
            selected = organizationTabs.first { it.startsWith(view) },
            onSelect = { view = it.substringBeforeLast(' ') },
            modifier = Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp),
        )
        // The initial value and any unknown view value both fall through to the departments list.
        when (view) {
            "الوظائف" -> HrPositionsList(hr)
            "الدرجات" -> HrGradesList(hr)
            else -> HrDepartmentsList(hr)
        }
    }
}

@Composable
private fun HrDepartmentsList(hr: HrContext) {
    val snapshot = hr.snapshot
    // The department list is re-read only when the snapshot instance changes.
    val rows = remember(snapshot) { hr.snapshot.hrDepartments }
    HrRecordsPage(
        hr = hr,
        rows = rows,
        codeOf = { it.departmentCode },
        searchTextOf = { "${it.departmentCode} ${it.arabicName} ${it.englishName} ${it.branchName}" },
        statusOf = { if (it.isActive) "نشطة" else "موقوفة" },
        searchHint = "ابحث باسم الإدارة",
        addLabel = "إدارة",
        emptyMessage = "لا توجد إدارات بعد.",
        content = { department, open -> departmentRow(hr, department, open) },
        detailsContent = { source, closeDetails ->
            departmentDetailsContent(
                hr = hr,
                rows = rows,
                source = source,
                close = closeDetails,
            )
        },
    )
}

@Composable
private fun departmentRow(hr: HrContext, department: HrDepartmentRecord, open: () -> Unit) {
    // Employees are matched to a department by its Arabic or English name, not its code, and the
    // full employee list is scanned once for every row.
    val employeeCount = hr.snapshot.employees.count {
        it.department == department.arabicName || it.department == department.englishName
    }
    // The title falls back from the Arabic name to the English name and then to the code, and a
    // blank branch name shows the all-branches label.
    HrRow(
        title = department.arabicName.ifBlank { department.englishName.ifBlank { department.departmentCode } },
        subtitle = "${department.departmentCode} • ${department.branchName.ifBlank { "كل الفروع" }}",
        amount = "${hrInt(employeeCount)} موظف",
        badge = if (department.isActive) "نشطة" else "موقوفة",
        icon = Icons.Default.AccountTree,
        onClick = open,
    )
}
