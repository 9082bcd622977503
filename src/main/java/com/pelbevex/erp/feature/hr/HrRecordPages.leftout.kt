// Left out of HrRecordPages.kt (merged from HrRecordPages*.kt): versions that call APIs absent from the tree; the kept versions stand in HrRecordPages.kt; kept verbatim, commented out.
/*

// ---- EmployeeRow/EmployeeEditor (document-form framework absent from the tree)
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

// ---- HrRecordsPage, second copy from HrRecordPages.2.kt (calls an HrPage(hr=...) composable that clashes with the HrPage enum)
@Composable
private fun <T> HrRecordsPage(
    hr: HrContext,
    rows: List<T>,
    key: (T) -> String,
    search: (T) -> String,
    status: (T) -> String,
    placeholder: String,
    itemLabel: String,
    empty: String,
    summary: (List<T>) -> String,
    modifier: Modifier = Modifier,
    row: @Composable (T, () -> Unit) -> Unit,
    editor: @Composable (T?, () -> Unit) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // Selected status chip. The catch-all label turns the status filter off, and it is also the
    // starting value.
    var chip by remember { mutableStateOf("الكل") }
    // A null value while creating is true means the dialog is making a new record.
    var editing by remember { mutableStateOf<T?>(null) }
    var creating by remember { mutableStateOf(false) }
    var reading by remember { mutableStateOf(false) }
    // Recomputed only when rows, query or chip change. The lambdas are not keys, so callers pass
    // remembered lambdas.
    val shown = remember(rows, query, chip) {
        val cleanQuery = query.trim()
        val byQuery = if (cleanQuery.isBlank()) rows else rows.filter { item ->
            val haystack = search(item).ifBlank { key(item) }
            haystack.contains(cleanQuery, ignoreCase = true)
        }
        if (chip == "الكل") byQuery else byQuery.filter { status(it) == chip }
    }
    HrPage(
        hr = hr,
        searchQuery = query,
        onSearchChange = { query = it },
        searchPlaceholder = placeholder,
        modifier = modifier,
        primaryAction = {
            Button(onClick = { editing = null; reading = false; creating = true }, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Rounded.Add, null); Spacer(Modifier.width(4.dp)); Text("$itemLabel جديد")
            }
        },
    ) {
        // The summary counts shown rows, so its numbers follow both the search and the chip.
        item { Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary.copy(alpha = .07f))) { Text(summary(shown), Modifier.padding(14.dp), style = MaterialTheme.typography.titleMedium) } }
        item {
            // Chips are counted over all rows, not shown rows, so they stay put while typing.
            // Blank statuses get no chip, and the most frequent come first: statuses A, A, B give
            // A (2) then B (1).
            val count = rows.map { status(it) }.filter { it.isNotBlank() }.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                item { FilterChip(chip == "الكل", { chip = "الكل" }, label = { Text("الكل") }) }
                // Each status text serves as its item key, and it is unique because grouping
                // merged duplicates.
                items(count, key = { it.key }) { item -> FilterChip(chip == item.key, { chip = item.key }, label = { Text("${item.key} (${hrInt(item.value)})") }) }
            }
        }
        // Lazy list keys must be unique, so the key lambda has to tell every row apart.
        if (shown.isEmpty()) item { HrEmpty(empty) } else items(shown, key = key) { item ->
            row(item, remember(item) {
                {
                    reading = true
                    editing = item
                }
            })
        }
    }
    // Closing the editor clears the selection but leaves the page in reading mode.
    if (creating || (reading && editing != null)) Dialog(onDismissRequest = { creating = false; editing = null; reading = true }) {
        editor(editing, remember {
            {
                creating = false
                editing = null
                reading = true
            }
        })
    }
}

// ---- positions page rows and inline editor (hr.replace, macField, macDropdownField, Admin* colours, HrPositionRecord with localOid/user/company)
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

// ---- payroll page in-page editor (HrEntrySheet, hr.save { }, HrEmployeePicker, hrNextSeq)
    if (creating || editing != null) {
        val source = editing
        // Each field is remembered with source as its key, so opening a different line resets the
        // form; a new line starts with no employee, the page's period, an empty basic salary, zero
        // amounts and draft status.
        var employeeNo by remember(source) { mutableStateOf(source?.employeeNo ?: "") }
        var linePeriod by remember(source) { mutableStateOf(source?.period ?: period) }
        var basic by remember(source) { mutableStateOf(source?.let { hrNum(it.basicSalary) } ?: "") }
        var allowances by remember(source) { mutableStateOf(source?.let { hrNum(it.allowances) } ?: "0") }
        var deductions by remember(source) { mutableStateOf(source?.let { hrNum(it.deductions) } ?: "0") }
        var status by remember(source) { mutableStateOf(source?.status ?: "مسودة") }
        var error by remember { mutableStateOf<String?>(null) }
        // readingLine is reset too, so the next saved line again opens in read mode.
        val close = { creating = false; editing = null; readingLine = true }

        // الصافي المعروض = أساسي + بدلات − استقطاعات من القيم المكتوبة (غير الرقمية = 0).
        val previewNet = (basic.toDoubleOrNull() ?: 0.0) + (allowances.toDoubleOrNull() ?: 0.0) - (deductions.toDoubleOrNull() ?: 0.0)

        // سطر محفوظ يُفتح للعرض أولاً؛ زر التعديل متاح لمن يملك صلاحية الإدارة فقط.
        val lineView = if (!creating && !source?.payrollNo.isNullOrBlank() && readingLine) RecordView(if (hr.canManage) ({ readingLine = false }) else null) else null
        // lineView is null for a new line or once editing starts; a non-null value supplies the
        // read view to the sheet's content.
        CompositionLocalProvider(LocalRecordView provides lineView) {
        HrEntrySheet(
            title = if (source == null) "سطر راتب جديد" else "تفاصيل راتب ${source.employeeName}",
            typeLabel = "تصنيف الراتب", typeChip = "Payroll Line",
            onClose = close,
            onSave = {
                error = null
                val basicValue = basic.toDoubleOrNull()
                val allowancesValue = allowances.toDoubleOrNull()
                val deductionsValue = deductions.toDoubleOrNull()
                error = when {
                    // Checks run in order and only the first failing message is shown.
                    employeeNo.isBlank() -> "اختر الموظف"
                    employeeNo !in s.employees.map { it.employeeNo } -> "الموظف غير مسجل"
                    basicValue == null || basicValue <= 0 -> "الراتب الأساسي غير صالح"
                    allowancesValue == null || allowancesValue < 0 -> "البدلات غير صالحة"
                    deductionsValue == null || deductionsValue < 0 -> "الاستقطاعات غير صالحة"
                    // The line's own number is excluded, so re-saving an edited line does not
                    // clash with itself; a second line for the same employee and period is
                    // rejected.
                    s.hrPayroll.any { it.period == linePeriod && it.employeeNo == employeeNo && it.payrollNo != source?.payrollNo } -> "يوجد راتب لهذا الموظف خلال هذه الفترة"
                    else -> null
                }
                if (error == null) {
                    // An edited line keeps its number. A new one is built from "PAY-", the period
                    // with its dash removed and "-", passed to hrNextSeq with all existing payroll
                    // numbers.
                    val lineNo = source?.payrollNo ?: "PAY-${linePeriod.replace("-", "")}-".hrNextSeq(s.hrPayroll.map { it.payrollNo })
                    // first cannot fail here because the registration check already ran; the
                    // stored net is previewNet from the same typed values.
                    val line = HrPayrollRecord(lineNo, employeeNo, s.employees.first { it.employeeNo == employeeNo }.fullName, linePeriod, basicValue ?: 0.0, allowancesValue ?: 0.0, deductionsValue ?: 0.0, previewNet, status.ifBlank { "مسودة" })
                    hr.save {
                        // Upsert by payroll number: the matching line is replaced in place,
                        // otherwise the new line is appended.
                        val p = hrPayroll.toMutableList(); val i = p.indexOfFirst { it.payrollNo == lineNo }
                        if (i >= 0) p[i] = line else p.add(line)
                        copy(hrPayroll = p.toList())
                    }
                    close()
                }
            },
            onDelete = if (source == null) null else {{
                error = null
                // Deletion removes every line carrying this payroll number from the snapshot.
                hr.save { copy(hrPayroll = hrPayroll.filterNot { it.payrollNo == source.payrollNo }) }
                close()
            } },
            canManage = hr.canManage) {
            // The employee is fixed for saved lines; picking one for a new line overwrites the
            // basic salary with that employee's stored salary.
            HrEmployeePicker(
                employees = s.employees,
                selectedNo = employeeNo,
                enabled = source == null,
                label = if (employeeNo.isBlank()) "اختر الموظف"
                    else s.employees.firstOrNull { it.employeeNo == employeeNo }?.fullName ?: employeeNo,
                onSelect = { e -> employeeNo = e.employeeNo; basic = hrNum(e.basicSalary) })
            // For a saved line the period change is ignored, so a line cannot move to another
            // month.
            HrMonthField("فترة الراتب", linePeriod) { if (source == null) linePeriod = it }
            OutlinedTextField(value = basic, onValueChange = { basic = it }, label = { Text("الراتب الأساسي") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = allowances, onValueChange = { allowances = it }, label = { Text("البدلات والمكافآت") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = deductions, onValueChange = { deductions = it }, label = { Text("الاستقطاعات") }, modifier = Modifier.fillMaxWidth())
            // The preview updates as each field is typed, using the same formula that is saved.
            Text("الصافي = أساسي + بدلات − خصومات: ${pMoney(previewNet)} • حالة السطر: $status", color = purchaseMuted, fontSize = 12.5.sp)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.5.sp) }
        }
        }
    }
*/
