/*
 * Builds the HR record pages: a generic list page that filters records by free-text search and a
 * status chip and opens a record editor, plus the employee row and employee editor it can host.
 * The list page owns all view state: the query, the chip, which record is open and whether it is
 * read-only or editable. It gives each row a click callback that opens that record read-only. The
 * employee editor edits the fields of the app's HrEmployee and checks the name and the salary
 * before it saves through the sync repository.
 *
 * Shows a list of HR records that can be searched and filtered by status, and opens a dialog
 * editor; the page is then set up for HR documents. The generic page keeps the search query, the
 * selected chip and the editing flags as local Compose state. Visible rows come from the given
 * rows after two filters: the trimmed query is matched without regard to case, then the status
 * must equal the chip exactly. Tapping a row selects it and opens the editor dialog, and the
 * primary button opens the same dialog with no item. The documents page supplies the sort order,
 * search text, status labels, summary and cards.
 *
 * Shows a dialog that adds a new employee document record or edits an existing one. Each field is
 * held in its own mutable state, seeded from the source record or from defaults. The same state
 * objects are shared with the dates section and passed to saveHrDocument, so edits made in any
 * section are what gets saved.
 *
 * Builds HR record screens: the form fields and save and delete actions for employee documents,
 * and the leave-request list page. The document fields write straight into MutableState values
 * held by the caller. saveDocument validates those values, builds an HrDocumentRecord and passes
 * it to hr.run with a confirmation message, then closes the editor. Deletion follows the same
 * order: hr.run first, then close. The leaves page passes its sorting, search text, summary and
 * editor hooks to HrRecordsPage.
 *
 * Edits a new or existing leave request. Form state is seeded from the source request, or from
 * defaults, and keyed on it. The day count and remaining balance are recomputed from that state on
 * every recomposition and shown live. Saving passes every state holder, including the error
 * holder, to submitLeave. The approval section shares the status, approver, notes and error
 * holders.
 *
 * Builds the HR loans list page and the pieces of the leave-request form. The loans page passes
 * sorted rows, text builders, a totals line and a form factory into the shared HrRecordsPage. The
 * leave form keeps each field in its own MutableState<String>, read and written through small
 * helpers. submitLeaveRequest reads those states to validate and save. LeaveReviewSection edits
 * the status, approver and notes states and shows the error state that submitLeaveRequest writes.
 *
 * Shows the window for creating an employee loan when source is null, or for editing the given
 * loan record. Each form field is local Compose state seeded from source, and the fields reset
 * whenever a different source is passed. The numeric text is parsed on every recomposition, and
 * those values drive both the live remaining-balance line and the save checks. Saving runs the
 * checks in a fixed order, builds the loan record with loanNo, saves it through hr.run and closes. An
 * existing record also gets a delete button that calls deleteHrLoan and closes.
 *
 * Builds the HR loan form's trailing controls, its save path and the rewards list page. saveLoan
 * checks the entered values against the current snapshot and then hands a loan record to hr.run.
 * The rewards page feeds sorted rows and display lambdas into the shared HrRecordsPage.
 *
 * Builds the Compose editor for one HR reward record. Each field's state is seeded from the edited
 * record or from defaults, then bound to inputs in three sections of an AccountingWindow. The
 * window's save action hands the live state holders to saveHrReward, which can also report a
 * problem through error.
 *
 * Builds the HR reward form helpers and the performance-review page. submitReward validates the
 * reward form's state holders, builds an HrRewardRecord, saves it through hr.run and then closes
 * the form. rewardAccounting renders the status, notes, error and an optional delete control
 * inside a column. HrPerformancePage passes sorted reviews and label, search and summary callbacks
 * to the shared HrRecordsPage, which also opens HrPerformanceForm.
 *
 * Renders a form that creates or edits one HR performance review and writes it through the native
 * sync repository. Each field's state is remembered with `source` as its key, so opening a
 * different review reseeds every field from that review. On save, the employee number is resolved
 * against `hr` and the score is validated before the review is built, saved and the window closed.
 *
 * Backs the HR record pages: it saves or trashes performance reviews from form fields held as
 * MutableState<String> values, and lists attendance records. The read/write helpers only get or
 * set a state's value, so the save function and the composable form share the same status and
 * error state. savePerformanceReview checks the employee and score first. It stops with a message
 * in the error state when a check fails; otherwise it builds the record, runs the repository save
 * through hr.run and closes the dialog. HrAttendancePage sorts the snapshot's attendance and hands
 * display callbacks to HrRecordsPage.
 *
 * Shows a form window for adding a new attendance record or editing an existing one. Each field
 * lives in its own state holder, seeded from `source` or from defaults when `source` is null.
 * These same holders are given to the time and status sections and to `saveAttendance`, so edits
 * made anywhere reach the save.
 *
 * Provides the form sections and actions for creating, editing and deleting an HR attendance
 * entry. The form's values live in MutableState objects that the caller shares across the time
 * section, the status section and the save step. The sections read and write those states. Saving
 * validates the chosen employee and the date, builds an HrAttendanceRecord, persists it through
 * hr.run and then closes the form. Deleting moves the existing record to the trash the same way.
 *
 * Shows biometric devices as a searchable list and edits one at a time in a window. The list is
 * rebuilt from the current snapshot, keyed by device number, and a blank status is shown as the
 * default label. Saving and both form sections are handled by saveDevice, deviceSection and
 * connectionSection, which read and write the field states passed to them.
 *
 * Builds the Compose screens for HR biometric devices and HR branches. The device form keeps each
 * field in a MutableState that is shared by its two sections and by saveHrDevice. On save, the
 * function checks the name first and the port second, builds a device record, passes the upsert to
 * hr.run with a success message and then closes the form. The branches page gives its branch list
 * to HrRecordsPage, together with builders for the search text, the status label, the card and the
 * form.
 *
 * Shows HR branches as list rows with a headcount and status, plus an editor window that creates
 * or edits a branch. The editor keeps each form field in Compose state that resets whenever a
 * different source record is passed, and a null source means a new branch. Saving hands the state
 * holders, the branch code and the error holder to saveBranch.
 *
 * Builds the HR organization screen, where a chip bar switches between department, position and
 * grade lists. Each chip shows its record count, taken from the shared snapshot. The department
 * list passes HrRecordsPage lambdas that supply each record's code, search text and status, along
 * with row and details renderers. The branch save checks the Arabic name, builds a record from
 * trimmed fields, passes the repository call and a success message to hr.run, and then closes the
 * editor.
 *
 * Builds the HR positions screen: a searchable list of position records and a window for adding or
 * editing one. The list reads positions from the shared `hr` snapshot and passes row drawing,
 * search text and status labels to `HrRecordsPage`, which opens the detail window with a record,
 * or null for a new one. The window keeps its own editable copies of the fields. Saving goes
 * through `hr.replace`, which yields a new snapshot plus a native save command, and the window
 * closes only when that succeeds.
 *
 * Builds the save action and edit form for an HR position, plus the job-grade list page. The form
 * and the save action take the same MutableState holders, so whatever the form writes is what the
 * save action reads. Saving resolves the typed department to a code, builds an HrPositionRecord,
 * passes the save to hr.run with a success message, and then closes. The grade list sorts grades
 * by minimum salary and hands display, search and the form to HrRecordsPage.
 *
 * Builds a dialog that creates or edits one HR job grade. Each field lives in a state holder
 * seeded from the source record, and the form body edits those holders. The save action reads them
 * back, validates them and passes a new record to the repository through hr.run before closing.
 *
 * Renders the grade form section, reading every input from caller-owned MutableState holders and
 * writing edits straight back into them, so the caller keeps the draft values and sets the error.
 *
 * Shows a month's payroll and lets users edit single payroll lines. It merges saved payroll lines
 * for the chosen period with estimated lines built from the HR snapshot and a per-employee feed
 * fetched from the API, filters them by a search query and lists them under running totals.
 * Tapping an estimated line confirms it through hr.confirmPayrollPeriod. Tapping a saved line
 * opens the payroll window in read mode, whose save goes through the sync repository.
 *
 * Decides how a tapped payroll line opens, and keeps the page's editor fields in Compose
 * MutableState holders that the caller owns. openPayrollLine sets the read-only flag and the
 * record being edited together, so both holders must come from the same page. Each helper reads or
 * writes the value of one holder and keeps no state of its own. A write notifies any composition
 * that reads that holder.
 *
 * Renders the create-or-edit form for one payroll line inside an accounting-style window. The
 * caller owns every editable field as MutableState and supplies the net amount, so this composable
 * only reads and writes those states. Saving passes the same states, the source record and the
 * snapshot to savePayrollRecord.
 *
 * Validates payroll form fields held in Compose states, builds the record, passes its save to the
 * HR context, then closes the editor.
 */
package com.pelbevex.erp.feature.hr

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Work
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.pelbevex.erp.data.model.HrAttendanceRecord
import com.pelbevex.erp.data.model.HrBiometricDevice
import com.pelbevex.erp.data.model.HrBranchRecord
import com.pelbevex.erp.data.model.HrDepartmentRecord
import com.pelbevex.erp.data.model.HrDocumentRecord
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.data.model.HrJobGradeRecord
import com.pelbevex.erp.data.model.HrLeaveRequest
import com.pelbevex.erp.data.model.HrLoanRecord
import com.pelbevex.erp.data.model.HrPayrollRecord
import com.pelbevex.erp.data.model.HrPerformanceReview
import com.pelbevex.erp.data.model.HrPositionRecord
import com.pelbevex.erp.data.model.HrRewardRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.accounting.AccountingInput
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.accounting.AccountingWindow
import com.pelbevex.erp.feature.accounting.AmountField
import com.pelbevex.erp.feature.accounting.LocalRecordView
import com.pelbevex.erp.feature.accounting.RecordView
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseChips
import com.pelbevex.erp.feature.purchases.PurchaseDateField
import com.pelbevex.erp.feature.purchases.PurchaseMuted
import com.pelbevex.erp.feature.purchases.PurchaseNote
import com.pelbevex.erp.feature.purchases.getPurchaseMuted
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchaseStrokeWidth
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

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
    editor: @Composable (T?, () -> Unit) -> Unit,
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
        HrList(shown, key, if (rows.isEmpty()) empty else "لا يوجد سجل بهذا البحث أو الفلتر.", summary = list) { record ->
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
            RecordView(onEdit = { if (hr.canManage) reading = false })
        else null
        CompositionLocalProvider(LocalRecordView provides view) {
            // The editor gets the open record, or null when a new one is being created, and it
            // reads the current view through LocalRecordView.
            editor(editedRow) { editing = null; creating = false }
        }
    }
}

/** The employees page: search by number, name, department or position, filter by status. */
@Composable
fun HrEmployeesPage(hr: HrContext) {
    val rows = remember(hr.snapshot) { hr.snapshot.employees.sortedBy { it.employeeNo } }
    HrRecordsPage(
        hr, rows, { it.employeeNo }, { "${it.employeeNo} ${it.fullName} ${it.department} ${it.position} ${it.branch}" },
        { it.status.ifBlank { "نشط" } }, "ابحث بالاسم أو الرقم أو الإدارة", "موظف", "لا يوجد موظفون بعد.",
        { "${hrInt(it.size)} موظف • الرواتب الأساسية ${pMoney(it.sumOf { e -> e.basicSalary })}" },
        row = { employee, open -> EmployeeRow(employee, open) },
        editor = { employee, close -> EmployeeEditor(hr, employee, close) },
    )
}

@Composable
private fun EmployeeRow(employee: HrEmployee, onEdit: () -> Unit) {
    // The title falls back to a dash when the name is blank. The subtitle joins number, position
    // and department with " | " and drops blank parts.
    HrRow(
        title = employee.fullName.ifBlank { "—" },
        subtitle = listOf(employee.employeeNo, employee.position, employee.department).filter(String::isNotBlank).joinToString(" | "),
        meta = employee.branch,
        amount = pMoney(employee.basicSalary),
        status = employee.status.ifBlank { "نشط" },
        meRef = employee.fullName,
        onClick = onEdit,
    )
}

/** Adds (source null) or edits an employee; the name is required and the salary must be a number. */
@Composable
private fun EmployeeEditor(hr: HrContext, source: HrEmployee?, onClose: () -> Unit) {
    val s = hr.snapshot
    val employeeNo = source?.employeeNo ?: remember(s) { "EMP-" + (s.employees.mapNotNull { it.employeeNo.substringAfterLast('-').toIntOrNull() }.maxOrNull()?.plus(1) ?: 1).toString().padStart(4, '0') }
    var fullName by remember(source) { mutableStateOf(source?.fullName.orEmpty()) }
    var department by remember(source) { mutableStateOf(source?.department.orEmpty()) }
    var position by remember(source) { mutableStateOf(source?.position.orEmpty()) }
    var branch by remember(source) { mutableStateOf(source?.branch.orEmpty()) }
    var nationality by remember(source) { mutableStateOf(source?.nationality.orEmpty()) }
    var contractType by remember(source) { mutableStateOf(source?.contractType?.ifBlank { null } ?: "دوام كامل") }
    var salary by remember(source) { mutableStateOf(source?.let { hrNum(it.basicSalary) }.orEmpty()) }
    var status by remember(source) { mutableStateOf(source?.status?.ifBlank { null } ?: "نشط") }
    var error by remember(source) { mutableStateOf<String?>(null) }
    val save = {
        val basic = salary.trim().ifBlank { "0" }.toDoubleOrNull()
        if (fullName.isBlank()) error = "اسم الموظف مطلوب."
        else if (basic == null || basic < 0) error = "الراتب الأساسي رقم غير سالب."
        else {
            val record = HrEmployee(employeeNo, fullName.trim(), department.trim(), position.trim(), branch.trim(), nationality.trim(), contractType, basic, status)
            hr.run({ hr.graph.nativeSyncRepository.saveEmployee(hr.tenant, record) }, "حُفظ الموظف.")
            onClose()
        }
    }
    AccountingWindow(if (source == null) "إضافة موظف" else "تعديل الموظف", onClose, "حفظ الموظف", saving = false, onConfirm = save) {
        AccountingSection("البيانات الأساسية") {
            Text("رقم الموظف: $employeeNo", color = PurchaseMuted, fontSize = 12.sp)
            HrTextField("الاسم الكامل", fullName, { fullName = it })
            HrTextField("الجنسية", nationality, { nationality = it })
        }
        AccountingSection("بيانات العمل") {
            HrSuggestField("الإدارة", department, s.hrDepartments.map { it.arabicName }, { department = it })
            HrSuggestField("الوظيفة", position, s.hrPositions.map { it.arabicName }, { position = it })
            HrSuggestField("الفرع", branch, s.hrBranches.map { it.arabicName }, { branch = it })
            HrChoice("نوع العقد", listOf("دوام كامل", "دوام جزئي", "متدرب", "عقد مؤقت"), contractType, { contractType = it })
            AmountField("الراتب الأساسي", salary, { salary = it }, Modifier.fillMaxWidth())
            HrChoice("الحالة", listOf("نشط", "إجازة", "موقوف", "منتهي الخدمة"), status, { status = it })
            HrError(error)
        }
    }
}

/**
 * Compares employee numbers ignoring case, after trimming only the given number. The first match
 * wins, and null means there is none.
 */
private fun employeeOf(snapshot: NativeErpSnapshot, no: String): HrEmployee? = snapshot.employees.firstOrNull { it.employeeNo.equals(no.trim(), true) }

/**
 * A blank value counts as valid; any other value must parse as an ISO yyyy-MM-dd date.
 */
private fun validDate(value: String): Boolean = value.isBlank() || runCatching { LocalDate.parse(value) }.isSuccess


/**
 * Rows sort by days until expiry, and a null value becomes Long.MAX_VALUE so it goes last. For
 * status, expired is checked before expiring soon; otherwise the record's own status is used, with
 * a fixed label when it is blank.
 */
@Composable
fun HrDocumentsPage(hr: HrContext) = HrRecordsPage(
    hr = hr,
    rows = remember(hr.snapshot) { hr.snapshot.hrDocuments.sortedWith(compareBy<HrDocumentRecord> { it.daysUntilExpiry ?: Long.MAX_VALUE }) },
    key = remember { { it: HrDocumentRecord -> it.documentNo } },
    search = remember { { it: HrDocumentRecord -> "${it.documentNo} ${it.employeeName} ${it.documentType} ${it.documentNumber}" } },
    status = remember { { it: HrDocumentRecord -> if (it.isExpired) "منتهي" else if (it.isExpiringSoon) "ينتهي قريبًا" else it.status.ifBlank { "ساري" } } },
    hint = "ابحث بالموظف أو نوع المستند أو رقمه",
    addLabel = "مستند",
    empty = "لا توجد مستندات بعد.",
    summary = remember { { rows -> "${hrInt(rows.size)} مستند • منتهية ${hrInt(rows.count { it.isExpired })} • تنتهي خلال 30 يومًا ${hrInt(rows.count { it.isExpiringSoon })}" } },
    row = { item, open -> DocumentRecordRow(item, open) },
    editor = { item, done -> HrDocumentEditor(hr, item, done) },
)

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
    val error = remember { mutableStateOf("") }
    // An existing record keeps its documentNo, while a new one gets the next code computed from
    // the snapshot's current documents.
    val code = source?.documentNo ?: hr.graph.nativeSyncRepository.nextHrDocumentCode(hr.snapshot.hrDocuments)
    AccountingWindow(if (source == null) "إضافة مستند" else "تعديل المستند", close, "حفظ المستند", saving = false, onConfirm = { saveDocument(hr, code, close, employeeNo, error, type, issue, expiry, number, status, notes) }) {
        AccountingSection("الموظف والمستند") {
            Text("رقم المستند في النظام: $code", color = PurchaseMuted, fontSize = 12.sp)
            HrEmployeeField(hr.snapshot.employees, employeeNo.value, false) { employeeNo.value = it.employeeNo }
            HrChoice("نوع المستند", listOf("هوية", "إقامة", "جواز سفر", "عقد عمل", "رخصة قيادة", "شهادة صحية", "تأمين طبي"), type.value) { type.value = it }
            HrTextField("رقم المستند", number.value, { number.value = it })
        }
        AccountingSection("التواريخ والحالة") {
            documentFormFields(issue, expiry, status, notes, source, hr, close, error)
        }
    }
}

@Composable
private fun ColumnScope.documentFormFields(
    issue: MutableState<String>,
    expiry: MutableState<String>,
    status: MutableState<String>,
    notes: MutableState<String>,
    source: HrDocumentRecord?,
    hr: HrContext,
    close: () -> Unit,
    error: MutableState<String>,
) {
    PurchaseDateField("تاريخ الإصدار", issue.value, { issue.value = it })
    PurchaseDateField("تاريخ الانتهاء", expiry.value, { expiry.value = it })
    HrChoice("الحالة", listOf("ساري", "قيد التجديد", "منتهي"), status.value, { status.value = it })
    HrTextField("ملاحظات", notes.value, { notes.value = it }, singleLine = false)
    HrError(error.value)
    // The delete button appears only when an existing record is being edited and the context
    // allows management.
    if (source != null && hr.canManage) {
        HrDeleteButton {
            deleteDocument(hr, close, source)
        }
    }
}

private fun saveDocument(
    hr: HrContext,
    code: String,
    close: () -> Unit,
    employeeNo: MutableState<String>,
    error: MutableState<String>,
    type: MutableState<String>,
    issue: MutableState<String>,
    expiry: MutableState<String>,
    number: MutableState<String>,
    status: MutableState<String>,
    notes: MutableState<String>,
) {
    // A null result from employeeOf goes to the final run block, which asks the user to pick an
    // employee; the type and date checks run only after an employee is found.
    employeeOf(hr.snapshot, employeeNo.value)?.let { employee ->
        when {
            type.value.isBlank() -> error.value = "نوع المستند مطلوب."
            !validDate(issue.value) || !validDate(expiry.value) -> error.value = "التاريخ غير صالح."
            // Dates are compared only when both are filled, using LocalDate.parse's ISO-8601
            // format; equal dates pass because only a strictly earlier expiry is rejected.
            issue.value.isNotBlank() &&
                expiry.value.isNotBlank() &&
                LocalDate.parse(expiry.value).isBefore(LocalDate.parse(issue.value)) ->
                error.value = "تاريخ الانتهاء يسبق تاريخ الإصدار."
            else -> {
                // Type, number and notes are trimmed, and dates and status are saved as entered.
                // Employee number and name come from the looked-up employee rather than the raw
                // input.
                hr.run(
                    { saveHrDocumentRecord(
                        hr,
                        HrDocumentRecord(
                            code,
                            employee.employeeNo,
                            employee.fullName,
                            type.value.trim(),
                            number.value.trim(),
                            issue.value,
                            expiry.value,
                            status.value,
                            notes.value.trim(),
                        ),
                    ) },
                    "حُفظ المستند.",
                )
                // close is called once hr.run returns; this method does not check what hr.run did.
                close()
            }
        }
    } ?: run { error.value = "اختر الموظف." }
}

private fun deleteDocument(
    hr: HrContext,
    close: () -> Unit,
    source: HrDocumentRecord,
) {
    hr.run(
        { deleteHrDocumentRecord(hr, source) },
        "نُقل المستند إلى سلة المهملات.",
    )
    close()
}

@Composable
fun HrLeavesPage(hr: HrContext) {
    // The rows are re-sorted only when the snapshot changes, with the latest start date first.
    val rows = remember(hr.snapshot) { hr.snapshot.hrLeaves.sortedByDescending { it.startDate } }
    // The summary shows the request count and the total of their days, and a blank status is shown
    // as awaiting approval.
    HrRecordsPage(
        hr = hr,
        rows = rows,
        key = HrLeaveRequest::leaveNo,
        search = { it.leaveNo + " " + it.employeeName + " " + it.leaveType + " " + it.approver },
        status = { it.status.ifBlank { "بانتظار الاعتماد" } },
        hint = "ابحث بالموظف أو نوع الإجازة",
        addLabel = "إجازة",
        empty = "لا توجد طلبات إجازة بعد.",
        summary = { list -> "${hrInt(list.size)} طلب • ${hrNum(list.sumOf { it.days })} يوم" },
        row = { leave, open -> LeaveRequestRow(leave, open) },
        editor = { source, close -> HrLeaveEditor(hr, source, close) },
    )
}

@Composable
fun HrLeaveEditor(hr: HrContext, source: HrLeaveRequest?, close: () -> Unit) {
    // Keying on source means opening a different request re-seeds every field, while
    // recompositions for the same request keep what the user typed.
    val employeeNo = remember(source) { mutableStateOf(source?.employeeNo.orEmpty()) }
    val type = remember(source) { mutableStateOf(source?.leaveType ?: "سنوية") }
    val start = remember(source) { mutableStateOf(source?.startDate ?: LocalDate.now().toString()) }
    val end = remember(source) { mutableStateOf(source?.endDate ?: LocalDate.now().toString()) }
    // Balance is held as text for AmountField; new requests start at 30 days.
    val balance = remember(source) { mutableStateOf(source?.let { hrNum(it.balanceBefore) } ?: "30") }
    val approver = remember(source) { mutableStateOf(source?.approver.orEmpty()) }
    // The default status applies both when there is no source and when its status is blank.
    val status = remember(source) { mutableStateOf(source?.status?.ifBlank { "بانتظار الاعتماد" } ?: "بانتظار الاعتماد") }
    val notes = remember(source) { mutableStateOf(source?.notes.orEmpty()) }
    // Not keyed on source, so an earlier error message survives a switch to another request.
    val error = remember { mutableStateOf("") }
    // Existing requests keep their number; a new one takes the next code derived from the
    // snapshot's current leave list.
    val code = source?.leaveNo ?: hr.graph.nativeSyncRepository.nextHrLeaveCode(hr.snapshot.hrLeaves)
    // Inclusive day count; unparsable dates count as 0 days.
    val days = runCatching { ChronoUnit.DAYS.between(LocalDate.parse(start.value), LocalDate.parse(end.value)) + 1L }.getOrDefault(0L).toDouble()
    // Non-numeric balance text counts as 0, so any positive duration then exceeds it.
    val before = balance.value.toDoubleOrNull() ?: 0.0
    // Days and before are keys, so the lambda is rebuilt whenever the dates or balance change.
    val submit = remember(hr, employeeNo, days, code, type, start, end, before, status, approver, notes, close) {
        {
            submitLeaveRequest(hr, days, code, before, close, employeeNo, error, type, start, end, status, approver, notes)
        }
    }
    AccountingWindow(if (source == null) "طلب إجازة" else "تعديل الإجازة", close, "حفظ الإجازة", saving = false, onConfirm = submit) {
        AccountingSection("الموظف ونوع الإجازة") {
            HrEmployeeField(hr.snapshot.employees, employeeNo.value) { employee -> employeeNo.value = employee.employeeNo }
            HrChoice("نوع الإجازة", listOf("سنوية", "مرضية", "اضطرارية", "بدون راتب", "أمومة", "حج"), type.value) { type.value = it }
        }
        AccountingSection("المدة") {
            PurchaseDateField("من", start.value, { start.value = it })
            PurchaseDateField("إلى", end.value, { end.value = it })
            // Days ≤ 0 also covers unparsable dates, which still get the end-before-start message.
            Text(if (days > 0) "المدة ${hrNum(days)} يوم" else "تاريخ النهاية يسبق البداية", color = purchaseInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            AmountField("الرصيد قبل الطلب (يوم)", balance.value, { balance.value = it }, Modifier.fillMaxWidth())
            // Balance 30 and 35 days shows 0 remaining plus the over-balance warning, since the
            // result is clamped at zero.
            if (days > 0) Text("الرصيد بعد الاعتماد ${hrNum((before - days).coerceAtLeast(0.0))} يوم" + if (days > before) " — الطلب أكبر من الرصيد" else "", color = purchaseMuted, fontSize = 12.sp)
        }
        AccountingSection("الاعتماد") {
            LeaveReviewSection(status, approver, notes, source, hr, close, error)
        }
    }
}

@Composable
fun HrLoansPage(hr: HrContext) {
    // Keyed on hr.snapshot, so the sort reruns only when the snapshot changes. Loans with the most
    // still owed come first: remaining values of 500, 0 and 1200 are ordered 1200, 500, 0.
    val rows = remember(hr.snapshot) { hr.snapshot.hrLoans.sortedByDescending { it.remaining } }
    // Arguments are positional. The lambdas give the loan number, a space-joined search text, and
    // the status, which falls back to a fixed label when blank. The totals lambda sums amount,
    // paidAmount and remaining over the list it is given. The trailing lambda opens HrLoanEditorContent for
    // the chosen loan, or for a new one, and rows are drawn by LoanRecordRow.
    HrRecordsPage(
        hr,
        rows,
        { it.loanNo },
        { "${it.loanNo} ${it.employeeName} ${it.loanType}" },
        { it.status.ifBlank { "نشط" } },
        "ابحث بالموظف أو نوع السلفة",
        "سلفة",
        "لا توجد سلف أو قروض بعد.",
        { "الأصل ${pMoney(it.sumOf { row -> row.amount })} • المسدد ${pMoney(it.sumOf { row -> row.paidAmount })} • المتبقي ${pMoney(it.sumOf { row -> row.remaining })}" },
        row = { loan, open -> LoanRecordRow(loan, open) },
    ) { source, close ->
        HrLoanEditorContent(hr, source, close)
    }
}

/**
 * Each get/set pair below only reads or writes state.value. Writing the value recomposes any
 * composable that reads it.
 */
private fun leavesEmployeeNo(state: MutableState<String>): String {
    return state.value
}

private fun setLeavesEmployeeNo(state: MutableState<String>, value: String) {
    state.value = value
}

private fun leavesType(state: MutableState<String>): String {
    return state.value
}

private fun setLeavesType(state: MutableState<String>, value: String) {
    state.value = value
}

private fun leavesStart(state: MutableState<String>): String {
    return state.value
}

private fun setLeavesStart(state: MutableState<String>, value: String) {
    state.value = value
}

private fun leavesEnd(state: MutableState<String>): String {
    return state.value
}

private fun setLeavesEnd(state: MutableState<String>, value: String) {
    state.value = value
}

private fun leavesBalance(state: MutableState<String>): String {
    return state.value
}

private fun setLeavesBalance(state: MutableState<String>, value: String) {
    state.value = value
}

private fun leavesApprover(state: MutableState<String>): String {
    return state.value
}

private fun setLeavesApprover(state: MutableState<String>, value: String) {
    state.value = value
}

private fun leavesStatus(state: MutableState<String>): String {
    return state.value
}

private fun setLeavesStatus(state: MutableState<String>, value: String) {
    state.value = value
}

private fun leavesNotes(state: MutableState<String>): String {
    return state.value
}

private fun setLeavesNotes(state: MutableState<String>, value: String) {
    state.value = value
}

private fun leavesError(state: MutableState<String>): String {
    return state.value
}

private fun setLeavesError(state: MutableState<String>, value: String) {
    state.value = value
}

// Validates the leave form and saves the request, reporting the first problem found.
private fun submitLeaveRequest(
    hr: HrContext,
    days: Double,
    code: String,
    before: Double,
    close: () -> Unit,
    employeeNo: MutableState<String>,
    error: MutableState<String>,
    type: MutableState<String>,
    start: MutableState<String>,
    end: MutableState<String>,
    status: MutableState<String>,
    approver: MutableState<String>,
    notes: MutableState<String>
) {
    // If the selected employee number gives no employee, the error is set and nothing is saved.
    // The form stays open.
    val emp = employeeOf(hr.snapshot, leavesEmployeeNo(employeeNo))
    if (emp == null) {
        setLeavesError(error, "اختر الموظف.")
        return
    }
    // days comes from the caller. Zero or a negative count is rejected, so an end date before the
    // start is never saved.
    if (days <= 0) {
        setLeavesError(error, "تاريخ النهاية يجب ألا يسبق البداية.")
        return
    }
    // Approver and notes are trimmed. Type, dates and status are stored exactly as entered, and
    // before is passed through unchanged.
    val record = HrLeaveRequest(
        code,
        emp.employeeNo,
        emp.fullName,
        leavesType(type),
        leavesStart(start),
        leavesEnd(end),
        days,
        before,
        leavesStatus(status),
        leavesApprover(approver).trim(),
        leavesNotes(notes).trim()
    )
    // close runs as soon as hr.run returns.
    hr.run({ hr.saveHrLeave(record) }, "حُفظت الإجازة.")
    close()
}

// Status, reviewer and notes of the leave form; managers can also move an existing request to trash.
@Composable
private fun ColumnScope.LeaveReviewSection(
    status: MutableState<String>,
    approver: MutableState<String>,
    notes: MutableState<String>,
    source: HrLeaveRequest?,
    hr: HrContext,
    close: () -> Unit,
    error: MutableState<String>
) {
    // The status is limited to three fixed options, and the current state value is shown as
    // selected.
    HrChoice(
        "الحالة",
        listOf("بانتظار الاعتماد", "معتمد", "مرفوض"),
        leavesStatus(status),
        { setLeavesStatus(status, it) }
    )
    HrTextField("المعتمد / المراجع", leavesApprover(approver), { setLeavesApprover(approver, it) })
    HrTextField("ملاحظات", leavesNotes(notes), { setLeavesNotes(notes, it) }, singleLine = false)
    // Shows the message written by submitLeaveRequest.
    HrError(leavesError(error))
    // Deleting is offered only for an existing request, and only when hr.canManage is true.
    if (source != null && hr.canManage) {
        HrDeleteButton(
            {
                hr.run({ hr.deleteHrLeave(source) }, "نُقلت الإجازة إلى سلة المهملات.")
                close()
            }
        )
    }
}

@Composable

fun HrLoanEditorContent(hr: HrContext, source: HrLoanRecord?, close: () -> Unit) {
    var employeeNo by remember(source) { mutableStateOf(source?.employeeNo.orEmpty()) }
    var type by remember(source) { mutableStateOf(source?.loanType ?: "سلفة") }
    var amount by remember(source) { mutableStateOf(source?.let { hrNum(it.amount) }.orEmpty()) }
    var installment by remember(source) { mutableStateOf(source?.let { hrNum(it.installment) }.orEmpty()) }
    // A new loan starts with a paid value of "0", while the amount and installment fields start
    // empty.
    var paid by remember(source) { mutableStateOf(source?.let { hrNum(it.paidAmount) } ?: "0") }
    var start by remember(source) { mutableStateOf(source?.startDate ?: LocalDate.now().toString()) }
    // A blank stored status falls back to the first status choice.
    var status by remember(source) { mutableStateOf(source?.status?.takeIf(String::isNotBlank) ?: "نشط") }
    var notes by remember(source) { mutableStateOf(source?.notes.orEmpty()) }
    // The error is not keyed on source, so a message stays until the next save attempt clears it.
    var error by remember { mutableStateOf<String?>(null) }
    // An existing loan keeps its own number; a new one gets a code derived from the current list
    // of loans in the snapshot.
    val loanNo = source?.loanNo ?: hr.graph.nativeSyncRepository.nextHrLoanCode(hr.snapshot.hrLoans)
    // Empty or unparseable text counts as 0.0, so it fails the positive-amount checks below.
    val amountValue = amount.toDoubleOrNull() ?: 0.0
    val installmentValue = installment.toDoubleOrNull() ?: 0.0
    val paidValue = paid.toDoubleOrNull() ?: 0.0
    AccountingWindow(
        title = if (source == null) "سلفة جديدة" else "تعديل السلفة",
        onDismiss = close,
        actionText = "حفظ السلفة",
        saving = false, onConfirm = {
            error = null
            when {
                // Only the first failing check is reported; for example, amount 1000 with paid
                // 1200 passes the first two checks and stops at the paid-over-amount message.
                amountValue <= 0.0 || employeeNo.isBlank() -> error = "اختر الموظف وأدخل قيمة السلفة أولاً."
                // An installment of zero is accepted only when the status is the closed choice,
                // the third in the status list.
                installmentValue <= 0.0 && status != "مغلق" -> error = "السلفة النشطة تحتاج قيمة قسط شهري."
                paidValue > amountValue -> error = "المسدد لا يمكن أن يتجاوز قيمة السلفة."
                else -> runCatching { LocalDate.parse(start) }.fold(
                    onSuccess = {
                        val employeeName = hr.snapshot.employees.firstOrNull { it.employeeNo == employeeNo }?.fullName.orEmpty()
                        hr.run({ hr.saveHrLoan(HrLoanRecord(loanNo, employeeNo, employeeName, type, amountValue, installmentValue, paidValue, start, status, notes)) }, "حُفظت السلفة.")
                        close()
                    },
                    onFailure = { error = "تاريخ البداية ليس بصيغة يمكن حفظها." },
                )
            }
        },
    ) {
        AccountingSection("الموظف") {
            HrEmployeeField(hr.snapshot.employees, employeeNo, onPick = { employeeNo = it.employeeNo })
            HrChoice("النوع", listOf("سلفة", "قرض"), type, { type = it })
        }
        AccountingSection("المبالغ") {
            AmountField("المبلغ", amount, { amount = it }, Modifier.fillMaxWidth())
            AmountField("القسط الشهري", installment, { installment = it }, Modifier.fillMaxWidth())
            AmountField("المسدد حتى الآن", paid, { paid = it }, Modifier.fillMaxWidth())
            PurchaseDateField("تاريخ البداية", start, { start = it })
            if (amountValue > 0.0) {
                // The remaining balance is clamped at zero; for example, amount 1000, paid 250 and
                // installment 300 give 750 remaining and ceil(2.5) = 3 installments.
                val remaining = (amountValue - paidValue).coerceAtLeast(0.0)
                Text("المتبقي ${pMoney(remaining)}" + if (installmentValue > 0.0) " • ${hrInt(kotlin.math.ceil(remaining / installmentValue).toInt())} قسط" else "", color = purchaseInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        AccountingSection("الحالة") {
            HrChoice("حالة السلفة", listOf("نشط", "مؤجل", "مغلق"), status, { status = it })
            AccountingInput(notes, { notes = it }, "ملاحظات الجدولة")
            error?.let { Text(it, color = Color(0xFFEF4444), fontWeight = FontWeight.Bold, fontSize = 13.sp) }
            // The delete button appears only when editing an existing record and the user can manage.
            source?.takeIf { hr.canManage }?.let {
                OutlinedButton(
                    onClick = { hr.run({ hr.deleteHrLoan(it) }, "نُقلت السلفة إلى سلة المهملات."); close() },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(24.dp),
                    border = BorderStroke(purchaseStrokeWidth, Color(0xFFFCA5A5).copy(alpha = .44f)),
                ) { Text("حذف السلفة", color = Color(0xFFFCA5A5), fontWeight = FontWeight.Medium) }
            }
        }
    }
}

// Trailing fields of the loan form: status, notes, error and the delete action.
@Composable
private fun ColumnScope.loanFormTail(source: HrLoanRecord?, hr: HrContext, close: () -> Unit, status: MutableState<String>, notes: MutableState<String>, error: MutableState<String>) {
    HrChoice("الحالة", listOf("نشط", "موقوف", "مسدد"), status.value, { status.value = it })
    HrTextField("ملاحظات", notes.value, { notes.value = it }, singleLine = false)
    HrError(error.value)
    // Deleting is offered only when editing an existing loan and the user can manage; the transfer
    // runs before the form closes.
    if (source != null && hr.canManage) HrDeleteButton { hr.run({ hr.deleteHrLoan(source) }, "نُقلت السلفة إلى سلة المهملات."); close() }
}

// A fully paid loan is saved with the settled status regardless of the chosen one.
private fun saveLoan(hr: HrContext, code: String, close: () -> Unit, employeeNo: MutableState<String>, type: MutableState<String>, amountValue: Double, installment: Double, paidAmount: Double, start: MutableState<String>, status: MutableState<String>, notes: MutableState<String>, error: MutableState<String>) {
    val employee = employeeOf(hr.snapshot, employeeNo.value)
    // Checks run in order, and the first failure sets the error and saves nothing; for example, an
    // amount of 500 with 600 paid is rejected.
    when {
        employee == null -> error.value = "اختر الموظف."
        amountValue <= 0 -> error.value = "المبلغ يجب أن يكون أكبر من صفر."
        paidAmount > amountValue -> error.value = "المسدد أكبر من المبلغ."
        else -> {
            // The employee number and name come from the snapshot's employee, not from the raw
            // input, and notes are trimmed.
            val record = HrLoanRecord(
                code,
                employee.employeeNo, employee.fullName, type.value, amountValue,
                installment, paidAmount, start.value, if (paidAmount >= amountValue) "مسدد" else status.value, notes.value.trim()
            )
            // Only valid input reaches this line, so an invalid form stays open with its error
            // shown.
            hr.run({ hr.saveHrLoan(record) }, "حُفظت السلفة."); close()
        }
    }
}

@Composable
fun HrRewardsPage(hr: HrContext) {
    // The sort is repeated only when the snapshot changes, and it puts the latest period first.
    val rows = remember(hr.snapshot) { hr.snapshot.hrRewards.sortedWith(compareByDescending { it.period }) }
    // Search matches the joined fields, a blank status shows a default label, and the summary
    // shows the row count and the sum of amounts.
    HrRecordsPage(hr, rows, { it.rewardNo }, { "${it.rewardNo} ${it.employeeName} ${it.rewardType} ${it.period} ${it.kpiReference}" },
        { it.status.ifBlank { "مسودة" } }, "ابحث بالموظف أو النوع أو الفترة", "مكافأة",
        "لا توجد مكافآت بعد.", { "${hrInt(it.size)} مكافأة • ${pMoney(it.sumOf { row -> row.amount })}" }, row = { r, open -> RewardRecordRow(r, open) }) { source, close -> HrRewardsPageContent(hr, source, close) }
}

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
    val error = remember { mutableStateOf("") }
    // Existing records keep their number; new ones get the next free reward code.
    val code = source?.rewardNo ?: hr.graph.nativeSyncRepository.nextHrRewardCode(hr.snapshot.hrRewards)

    // The state holders are passed rather than their values, so submitReward reads whatever is
    // current when save runs and can set error.
    fun save() = submitReward(hr, code, close, employeeNo, amount, error, type, period, kpi, status, notes)

    AccountingWindow(
        title = if (source == null) "مكافأة جديدة" else "تعديل المكافأة",
        onDismiss = close,
        actionText = "حفظ المكافأة",
        saving = false, onConfirm = { save() }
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
            // hr.canManage decides the status options: allowed users get draft, approved
            // and paid, and others only draft or the two pending-approval steps.
            HrChoice(
                "الحالة",
                if (hr.canManage) listOf("مسودة", "معتمد", "تم الصرف") else listOf("مسودة", "بانتظار اعتماد الفرع", "بانتظار اعتماد الشؤون المالية"),
                status.value
            ) { status.value = it }
            HrTextField("الملاحظات", notes.value, { notes.value = it }, singleLine = false)
            // The message appears only while error is non-null.
            HrError(error.value)
        }
    }
}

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
            hr.run({ hr.saveHrReward(record) }, "حُفظت المكافأة.")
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
            hr.run({ hr.graph.nativeSyncRepository.deleteHrReward(hr.tenant, source) }, "نُقلت المكافأة إلى سلة المهملات.")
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
        rows = records,
        key = { it.reviewNo },
        search = { listOf(it.reviewNo, it.employeeName, it.period, it.managerRating).joinToString(" ") },
        status = { it.status.ifBlank { "مسودة" } },
        summary = {
            "${hrInt(it.size)} تقييم • المتوسط ${
                String.format(Locale.US, "%.1f%%", it.map { r -> r.score }.average())
            }"
        },
        empty = "لا توجد تقييمات بعد.",
        hint = "ابحث بالموظف أو الفترة أو التقدير",
        addLabel = "تقييم",
        row = { review, open -> PerformanceReviewRow(review, open) },
        editor = { source, close -> HrPerformanceForm(hr, source, close) },
    )
}

// Performance review editor: form state keyed to the edited review, the save action and the status section.
@androidx.compose.runtime.Composable
private fun HrPerformanceForm(hr: HrContext, source: HrPerformanceReview?, close: () -> Unit) {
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
        saving = false, onConfirm = {
            val employee = hr.employee(employeeNo)
            val value = score.hrNumber().coerceIn(0.0, 100.0)
            when {
                employee == null -> error = "اختر موظفاً صحيحاً"
                value <= 0 -> error = "أدخل نتيجة التقييم"
                else -> {
                    // The employee name is copied from the resolved employee record at save time,
                    // so it follows the chosen employee number.
                    hr.run({ hr.saveHrPerformanceReview(
                        HrPerformanceReview(
                            code,
                            employee.employeeNo,
                            employee.fullName,
                            period,
                            value,
                            rating,
                            kpi,
                            plan,
                            status,
                        )
                    ) }, "حُفظ التقييم.")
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
            source?.takeIf { hr.canManage }?.let {
                // Delete is offered only when editing an existing review and the user can manage.
                HrDeleteButton {
                    hr.run({ hr.deleteHrPerformanceReview(it) }, "نُقل التقييم إلى سلة المهملات.")
                    close()
                }
            }
            HrError(error)
        }
    }
}

// Accessors for the performance review form state.
private fun readEmployeeNo(state: MutableState<String>): String {
    return state.value
}

private fun writeEmployeeNo(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readPeriod(state: MutableState<String>): String {
    return state.value
}

private fun writePeriod(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readScore(state: MutableState<String>): String {
    return state.value
}

private fun writeScore(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readRating(state: MutableState<String>): String {
    return state.value
}

private fun writeRating(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readKpi(state: MutableState<String>): String {
    return state.value
}

private fun writeKpi(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readPlan(state: MutableState<String>): String {
    return state.value
}

private fun writePlan(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readStatus(state: MutableState<String>): String {
    return state.value
}

private fun writeStatus(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readError(state: MutableState<String>): String {
    return state.value
}

private fun writeError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun savePerformanceReview(
    hr: HrContext,
    code: String,
    close: () -> Unit,
    employeeNo: MutableState<String>,
    score: MutableState<String>,
    error: MutableState<String>,
    period: MutableState<String>,
    rating: MutableState<String>,
    kpi: MutableState<String>,
    plan: MutableState<String>,
    status: MutableState<String>,
) {
    // The employee is looked up in hr.snapshot by the entered number. If none is found, the error
    // state is set and the function returns without saving or closing, so the dialog stays open to
    // show the message.
    val employee = employeeOf(hr.snapshot, readEmployeeNo(employeeNo)) ?: run { writeError(error, "اختر الموظف."); return }
    // The score must be a number within 0..100.
    val value = readScore(score).toDoubleOrNull()?.takeIf { it >= 0.0 && it <= 100.0 } ?: run { writeError(error, "النتيجة بين 0 و100."); return }
    // Arguments follow the constructor order. Employee number and name come from the snapshot
    // record, not the typed text. KPI and plan are trimmed, while period, rating and status are
    // stored as entered.
    val record = HrPerformanceReview(
        code,
        employee.employeeNo,
        employee.fullName,
        period.value,
        value,
        rating.value,
        kpi.value.trim(),
        plan.value.trim(),
        status.value,
    )
    // close() runs as soon as hr.run returns, right after the save lambda and success message are
    // handed over.
    hr.run({ hr.saveHrPerformanceReview(record) }, "حُفظ التقييم.")
    close()
}

@Composable
private fun ColumnScope.performanceFormContent(
    status: MutableState<String>,
    source: HrPerformanceReview?,
    hr: HrContext,
    close: () -> Unit,
    error: MutableState<String>,
) {
    // HrChoice writes the picked option back into the shared status state, which
    // savePerformanceReview later reads.
    val statuses = listOf("مسودة", "معتمد")
    val selectedStatus = readStatus(status)
    HrChoice("الحالة", statuses, selectedStatus) { writeStatus(status, it) }
    HrError(readError(error))
    // Delete appears only when editing an existing review and hr.canManage is true.
    if (source != null && hr.canManage) HrDeleteButton { deletePerformanceReview(hr, close, source) }
}

private fun deletePerformanceReview(
    hr: HrContext,
    close: () -> Unit,
    source: HrPerformanceReview,
) {
    // The review goes to trash rather than being removed outright, and the dialog closes straight
    // after.
    hr.run({ hr.deleteHrPerformanceReview(source) }, "نُقل التقييم إلى سلة المهملات."); close()
}

@Composable
fun HrAttendancePage(hr: HrContext) {
    // Keyed on hr.snapshot, so sorting reruns only when the snapshot changes: newest
    // attendanceDate first, ties broken by later checkIn first.
    val records = remember(hr.snapshot) {
        hr.snapshot.hrAttendance.sortedWith(compareByDescending<HrAttendanceRecord> { it.attendanceDate }.thenByDescending { it.checkIn })
    }
    // LocalDate.toString gives an ISO date such as 2024-05-01. The summary's today count matches
    // only records whose attendanceDate string uses that same form.
    val today = LocalDate.now().toString()
    HrRecordsPage(
        hr,
        records,
        { it.attendanceNo },
        { "${it.attendanceNo} ${it.employeeName} ${it.attendanceDate} ${it.deviceNo}" },
        { it.status.ifBlank { "حاضر" } },
        "ابحث بالموظف أو التاريخ",
        "حركة",
        "لا توجد حركات حضور بعد.",
        { list -> "${list.size.hrInt()} حركة • اليوم ${list.count { it.attendanceDate == today }.hrInt()}" },
        row = { a, open -> AttendanceRecordRow(a, open) },
    ) { row, close -> AttendanceWindow(hr, today, row, close) }
}

@Composable
fun AttendanceWindow(hr: HrContext, today: String, source: HrAttendanceRecord?, close: () -> Unit) {
    // Keyed on `source`, so opening a different record rebuilds every field from that record
    // instead of keeping old edits.
    val employeeNo = remember(source) { mutableStateOf(source?.employeeNo ?: "") }
    val date = remember(source) { mutableStateOf(source?.attendanceDate ?: today) }
    val checkIn = remember(source) { mutableStateOf(source?.checkIn ?: "08:00") }
    val checkOut = remember(source) { mutableStateOf(source?.checkOut ?: "") }
    // A blank stored value falls back to the default. `employeeNo` and `notes` keep an empty
    // string as it is.
    val origin = remember(source) { mutableStateOf(source?.source?.takeIf(String::isNotBlank) ?: "يدوي") }
    val device = remember(source) { mutableStateOf(source?.deviceNo ?: "") }
    val status = remember(source) { mutableStateOf(source?.status?.takeIf(String::isNotBlank) ?: "حاضر") }
    val notes = remember(source) { mutableStateOf(source?.notes ?: "") }
    // Not keyed on `source`, so an error message stays shown after switching to another record.
    val error = remember { mutableStateOf("") }
    // An edited record keeps its number. A new one takes the next code from the snapshot's
    // attendance list, worked out again on each recomposition.
    val attendanceNo = source?.attendanceNo ?: hr.graph.nativeSyncRepository.nextHrAttendanceCode(hr.snapshot.hrAttendance)
    val title = if (source == null) "حركة حضور" else "تعديل الحركة"
    // The keys are the holder objects, not their values, so the lambda survives typing and
    // `saveAttendance` gets the holders themselves.
    val save = remember(hr, employeeNo, date, attendanceNo, checkIn, checkOut, origin, device, status, notes, close) {
        {
            saveAttendance(
                hr,
                attendanceNo,
                close,
                employeeNo,
                error,
                date,
                checkIn,
                checkOut,
                origin,
                device,
                status,
                notes
            )
        }
    }
    AccountingWindow(
        title,
        close,
        "حفظ الحركة",
        saving = false, onConfirm = save
    ) {
        AccountingSection("الموظف واليوم") {
            val employees = hr.snapshot.employees
            HrEmployeeField(employees, employeeNo.value) { item -> employeeNo.value = item.employeeNo }
            val setDate = remember(date) { { value: String -> date.value = value } }
            PurchaseDateField("التاريخ", date.value, setDate)
        }
        AccountingSection("الوقت") {
            attendanceTimesSection(
                origin = origin,
                hr = hr,
                device = device,
                checkIn = checkIn,
                checkOut = checkOut
            )
        }
        AccountingSection("الحالة") {
            // Gets `error`, `close` and `source`, so it can show the save error and close the
            // window.
            attendanceStatusSection(
                status = status,
                notes = notes,
                source = source,
                hr = hr,
                close = close,
                error = error
            )
        }
    }
}

/**
 * Stops at the first failed check by writing a message into error and returning without closing.
 * The form then stays open with the entered values intact.
 */
private fun saveAttendance(
    hr: HrContext,
    code: String,
    close: () -> Unit,
    employeeNo: MutableState<String>,
    error: MutableState<String>,
    date: MutableState<String>,
    checkIn: MutableState<String>,
    checkOut: MutableState<String>,
    origin: MutableState<String>,
    device: MutableState<String>,
    status: MutableState<String>,
    notes: MutableState<String>,
) {
    val emp = employeeOf(hr.snapshot, employeeNo.value)
    if (emp == null) { error.value = "اختر الموظف."; return }
    if (!validDate(date.value)) {
        error.value = "التاريخ غير صالح."; return
    }
    // The record is built from the looked-up employee, so its employee number and name come from
    // the snapshot rather than from the typed text.
    val record = HrAttendanceRecord(
        attendanceNo = code,
        employeeNo = emp.employeeNo,
        employeeName = emp.fullName,
        attendanceDate = date.value,
        checkIn = checkIn.value,
        checkOut = checkOut.value,
        source = origin.value,
        deviceNo = if (origin.value == "جهاز") device.value.trim() else "",
        status = status.value,
        notes = notes.value.trim(),
    )
    // close runs right after hr.run returns, whatever the save outcome.
    hr.run({ saveHrAttendanceRecord(hr, record) }, "حُفظت الحركة.")
    close()
}

@Composable
private fun ColumnScope.attendanceTimesSection(
    origin: MutableState<String>,
    hr: HrContext,
    device: MutableState<String>,
    checkIn: MutableState<String>,
    checkOut: MutableState<String>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        HrTimeField(
            "الدخول", checkIn.value,
            { checkIn.value = it }, Modifier.weight(1f),
        )
        HrTimeField(
            "الخروج", checkOut.value,
            { checkOut.value = it }, Modifier.weight(1f),
        )
    }
    // The duration line appears only when both times parse.
    val hours = attendanceHours(checkIn.value, checkOut.value)
    if (hours.isNotBlank()) {
        Text(
            "مدة الدوام $hours", color = purchaseInk,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
    }
    HrChoice(
        "المصدر", listOf("يدوي", "جهاز"), origin.value,
        { origin.value = it },
    )
    // The device field is shown only for the device source, with suggestions taken from the
    // snapshot's biometric devices.
    if (origin.value == "جهاز") {
        val deviceNos = hr.snapshot.hrBiometricDevices.map { it.deviceNo }
        HrSuggestField(
            "رقم الجهاز", device.value,
            deviceNos, { device.value = it },
        )
    }
}

@Composable
private fun ColumnScope.attendanceStatusSection(
    status: MutableState<String>,
    notes: MutableState<String>,
    source: HrAttendanceRecord?,
    hr: HrContext,
    close: () -> Unit,
    error: MutableState<String>,
) {
    HrChoice(
        "الحالة",
        listOf("حاضر", "متأخر", "غائب", "إجازة", "مهمة عمل"),
        status.value, { status.value = it },
    )
    HrTextField(
        "ملاحظات", notes.value, { notes.value = it }, singleLine = false,
    )
    HrError(error.value)
    // Delete is offered only for an existing record and only when hr.canManage is true.
    if (source != null && hr.canManage)
        HrDeleteButton { deleteAttendance(hr, close, source) }
}

private fun deleteAttendance(hr: HrContext, close: () -> Unit, source: HrAttendanceRecord) {
    hr.run({ deleteHrAttendanceRecord(hr, source) }, "نُقلت الحركة إلى سلة المهملات.")
    close()
}

/**
 * Reads the first two colon-separated parts as hours and minutes, so "08:30" gives 510. Input with
 * no colon, such as "8", gives null.
 */
private fun attendanceMinutes(v: String): Int? {
    val parts = v.split(":")
    if (parts.size < 2) return null
    val h = parts[0].trim().toIntOrNull() ?: return null
    val m = parts[1].trim().toIntOrNull() ?: return null
    return h * 60 + m
}

/**
 * Returns blank if either time cannot be parsed. For 22:00 to 06:00, a=1320 and b=360, so
 * diff=-960. Adding 1440 gives 480, which formats as "8:00 س".
 */
internal fun attendanceHours(checkIn: String, checkOut: String): String {
    val a = attendanceMinutes(checkIn) ?: return ""
    val b = attendanceMinutes(checkOut) ?: return ""
    var diff = b - a
    if (diff < 0) diff += 24 * 60  // خروج بعد منتصف الليل
    return String.format(Locale.US, "%d:%02d س", diff / 60, diff % 60)
}

// Biometric device list page with its add/edit device window. The editor keeps each field in its
// own state, seeded from the selected device, or from defaults when adding a new one.
@Composable
fun HrDevicesPage(hr: HrContext) {
    // Keyed on the snapshot, so the list is re-read only when a new snapshot replaces the old one.
    val r = remember(hr.snapshot) { hr.snapshot.hrBiometricDevices }
    HrRecordsPage(hr, r, { it.deviceNo }, { "${it.deviceNo} ${it.deviceName} ${it.branch} ${it.host}" },
        { it.status.takeIf(String::isNotBlank) ?: "غير متصل" }, "ابحث باسم الجهاز أو الفرع أو العنوان",
        "جهاز", "لا توجد أجهزة بصمة معرّفة بعد.", row = { d, open -> BiometricDeviceRow(d, open) }) { s, close ->
        val name = remember(s) { mutableStateOf(s?.deviceName ?: "") }; val branch = remember(s) { mutableStateOf(s?.branch ?: "") }
        // Port is held as text, so it defaults to 4370 when adding or when the device has no port.
        val host = remember(s) { mutableStateOf(s?.host ?: "") }; val port = remember(s) { mutableStateOf(s?.port?.toString() ?: "4370") }
        val protocol = remember(s) { mutableStateOf(s?.protocol?.takeIf(String::isNotBlank) ?: "ZKTeco") }; val status = remember(s) { mutableStateOf(s?.status?.takeIf(String::isNotBlank) ?: "غير متصل") }
        // Error is not keyed on s, so a shown message stays when the selection changes.
        val notes = remember(s) { mutableStateOf(s?.notes ?: "") }; val error = remember { mutableStateOf("") }
        // An existing device keeps its number, and a new one gets the next code computed from the
        // current device list.
        val code = s?.deviceNo ?: hr.graph.nativeSyncRepository.nextHrBiometricDeviceCode(hr.snapshot.hrBiometricDevices)
        AccountingWindow(if (s == null) "جهاز بصمة" else "تعديل الجهاز", close, "حفظ الجهاز",
            saving = false, onConfirm = { saveHrDevice(code, s, hr, close, port, name, error, branch, host, protocol, status, notes) }) {
            AccountingSection("الجهاز") { HrDeviceIdentitySection(code, name, hr, branch, protocol) }
            // Also gets s, close and error, so the connection section can act on the selected
            // device and report failures.
            AccountingSection("الاتصال") { HrDeviceConnectionSection(host, port, status, notes, s, hr, close, error) }
        }
    }
}

/** Validates the device form and saves it; the port must be a number from 1 to 65535. */
private fun saveHrDevice(
    code: String,
    source: HrBiometricDevice?,
    hr: HrContext,
    close: () -> Unit,
    port: MutableState<String>,
    name: MutableState<String>,
    error: MutableState<String>,
    branch: MutableState<String>,
    host: MutableState<String>,
    protocol: MutableState<String>,
    status: MutableState<String>,
    notes: MutableState<String>,
) {
    // toIntOrNull gives null for an empty or unparsable field. "70000" parses but then fails the
    // range check, so both cases end with the port message.
    val p = port.value.toIntOrNull()
    // The name is checked before the port, so a blank name with a bad port shows only the name
    // message.
    if (name.value.isBlank()) {
        error.value = "اسم الجهاز مطلوب."
    } else if (p != null && p in 1..65535) {
        // The fields are passed by position. lastSyncAt is carried over from the edited device, or
        // is empty for a new one. Status is not trimmed because it comes from a fixed choice list.
        val record = HrBiometricDevice(
            code,
            name.value.trim(),
            branch.value.trim(),
            host.value.trim(),
            p,
            protocol.value.trim(),
            status.value,
            source?.lastSyncAt ?: "",
            notes.value.trim(),
        )
        hr.run({ saveHrBiometricDevice(hr, record) }, "حُفظ الجهاز.")
        // The form closes right after the upsert is handed to hr.run. error is not cleared on this
        // path.
        close()
    } else {
        error.value = "المنفذ بين 1 و65535."
    }
}

/** Code, name, branch and type of the device. */
@Composable
private fun ColumnScope.HrDeviceIdentitySection(
    code: String,
    name: MutableState<String>,
    hr: HrContext,
    branch: MutableState<String>,
    protocol: MutableState<String>,
) {
    Text("رقم الجهاز: $code", color = getPurchaseMuted(), fontSize = 12.sp)
    HrTextField("اسم الجهاز", name.value, { name.value = it })
    // The suggestions are the Arabic names of the snapshot's HR branches, so the device stores a
    // branch name rather than a branchCode.
    HrSuggestField("الفرع", branch.value, hr.snapshot.hrBranches.map { it.arabicName }, { branch.value = it })
    HrChoice("النوع", listOf("ZKTeco", "Hikvision", "Suprema", "أخرى"), protocol.value, { protocol.value = it })
}

/** Connection, status and notes of the device, with delete for an existing one. */
@Composable
private fun ColumnScope.HrDeviceConnectionSection(
    host: MutableState<String>,
    port: MutableState<String>,
    status: MutableState<String>,
    notes: MutableState<String>,
    source: HrBiometricDevice?,
    hr: HrContext,
    close: () -> Unit,
    error: MutableState<String>,
) {
    HrTextField("عنوان IP", host.value, { host.value = it })
    // Only digits are kept in the port field.
    AmountField("المنفذ", port.value, { port.value = it.filter { c -> c.isDigit() } }, Modifier.fillMaxWidth())
    HrChoice("الحالة", listOf("متصل", "غير متصل", "معطل"), status.value, { status.value = it })
    HrTextField("ملاحظات", notes.value, { notes.value = it }, singleLine = false)
    HrError(error.value)
    // A new device (source is null), or a user without canManage, gets no delete button.
    if (source != null && hr.canManage) {
        HrDeleteButton({
            hr.run({ deleteHrBiometricDevice(hr, source) }, "نُقل الجهاز إلى سلة المهملات.")
            close()
        })
    }
}

/** Lists the HR branches, searchable by code, names and city. */
@Composable
fun HrBranchesPage(hr: HrContext) {
    // Because remember is keyed on the snapshot, rows is refreshed only when the snapshot changes.
    // employees is read again on every recomposition.
    val rows = remember(hr.snapshot) { hr.snapshot.hrBranches }
    val employees = hr.snapshot.employees
    // Search matches against one string that joins the code, both names and the city. The status
    // label depends only on isActive.
    HrRecordsPage(
        hr = hr,
        rows = rows,
        key = HrBranchRecord::branchCode,
        search = { "${it.branchCode} ${it.arabicName} ${it.englishName} ${it.city}" },
        status = { if (it.isActive) "نشط" else "موقوف" },
        hint = "ابحث باسم الفرع أو المدينة",
        addLabel = "فرع",
        empty = "لا توجد فروع بعد.",
        row = { b, open -> BranchRow(employees, b, open) },
        editor = { source, close -> BranchEditor(hr, rows, source, close) },
    )
}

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
        if (b.isActive) "نشط" else "موقوف",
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
    val active = remember(source) { mutableStateOf(source?.isActive ?: true) }
    val error = remember { mutableStateOf("") }
    // An existing branch keeps its code, while a new one takes the next code the repository
    // derives from the current rows.
    val code = source?.branchCode ?: hr.graph.nativeSyncRepository.nextHrBranchCode(rows)
    val title = if (source == null) "إضافة فرع" else "تعديل الفرع"

    // saveBranch receives the state holders rather than their values, so it reads the latest input
    // and can write error.
    val save = remember(arabic, code, english, city, active, hr, close) {
        { saveBranch(code, hr, close, arabic, error, english, city, active) }
    }
    AccountingWindow(title, close, "حفظ الفرع", false, save) {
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

// Validates the branch form, saves the branch in the background and closes the editor.
/* The branch form's state holders, read and written one field at a time. */
private fun branchArabicName(arabic: MutableState<String>): String = arabic.value
private fun branchEnglishName(english: MutableState<String>): String = english.value
private fun branchCity(city: MutableState<String>): String = city.value
private fun branchActive(active: MutableState<Boolean>): Boolean = active.value
private fun setBranchError(error: MutableState<String>, value: String) { error.value = value }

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
        { saveHrBranchRecord(hr, record) },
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
        key = { it.departmentCode },
        search = { "${it.departmentCode} ${it.arabicName} ${it.englishName} ${it.branchName}" },
        status = { if (it.isActive) "نشطة" else "موقوفة" },
        hint = "ابحث باسم الإدارة",
        addLabel = "إدارة",
        empty = "لا توجد إدارات بعد.",
        row = { department, open -> departmentRow(hr, department, open) },
        editor = { source, closeDetails -> HrDepartmentEditor(hr, rows, source, closeDetails) },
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
        status = if (department.isActive) "نشطة" else "موقوفة",
        leadingIcon = Icons.Default.AccountTree,
        onClick = open,
    )
}

// Editor content for adding or editing a department: its form state, its save action and its fields.
@Composable private fun HrDepartmentEditor(hr:HrContext,rows:List<HrDepartmentRecord>,source:HrDepartmentRecord?,close:()->Unit){var arabic by remember(source){mutableStateOf(source?.arabicName.orEmpty())};var english by remember(source){mutableStateOf(source?.englishName.orEmpty())};var branch by remember(source){mutableStateOf(source?.branchName.orEmpty())};var active by remember(source){mutableStateOf(source?.isActive != false)};var error by remember{mutableStateOf<String?>(null)};val code=source?.departmentCode ?: hr.graph.nativeSyncRepository.nextHrDepartmentCode(rows);val title=if(source==null)"إضافة إدارة"else "تعديل الإدارة";val save=remember(source,hr,code,close){{if(arabic.isNotBlank()){val record=HrDepartmentRecord(departmentCode=code,arabicName=arabic.trim(),englishName=english.trim(),parentDepartmentCode=source?.parentDepartmentCode.orEmpty(),branchCode=hr.snapshot.hrBranches.firstOrNull{it.arabicName==branch || it.englishName==branch}?.branchCode.orEmpty(),branchName=branch.trim(),isActive=active);hr.run({saveHrDepartmentRecord(hr,record)},"حُفظت الإدارة.");close()}else error="اسم الإدارة مطلوب."}};AccountingWindow(title,close,"حفظ الإدارة",false,save){AccountingSection("الإدارة"){Text("كود الإدارة: $code",color=purchaseMuted,fontSize=12.sp);HrTextField("الاسم العربي",arabic,remember(source){{arabic=it}});HrTextField("الاسم الإنجليزي",english,remember(source){{english=it}});HrSuggestField("الفرع (فارغ = كل الفروع)",branch,hr.snapshot.hrBranches.map{it.arabicName},remember(source){{branch=it}});HrChoice("الحالة",listOf("نشطة","موقوفة"),if(active)"نشطة"else "موقوفة",remember(source){{active=it=="نشطة"}});HrError(error)}}}

@Composable
private fun HrPositionsList(hr: HrContext) {
    val snapshot = hr.snapshot
    // The list is rebuilt only when the snapshot instance changes.
    val rows = remember(snapshot) { hr.snapshot.hrPositions }
    // Each row's title falls back from the Arabic name to the English name, then to the position
    // code, when a value is blank. The grade line is found by matching `jobGradeCode`. When no
    // grade matches, that line is empty rather than hidden.
    HrRecordsPage(
        hr = hr,
        rows = rows,
        key = HrPositionRecord::positionCode,
        search = { "${it.positionCode} ${it.arabicName} ${it.englishName} ${it.departmentName}" },
        status = { if (it.isActive) "نشطة" else "موقوفة" },
        hint = "ابحث باسم الوظيفة أو الإدارة",
        addLabel = "وظيفة",
        empty = "لا توجد وظائف بعد.",
        row = { row, open ->
            val grade = hr.snapshot.hrJobGrades.firstOrNull { it.gradeCode == row.jobGradeCode }
            HrRow(
                row.arabicName.ifBlank { row.englishName.ifBlank { row.positionCode } },
                "${row.positionCode} • ${row.departmentName.ifBlank { "إدارة غير محددة" }}",
                grade?.let { "الدرجة ${it.arabicName}: ${pMoney(it.minSalary)} - ${pMoney(it.maxSalary)}" } ?: "",
                status = if (row.isActive) "نشطة" else "موقوفة",
                leadingIcon = Icons.Default.Work,
                onClick = open,
            )
        },
        editor = { source, close -> HrPositionEditor(hr, rows, source, close) },
    )
}

/** The position window: its state holders feed both the form section and the save action. */
@Composable
private fun HrPositionEditor(hr: HrContext, rows: List<HrPositionRecord>, source: HrPositionRecord?, close: () -> Unit) {
    val arabic = remember(source) { mutableStateOf(source?.arabicName.orEmpty()) }
    val english = remember(source) { mutableStateOf(source?.englishName.orEmpty()) }
    val department = remember(source) { mutableStateOf(source?.departmentName.orEmpty()) }
    val grade = remember(source) { mutableStateOf(source?.jobGradeCode.orEmpty()) }
    val active = remember(source) { mutableStateOf(source?.isActive ?: true) }
    val error = remember(source) { mutableStateOf("") }
    val code = source?.positionCode ?: hr.graph.nativeSyncRepository.nextHrPositionCode(rows)
    AccountingWindow(if (source == null) "إضافة وظيفة" else "تعديل الوظيفة", close, "حفظ الوظيفة", saving = false,
        onConfirm = { HrPositionsListLambda5_18_0(hr, code, close, arabic, error, department, english, grade, active) }) {
        AccountingSection("الوظيفة") { HrPositionsListLambda5_19_0(code, arabic, english, hr, department, hr.snapshot.hrJobGrades, grade, active, error) }
    }
}

/* The form's state holders, read and written one field at a time. */
private fun HrPositionsListLambda5_1(arabic: MutableState<String>): String = arabic.value
private fun HrPositionsListLambda5_2(arabic: MutableState<String>, value: String) { arabic.value = value }
private fun HrPositionsListLambda5_4(english: MutableState<String>): String = english.value
private fun HrPositionsListLambda5_5(english: MutableState<String>, value: String) { english.value = value }
private fun HrPositionsListLambda5_7(department: MutableState<String>): String = department.value
private fun HrPositionsListLambda5_8(department: MutableState<String>, value: String) { department.value = value }
private fun HrPositionsListLambda5_10(grade: MutableState<String>): String = grade.value
private fun HrPositionsListLambda5_11(grade: MutableState<String>, value: String) { grade.value = value }
private fun HrPositionsListLambda5_13(active: MutableState<Boolean>): Boolean = active.value
private fun HrPositionsListLambda5_14(active: MutableState<Boolean>, value: Boolean) { active.value = value }
private fun HrPositionsListLambda5_16(error: MutableState<String>): String = error.value
private fun HrPositionsListLambda5_17(error: MutableState<String>, value: String) { error.value = value }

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
            { hr.saveHrPosition(record) },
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
        key = { it.gradeCode },
        search = { "${it.gradeCode} ${it.arabicName} ${it.englishName}" },
        status = { if (it.isActive) "نشطة" else "موقوفة" },
        hint = "ابحث باسم الدرجة",
        addLabel = "درجة",
        empty = "لا توجد درجات وظيفية بعد.",
        row = { grade, open -> JobGradeRecordRow(grade, open) }
    ) { source, close ->
        HrGradesListLambda4(hr, source, close)
    }
}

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
    var error = remember { mutableStateOf("") }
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
                        { saveHrJobGradeRecord(hr, record) },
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
        saving = false, onConfirm = save
    ) {
        // The form receives the same holders, so its edits are what save reads.
        AccountingSection("الدرجة") { HrGradesListSection(code, arabic, english, active, min, max, error) }
    }
}

// Body of the grades form section: the code line, the Arabic and English name
// fields, the min and max amount row, and the active/paused choice with its error.
@Composable
internal fun ColumnScope.HrGradesListSection(
    code: String,
    arabic: MutableState<String>,
    english: MutableState<String>,
    active: MutableState<Boolean>,
    min: MutableState<String>,
    max: MutableState<String>,
    error: MutableState<String>,
) {
    // Keeping both labels in vals makes the options list, the shown selection and the comparison
    // below use identical strings.
    val activeLabel = "نشطة"
    val pausedLabel = "موقوفة"
    // The code is a plain String, so this section only shows it and cannot change it.
    Text("كود الدرجة: $code", color = purchaseMuted, fontSize = 12.sp)
    HrTextField("الاسم العربي", arabic.value, { arabic.value = it })
    HrTextField("الاسم الإنجليزي", english.value, { english.value = it })
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both fields take weight(1f), splitting the row evenly after the 8 dp gap; the amounts
        // stay as text and are not compared here.
        AmountField("الحد الأدنى للراتب", min.value, { min.value = it }, Modifier.weight(1f))
        AmountField("الحد الأعلى للراتب", max.value, { max.value = it }, Modifier.weight(1f))
    }
    HrChoice("الحالة", listOf(activeLabel, pausedLabel), if (active.value) activeLabel else pausedLabel) {
        // Any label other than activeLabel stores false, so picking pausedLabel writes false and
        // the choice then shows pausedLabel.
        active.value = it == activeLabel
    }
    // The current error text is passed on each recomposition; only the state's owner can clear it.
    HrError(error.value)
}

// Payroll page: loads the payroll feed for a month, builds the payroll lines and
// shows them with totals, a search field and an editor for a single line.
@Composable
fun HrPayrollPage(hr: HrContext) {
    // Every derived value below is remembered with s as a key, so a new snapshot recomputes the
    // active employees and the payroll lines.
    val s = hr.snapshot
    // فترة الرواتب بصيغة الشهر (YYYY-MM).
    var period by remember { mutableStateOf(java.time.YearMonth.now().toString()) }
    var query by remember { mutableStateOf("") }
    // السطر المفتوح في صفحة التفاصيل/التعديل.
    var editing by remember { mutableStateOf<HrPayrollRecord?>(null) }
    // true = العرض (تفاصيل فقط)، false = التعديل.
    var readingLine by remember { mutableStateOf(true) }
    var creating by remember { mutableStateOf(false) }
    // Only active employees get estimated lines; inactive ones appear only if they already have a
    // saved line.
    val active = remember(s) { s.employees.filter { it.isActiveEmployee() } }
    // إضافات واستقطاعات كل موظف للشهر من employees-app/payroll-feed، مفهرسة برقم الموظف.
    // عند الفشل تبقى الخريطة فارغة.
    var appFeed by remember { mutableStateOf<Map<String, JSONObject>>(emptyMap()) }
    // Keyed on period, so choosing another month cancels the running fetch and starts a new one;
    // any failure resets the feed to empty rather than keeping the old month's values.
    LaunchedEffect(period) {
        appFeed = runCatching {
            val r = hr.graph.apiClient.get("/api/v1/employees-app/payroll-feed?month=$period")
            // A response without "rows" becomes an empty map; if two rows share an employee
            // number, associateBy keeps the later one.
            val rows = r.body.optJSONArray("rows") ?: JSONArray()
            (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }.associateBy { it.optString("employeeNo") }
        }.getOrElse { emptyMap() }
    }
    // أسطر الفترة = الرواتب المسجلة لهذه الفترة + سطر تقديري (معرف AUTO-) لكل موظف نشط
    // ليس له راتب مسجل فيها: الأساسي + المكافآت المعتمدة للفترة − أقساط السلف القائمة،
    // مضافاً إليها إضافات واستقطاعات الـfeed.
    val lines = remember(s, period, appFeed) {
        // Any saved line for the period counts, whatever its status, so that employee gets no
        // estimated line.
        val approvedNos = s.hrPayroll.filter { it.period == period }.map { it.employeeNo }.toSet()
        // A reward counts if its status contains the Arabic approved marker or equals "approved"
        // ignoring case.
        val rewards = s.hrRewards.filter { it.status.contains("معتمد") || it.status.equals("approved", true) }
            .filter { it.period == period }
        // Loans are not filtered by period: every loan with a positive remaining balance that is
        // not marked settled, suspended, postponed or closed deducts an installment.
        val loans = s.hrLoans.filter { it.remaining > 0 && !it.status.contains("مسدد") && !it.status.contains("موقوف") && !it.status.contains("مؤجل") && !it.status.contains("مغلق") }
        s.hrPayroll.filter { it.period == period } + active.filter { it.employeeNo !in approvedNos }.map { e ->
            val addsL = rewards.filter { it.employeeNo == e.employeeNo }.sumOf { it.amount }
            // The installment is capped at what remains, e.g. installment 500 with 300 remaining
            // deducts 300.
            val dedsL = loans.filter { it.employeeNo == e.employeeNo }.sumOf { minOf(it.installment, it.remaining) }
            val r = appFeed[e.employeeNo]
            // Feed amounts are added only when the feed has a row for this employee.
            val adds = addsL + (r?.optDouble("additions", 0.0) ?: 0.0)
            val deds = dedsL + (r?.optDouble("deductions", 0.0) ?: 0.0)
            // Worked example: basic 3000, approved rewards 200, loan deduction 300, feed additions
            // 100 and deductions 50 give allowances 300, deductions 350, net 2950, and the
            // attendance status label because a feed amount is positive.
            HrPayrollRecord(
                "AUTO-${e.employeeNo}-$period", e.employeeNo, e.fullName, period,
                e.basicSalary,
                adds,
                deds,
                e.basicSalary + adds - deds,
                if (r != null && (r.optDouble("deductions") > 0 || r.optDouble("additions") > 0)) "تقديري — مع الحضور" else "تقديري"
            )
        }
    }
    // A blank or whitespace-only query shows every line; otherwise the match is case-insensitive
    // against the employee number and name joined by a space.
    val shown = remember(lines, query) {
        val q = query.trim()
        lines.filter { q.isBlank() || "${it.employeeNo} ${it.employeeName}".contains(q, true) }
    }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            HrMonthField("فترة الرواتب", period) { period = it }
            // The create callback is passed only when hr.canManage; other users get null instead.
            HrListHeader(query, { query = it }, "ابحث بالموظف", emptyList(), "", {},
                if (hr.canManage) ({ creating = true }) else null, "سطر راتب")
        }
        HrList(shown, { it.payrollNo }, "لا يوجد موظفون نشطون لهذه الفترة.",
            {
                // Totals are summed over the filtered list, so they change with the search query.
                item("totals") {
                    PurchaseCard {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                            HrFigure("الأساسي", pMoney(shown.sumOf { it.basicSalary }), Modifier.weight(1f))
                            HrFigure("البدلات والمكافآت", pMoney(shown.sumOf { it.allowances }), Modifier.weight(1f))
                            HrFigure("الاستقطاعات", pMoney(shown.sumOf { it.deductions }), Modifier.weight(1f))
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("صافي الرواتب", color = purchaseMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            Text(pMoney(shown.sumOf { it.netSalary }), color = purchaseInk, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                        }
                        // Estimated lines are recognised only by the AUTO- prefix of their number.
                        val estoCount = shown.count { it.payrollNo.startsWith("AUTO-") }
                        if (estoCount > 0) Text("$estoCount سطر تقديري (من الراتب الأساسي والمكافآت المعتمدة وقسط السلفة) — اضغطه لاعتماده كسطر راتب.", color = purchaseMuted, fontSize = 11.5.sp)
                    }
                }
            }) { x ->
            HrRow(x.employeeName.ifBlank { x.employeeNo }, "أساسي ${pMoney(x.basicSalary)} • بدلات ${pMoney(x.allowances)} • استقطاع ${pMoney(x.deductions)}",
                if (x.payrollNo.startsWith("AUTO-")) x.employeeNo else "${x.payrollNo} • ${x.employeeNo}", pMoney(x.netSalary), x.status,
                meRef = x.employeeName) {
                // Estimated lines never open the sheet; for a user who can manage, the tap sends the
                // computed allowances and deductions for that one employee straight to
                // confirmPayrollPeriod through hr.run.
                if (x.payrollNo.startsWith("AUTO-")) {
                    // السطر التقديري يُعتمد لفترته بمبالغه المحسوبة.
                    if (hr.canManage) hr.run({
                        hr.confirmPayrollPeriod(
                            x.period,
                            entered = mapOf(x.employeeNo to HrGraph.EnteredPayrollLine(allowances = x.allowances, deductions = x.deductions)),
                        )
                    }, "اعتُمد سطر الراتب.")
                } else { editing = x; readingLine = true }
            }
        }
    }

    if (creating || editing != null) {
        val source = editing
        // Each field is remembered with source as its key, so opening a different line resets the
        // form; a new line starts with no employee, the page's period, an empty basic salary, zero
        // amounts and draft status.
        val employeeNo = remember(source) { mutableStateOf(source?.employeeNo.orEmpty()) }
        val linePeriod = remember(source) { mutableStateOf(source?.period ?: period) }
        val basic = remember(source) { mutableStateOf(source?.let { hrNum(it.basicSalary) } ?: "") }
        val allowances = remember(source) { mutableStateOf(source?.let { hrNum(it.allowances) } ?: "0") }
        val deductions = remember(source) { mutableStateOf(source?.let { hrNum(it.deductions) } ?: "0") }
        val status = remember(source) { mutableStateOf(source?.status ?: "مسودة") }
        val error = remember(source) { mutableStateOf("") }
        // readingLine is reset too, so the next saved line again opens in read mode.
        val close = { creating = false; editing = null; readingLine = true }
        // الصافي المعروض = أساسي + بدلات − استقطاعات من القيم المكتوبة (غير الرقمية = 0).
        val net = (basic.value.toDoubleOrNull() ?: 0.0) + (allowances.value.toDoubleOrNull() ?: 0.0) - (deductions.value.toDoubleOrNull() ?: 0.0)
        // سطر محفوظ يُفتح للعرض أولاً؛ زر التعديل متاح لمن يملك صلاحية الإدارة فقط.
        val lineView = if (!creating && !source?.payrollNo.isNullOrBlank() && readingLine) RecordView { if (hr.canManage) readingLine = false } else null
        CompositionLocalProvider(LocalRecordView provides lineView) {
            HrPayrollPageWindow(source, close, s, employeeNo, basic, hr, linePeriod, allowances, deductions, net, status, error)
        }
    }
}

// Generated (AUTO-) lines open as a new draft copy, and only for managers.
private fun openPayrollLine(line: HrPayrollRecord, hr: HrContext, readingLine: MutableState<Boolean>, editing: MutableState<HrPayrollRecord?>) {
	// Read-only is the default. A non-manager who taps an AUTO- line leaves this flag true and the
	// edited record unchanged.
	readingLine.value = true
	if (line.payrollNo.startsWith("AUTO-")) {
		if (hr.canManage) {
			readingLine.value = false

			// copy keeps every other field and leaves the original line object untouched. Only
			// payrollNo is cleared and status is replaced with the draft string.
			editing.value = line.copy(payrollNo = "", status = "مسودة")
		}
	} else {
		// A line that is not generated is passed on as the same object, and the read-only flag
		// stays true.
		editing.value = line
	}
}

private fun readQuery(query: MutableState<String>): String = query.value
private fun writeQuery(query: MutableState<String>, value: String) {
	query.value = value
}

private fun readEditing(editing: MutableState<HrPayrollRecord?>): HrPayrollRecord? = editing.value
private fun writeEditing(editing: MutableState<HrPayrollRecord?>, record: HrPayrollRecord?) {
	editing.value = record
}

private fun readReadingLine(readingLine: MutableState<Boolean>): Boolean = readingLine.value
private fun writeReadingLine(readingLine: MutableState<Boolean>, value: Boolean) {
	readingLine.value = value
}

private fun readCreating(creating: MutableState<Boolean>): Boolean = creating.value
private fun writeCreating(creating: MutableState<Boolean>, value: Boolean) {
	creating.value = value
}

/**
 * A write replaces the whole map and never merges keys into the old one.
 */
private fun readAppFeed(appFeed: MutableState<Map<String, JSONObject>>): Map<String, JSONObject> = appFeed.value
private fun writeAppFeed(appFeed: MutableState<Map<String, JSONObject>>, value: Map<String, JSONObject>) {
	appFeed.value = value
}


private fun readLinePeriod(linePeriod: MutableState<String>): String = linePeriod.value
private fun writeLinePeriod(linePeriod: MutableState<String>, value: String) {
	linePeriod.value = value
}

/**
 * The amounts are held as strings, so any parsing happens outside these helpers.
 */
private fun readBasic(basic: MutableState<String>): String = basic.value
private fun writeBasic(basic: MutableState<String>, value: String) {
	basic.value = value
}

private fun readAllowances(allowances: MutableState<String>): String = allowances.value
private fun writeAllowances(allowances: MutableState<String>, value: String) {
	allowances.value = value
}

private fun readDeductions(deductions: MutableState<String>): String = deductions.value
private fun writeDeductions(deductions: MutableState<String>, value: String) {
	deductions.value = value
}

// Body of the payroll line window: employee and period, amounts with the net total, and status.
@Composable
private fun HrPayrollPageWindow(
    source: HrPayrollRecord?,
    close: () -> Unit,
    snapshot: NativeErpSnapshot,
    employeeNo: MutableState<String>,
    basic: MutableState<String>,
    hr: HrContext,
    linePeriod: MutableState<String>,
    allowances: MutableState<String>,
    deductions: MutableState<String>,
    net: Double,
    status: MutableState<String>,
    error: MutableState<String>,
) {
    // The new-line title shows when source is null or its payrollNo is blank; otherwise the edit
    // title is used. The save lambda captures the state holders rather than their values, so
    // savePayrollRecord reads whatever the fields hold at click time.
    AccountingWindow(
        if (source?.payrollNo.isNullOrBlank()) "سطر راتب" else "تعديل سطر الراتب",
        close,
        "حفظ الراتب",
        saving = false, onConfirm = {
            savePayrollRecord(
                snapshot,
                source,
                hr,
                net,
                close,
                employeeNo,
                error,
                basic,
                linePeriod,
                allowances,
                deductions,
                status,
            )
        },
    ) {
        AccountingSection("الموظف والفترة") {
            // Picking an employee always overwrites employeeNo, and the choices come from
            // snapshot.employees.
            HrEmployeeField(snapshot.employees, employeeNo.value) { e ->
                employeeNo.value = e.employeeNo
                // Prefill the basic salary from the employee only when it is still empty.
                if (basic.value.isBlank()) {
                    // A basic salary the user already typed survives a later change of employee.
                    basic.value = hrNum(e.basicSalary)
                }
            }
            HrMonthField("الفترة", linePeriod.value) { linePeriod.value = it }
        }
        AccountingSection("المبالغ") {
            AmountField("الراتب الأساسي", basic.value, { basic.value = it }, Modifier.fillMaxWidth())
            AmountField("البدلات والمكافآت", allowances.value, { allowances.value = it }, Modifier.fillMaxWidth())
            AmountField("الاستقطاعات والأقساط", deductions.value, { deductions.value = it }, Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("الصافي", Modifier.weight(1f), color = purchaseMuted, fontSize = 13.sp)
                // Net is a parameter and is not computed from the three amount fields here, so
                // this figure changes only when the caller recomposes with a new value.
                Text(pMoney(net), color = purchaseInk, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
        AccountingSection("الحالة") {
            // Status is stored as the chosen label text itself.
            HrChoice("الحالة", listOf("مسودة", "معتمد", "مصروف"), status.value) { status.value = it }
            // The same error state is handed to savePayrollRecord.
            HrError(error.value)
        }
    }
}

// Validates the payroll line form, then saves the line and closes the editor.
private fun savePayrollRecord(
    s: NativeErpSnapshot,
    source: HrPayrollRecord?,
    hr: HrContext,
    net: Double,
    close: () -> Unit,
    employeeNo: MutableState<String>,
    error: MutableState<String>,
    basic: MutableState<String>,
    linePeriod: MutableState<String>,
    allowances: MutableState<String>,
    deductions: MutableState<String>,
    status: MutableState<String>,
) {
    val e = employeeOf(s, employeeNo.value)
    if (e == null) {
        error.value = "اختر الموظف."
        return
    }
    // Blank or non-numeric text becomes -1.0, so one check rejects it along with negatives; "0"
    // passes.
    val basicAmount = basic.value.toDoubleOrNull() ?: -1.0
    if (basicAmount < 0) {
        error.value = "أدخل الراتب الأساسي."
        return
    }
    // An existing non-blank number is kept; otherwise a new code is drawn from the current payroll
    // list.
    val number = source?.payrollNo?.takeIf { it.isNotBlank() }
        ?: hr.graph.nativeSyncRepository.nextHrPayrollCode(s.hrPayroll)
    // Unparsable allowances or deductions become 0.0; net is used as passed, not recomputed.
    val record = HrPayrollRecord(
        number,
        e.employeeNo,
        e.fullName,
        linePeriod.value,
        basic.value.toDouble(),
        allowances.value.toDoubleOrNull() ?: 0.0,
        deductions.value.toDoubleOrNull() ?: 0.0,
        net,
        status.value,
    )
    hr.run(
        { hr.saveHrPayroll(record) },
        "حُفظ سطر الراتب.",
    )
    close()
}
