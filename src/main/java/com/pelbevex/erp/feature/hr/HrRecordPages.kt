/*
 * Builds the HR record pages: a generic list page that filters records by free-text search and a
 * status chip and opens a record editor, plus the employee row and employee editor it can host.
 * The list page owns all view state: the query, the chip, which record is open and whether it is
 * read-only or editable. It gives each row a click callback that opens that record read-only. The
 * employee editor fetches the full record when an existing employee is opened, hides the form
 * until that fetch ends, and checks the names before the shell saves.
 */
package com.pelbevex.erp.feature.hr

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.accounting.LocalRecordView
import com.pelbevex.erp.feature.accounting.RecordView
import com.pelbevex.erp.feature.purchases.PurchaseNote
import com.pelbevex.erp.feature.purchases.PurchaseMuted
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Generic over the record type: callers supply how to key, search and classify a record and how to
 * draw its row and its editor. The editor gets a close callback that clears both editing and
 * creating.
 */
@Composable
private fun <T> HrRecordsPage(
    hr: HrContext,
    rows: List<T>,
    key: (T) -> String,
    search: (T) -> String,
    status: (T) -> String,
    hint: String,
    addLabel: String,
    empty: String,
    summary: (List<T>) -> String = { "" },
    note: String = "",
    row: @Composable (T, () -> Unit) -> Unit,
    editor: @Composable (T, () -> Unit) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // Holds the chip key, not its shown label. The header gets it mapped to a label, and a
    // selected label is mapped back to a key.
    var chip by remember { mutableStateOf("الكل") }
    // The record whose editor is open; null means no record editor is shown.
    var editing by remember { mutableStateOf<T?>(null) }
    var creating by remember { mutableStateOf(false) }
    // فتح السجل يُقرأ أولاً بوضع القراءة فقط؛ لا يُفتح وضع التعديل إلا بضغط «تعديل».
    var reading by remember { mutableStateOf(true) }
    // Chips are rebuilt only when the row list changes, not on each search keystroke.
    val chips = remember(rows) { hrChips(rows, status) }
    // Filtering reruns when rows, query or chip change. A record is kept only if the trimmed query
    // is blank or appears in its search text ignoring case, and its status matches the chip. For
    // example, query " ali " matches search text "Ali Hassan".
    val shown = remember(rows, query, chip) {
        val text = query.trim()
        rows.filter { record ->
            (text.isBlank() || search(record).contains(text, true)) &&
                hrChipMatches(chip, status(record))
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        HrListHeader(
            query = query,
            onQueryChange = { query = it },
            hint = hint,
            chips = chips,
            selectedChip = hrChipLabel(chips, chip),
            onChipSelected = { chip = hrChipKey(it) },
            onAdd = if (hr.canManage) ({ creating = true }) else null,
            addLabel = addLabel,
        )
        // الإجمالي/الملخص يعكس العرض الحالي لا كامل القائمة (يُستدعى بعد الفلترة فقط).
        val list: LazyListScope.() -> Unit = {
            if (note.isNotBlank()) {
                item(key = "note") { PurchaseNote(note) }
            }
            // الملخص يعكس العرض الحالي لا كامل القائمة، ولا يُستدعى إن لم توجد سجلات.
            val s = if (shown.isEmpty()) "" else summary(shown)
            if (s.isNotBlank()) item(key = "sum") {
                Text(s, Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                    color = PurchaseMuted, fontSize = 12.sp)
            }
        }
        // The empty message tells an empty list apart from a filter that hides every row. A row
        // click always resets read-only mode before it opens the record, so edit mode from a
        // previous record does not carry over.
        HrList(shown, key, if (rows.isEmpty()) empty else "لا يوجد سجل بهذا البحث أو الفلتر.", extra = list) { record ->
            row(record) { reading = true; editing = record }
        }
    }

    // The overlay is composed while a record is open or creation was requested.
    if (creating || editing != null) {
        val editedRow = editing
        // A RecordView is provided only for an existing record in read mode. Its edit action
        // switches to edit mode and exists only when hr.canManage is true. In edit mode, or with
        // no record, the local is null.
        val view = if (editing != null && reading)
            RecordView(onEdit = if (hr.canManage) ({ reading = false }) else null)
        else null
        CompositionLocalProvider(LocalRecordView provides view) {
            // The editor is composed only when a record is set, and it reads the current view
            // through LocalRecordView.
            editedRow?.let { record ->
                editor(record) { editing = null; creating = false }
            }
        }
    }
}

@Composable
private fun EmployeeRow(employee: HrEmployee, designation: String = "", onEdit: () -> Unit) {
    // The title falls back to a dash when every name part is blank. The subtitle joins ID,
    // designation and joining date with " | " and drops blank parts, so an employee with no
    // designation shows "EMP-1 | date". The photo is passed only when it is non-blank.
    HrEntityRow(
        title = joinName(employee.first_name, employee.last_name, employee.father_name).ifBlank { "—" },
        subtitle = listOfNotNull(employee.employee_id, designation.takeIf(String::isNotBlank), displayDate(employee.joining_date))
            .filter(String::isNotBlank).joinToString(" | "),
        status = employee.status,
        onClick = onEdit,
        info = employee.photo.takeIf(String::isNotBlank),
    )
}

@Composable
private fun EmployeeEditor(hr: HrContext, context: Context, employee: HrEmployee, designations: List<Designation>, departments: List<String>, onClose: () -> Unit) {
    // Snapshot and loading are reset when an employee with another name is opened. A new employee
    // has a null name, so loading starts false and nothing is fetched.
    var snapshot by remember(employee.name) { mutableStateOf(employee) }
    val form = rememberFormState(employee)
    var loading by remember(employee.name) { mutableStateOf(employee.name != null) }
    // تفاصيل الموظف (تحوي الصورة) تُجلَب عند الفتح؛ يُجلَب المستند مباشرة ليتوفر سند الصورة فوراً.
    LaunchedEffect(employee.name) {
        // For an existing employee, the fetched detail replaces both the snapshot shown by the
        // shell and the form data. On failure a toast is shown and the form keeps the row-level
        // data. Loading ends either way.
        employee.name?.let { id ->
            runCatching {
                val detail = hr.getEmployeeDetail(id)
                snapshot = detail
                form.data = detail
            }.onFailure(context::toast)
            loading = false
        }
    }

    // The validation lambda returns a message that blocks saving, or null when valid. First and
    // last name are both required.
    EntityEditorShell(context, EmployeeDoctype, snapshot, "الصورة", "الصورة الشخصية", onClose, {
        val value = form.data
        val has = !value.first_name.isNullOrBlank()
        val has2 = !value.last_name.isNullOrBlank()
        val okName = listOf(value.first_name, value.middle_name, value.last_name, value.father_name).any { part -> !part.isNullOrBlank() }
        if (!has || !has2) "أدخل الاسم الأول واسم العائلة."
        else if (!okName) "أدخل اسمًا كاملًا واحدًا على الأقل."
        else null
    }) { modifier ->
        if (!loading) {
            // Fields are composed only after loading ends, so they start from the fetched detail
            // rather than the list row.
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                EntitySectionHeading(Icons.Outlined.Person, "البيانات الأساسية", "الاسم والبريد ورقم الهاتف")
                FormGrid(
                    field("first_name", "الاسم الأول", FormFieldKind.Text, true),
                    field("middle_name", "الاسم الأوسط"),
                    field("last_name", "اسم العائلة", FormFieldKind.Text, true),
                    field("nickname", "اللقب"),
                    field("company_email", "البريد الرسمي", FormFieldKind.Email),
                    field("cell_number", "رقم الهاتف", FormFieldKind.Phone),
                    form = form,
                    spaceY = 10.dp,
                )
                EntitySectionHeading(Icons.Outlined.Badge, "بيانات العمل", "القسم والوظيفة وأسبوع العمل")
                // Initial values: the department is ADMINISTRATION. The designation is the one
                // whose designation_name is "Employee", else the first one listed, else none.
                // Employment type is Full-time.
                FormGrid(
                    field("department", "القسم", FormFieldKind.Link, options = departments, initialValue = "ADMINISTRATION"),
                    field("designation", "الوظيفة", FormFieldKind.Link, options = designations.map(Designation::name), initialValue = designations.firstOrNull { it.designation_name == "Employee" }?.name ?: designations.firstOrNull()?.name),
                    field("employment_type", "نوع التوظيف", FormFieldKind.Link, options = listOf("Full-time", "Part-time", "Intern", "Contract"), initialValue = "Full-time"),
                    field("default_shift", "الوردية", FormFieldKind.Link, options = listOf("Full-Day", "First", "Second"), initialValue = null),
                    field("attendance_device_id", "معرّف جهاز البصمة"),
                    form = form,
                    spaceY = 10.dp,
                )
                // Work-week checkboxes start checked (1) for every day except Saturday (0).
                FormGrid(
                    field("sunday", "الأحد", FormFieldKind.Check, initialValue = 1),
                    field("monday", "الإثنين", FormFieldKind.Check, initialValue = 1),
                    field("tuesday", "الثلاثاء", FormFieldKind.Check, initialValue = 1),
                    field("wednesday", "الأربعاء", FormFieldKind.Check, initialValue = 1),
                    field("thursday", "الخميس", FormFieldKind.Check, initialValue = 1),
                    field("saturday", "السبت", FormFieldKind.Check, initialValue = 0),
                    field("friday", "الجمعة", FormFieldKind.Check, initialValue = 1),
                    form = form,
                    spaceY = 2.dp,
                )
                EntitySectionHeading(Icons.Outlined.CalendarMonth, "تواريخ الإدارة", "الميلاد والاختبار والتثبيت")
                // The joining date starts as today and is required; the other dates are optional.
                FormGrid(field("date_of_birth", "تاريخ الميلاد", FormFieldKind.Date), field("date_of_joining", "تاريخ الانضمام", FormFieldKind.Date, initialValue = today(), requiredRules = listOf(RequiredRule())), field("probation_end_date", "نهاية الاختبار", FormFieldKind.Date), field("scheduled_confirmation_date", "تاريخ التثبيت", FormFieldKind.Date), form = form)
            }
        }
    }
}
