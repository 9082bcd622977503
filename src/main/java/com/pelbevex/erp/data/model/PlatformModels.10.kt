/*
 * Builds the record-table schemas for a university platform: students, admissions, scholarships,
 * scholarship applications, internships and placements. Each private factory returns a RecordTable
 * of RecordField definitions, where Link fields name another table through linkTable, so
 * admissions point at programs and students, applications at scholarships and students, and
 * placements at internships and students. Choice fields take their options either from shared PL
 * lists or from inline pairs of stored key to Arabic label, and defaultSeed is given as one of
 * those stored keys. Every table passes an empty anchor and editableByParent = true, and titleOf
 * turns a record into its display title.
 */
package com.pelbevex.erp.data.model

/**
 * Reads the record's "Course" value through SyncedRecord.get, which the titleOf lambdas below also
 * use to read field values.
 */
private fun tUnAcademicLicensesCourse(it: SyncedRecord) = it.get("Course")


/**
 * Student profile table titled by DisplayName. Level draws on the same
 * PL.universitiesCatalogLevels list as the scholarship table, so a student's level and a
 * scholarship's level share one set of keys. Defaults are always strings, including "1" for the
 * Integer StudyYear. Verification and Status store only the left-hand English keys, such as
 * "unverified" or "studying", while the Arabic text is the shown label.
 */
private fun tUnStudents() = RecordTable(
    "UnStudents", "الطلاب", "طالب",
    listOf(
        RecordField("DisplayName", "الاسم الظاهر", FieldKind.Text, wide = true),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries, defaultSeed = "SA"),
        RecordField("universityKey", "جامعة", FieldKind.Link, linkTable = "UnUniversities"),
        RecordField("Major", "التخصص", FieldKind.Text),
        RecordField(
            "Level",
            "المستوى",
            FieldKind.Choice,
            PL.universitiesCatalogLevels,
            defaultSeed = "bachelor"
        ),
        RecordField("StudyYear", "السنة الدراسية", FieldKind.Integer, defaultSeed = "1"),
        RecordField("StudentEmail", "البريد الجامعي", FieldKind.Email),
        RecordField("Skills", "المهارات", FieldKind.Multiline),
        RecordField("Gpa", "المعدل", FieldKind.Text),
        RecordField("AdultConfirmed", "أكّد أنه بالغ (18+)", FieldKind.Bool),
        RecordField("GuardianConsent", "موافقة ولي الأمر", FieldKind.Bool),
        RecordField("DataConsent", "موافقة على حفظ البيانات", FieldKind.Bool),
        RecordField(
            "Verification", "التحقق", FieldKind.Choice, listOf(
                "unverified" to "غير موثق",
                "domain_verified" to "موثق بالبريد الجامعي",
                "university_verified" to "موثق من الجامعة"
            ), defaultSeed = "unverified"
        ),
        RecordField(
            "Status", "الحالة", FieldKind.Choice, listOf(
                "studying" to "منتظم", "graduated" to "خريج", "withdrawn" to "منسحب"
            ), defaultSeed = "studying"
        )
    ),
    anchor = "",
    editableByParent = true,
    titleOf = { it.get("DisplayName") }
)

/**
 * Admission request linking a program to a student, with a seven-step status list that starts at
 * "submitted". The title is a fixed Arabic prefix plus at most the first 40 characters of Message:
 * a 100-character message is cut to 40, a shorter one is kept whole, and an empty one leaves only
 * the prefix.
 */
private fun tUnAdmissions() = RecordTable(
    "UnAdmissions", "طلبات القبول", "طلب قبول",
    listOf(
        RecordField("programKey", "برنامج", FieldKind.Link, linkTable = "UnPrograms"),
        RecordField("studentKey", "طالب", FieldKind.Link, linkTable = "UnStudents"),
        RecordField("Message", "الرسالة", FieldKind.Multiline),
        RecordField(
            "Status", "الحالة", FieldKind.Choice, listOf(
                "submitted" to "مقدَّم",
                "reviewing" to "قيد المراجعة",
                "accepted" to "مقبول",
                "waitlisted" to "قائمة الانتظار",
                "rejected" to "مرفوض",
                "enrolled" to "مسجَّل",
                "withdrawn" to "منسحب"
            ), defaultSeed = "submitted"
        )
    ),
    anchor = "",
    editableByParent = true,
    titleOf = { "طلب قبول — " + it.get("Message").take(40) }
)

/**
 * Scholarship offer titled by its Title field. Unlike most choices here, Field, Level and Country
 * have no defaultSeed, while Coverage starts at "full" and Currency at "SAR". Amount is a Money
 * field, and the currency it is paid in sits in the separate Currency field.
 */
private fun tUnScholarships() = RecordTable(
    "UnScholarships", "المنح", "منحة",
    listOf(
        RecordField("ProviderKind", "نوع الجهة المانحة", FieldKind.Choice, PL.universitiesCatalogProviderKinds, defaultSeed = "company"),
        RecordField("ProviderName", "الجهة المانحة", FieldKind.Text),
        RecordField("universityKey", "جامعة", FieldKind.Link, linkTable = "UnUniversities"),
        RecordField("Title", "العنوان", FieldKind.Text, wide = true),
        RecordField("Field", "المجال", FieldKind.Choice, PL.universitiesCatalogFields),
        RecordField("Level", "المستوى", FieldKind.Choice, PL.universitiesCatalogLevels),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries),
        RecordField("Coverage", "التغطية", FieldKind.Choice, PL.universitiesCatalogCoverages, defaultSeed = "full"),
        RecordField("Amount", "المبلغ", FieldKind.Money, wide = true),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, defaultSeed = "SAR"),
        RecordField("Seats", "المقاعد", FieldKind.Integer, defaultSeed = "1"),
        RecordField("Deadline", "آخر موعد", FieldKind.Date),
        RecordField("Criteria", "الشروط", FieldKind.Multiline),
        RecordField(
            "Status", "الحالة", FieldKind.Choice, listOf(
                "draft" to "مسودة", "open" to "مفتوح", "closed" to "مغلق"
            ), defaultSeed = "draft"
        )
    ),
    anchor = "", editableByParent = true,
    titleOf = { it.get("Title") }
)

/**
 * Application by a student for a scholarship, titled like admissions: a fixed prefix plus up to 40
 * characters of Note, so a blank note gives only the prefix.
 */
private fun tUnScholarshipApplications() = RecordTable(
    "UnScholarshipApplications", "طلبات المنح", "طلب منحة",
    listOf(
        RecordField("scholarshipKey", "منحة", FieldKind.Link, linkTable = "UnScholarships"),
        RecordField("studentKey", "طالب", FieldKind.Link, linkTable = "UnStudents"),
        RecordField("Note", "ملاحظة", FieldKind.Multiline),
        RecordField(
            "Status", "الحالة", FieldKind.Choice, listOf(
                "submitted" to "مقدَّم",
                "shortlisted" to "قائمة مختصرة",
                "awarded" to "مُنحت",
                "rejected" to "مرفوض",
                "withdrawn" to "منسحب"
            ), defaultSeed = "submitted"
        )
    ),
    anchor = "", editableByParent = true,
    titleOf = { "طلب منحة — " + it.get("Note").take(40) }
)

/**
 * Internship offer sharing its Field and Mode option lists with the catalog lists in PL. Paid and
 * Stipend are independent fields, so nothing in the schema makes Stipend depend on Paid.
 * DurationWeeks defaults to "8" and Seats to "1", both as strings.
 */
private fun tUnInternships() = RecordTable(
    "UnInternships", "التدريب التعاوني", "فرصة تدريب",
    listOf(
        RecordField("Company", "الشركة", FieldKind.Text),
        RecordField("Title", "العنوان", FieldKind.Text, wide = true),
        RecordField("Department", "الإدارة", FieldKind.Text),
        RecordField("Field", "المجال", FieldKind.Choice, PL.universitiesCatalogFields, defaultSeed = "business"),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries, defaultSeed = "SA"),
        RecordField("City", "المدينة", FieldKind.Text),
        RecordField("Mode", "الطريقة", FieldKind.Choice, PL.universitiesCatalogModes, defaultSeed = "onsite"),
        RecordField("DurationWeeks", "المدة بالأسابيع", FieldKind.Integer, defaultSeed = "8"),
        RecordField("Paid", "المدفوع", FieldKind.Bool),
        RecordField("Stipend", "المكافأة", FieldKind.Money, wide = true),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, defaultSeed = "SAR"),
        RecordField("Seats", "المقاعد", FieldKind.Integer, defaultSeed = "1"),
        RecordField("StartDate", "تاريخ البدء", FieldKind.Date),
        RecordField("Supervisor", "المشرف", FieldKind.Text),
        RecordField("Requirements", "المتطلبات", FieldKind.Multiline),
        RecordField(
            "Status", "الحالة", FieldKind.Choice, listOf(
                "draft" to "مسودة", "open" to "مفتوح", "closed" to "مغلق"
            ), defaultSeed = "draft"
        )
    ),
    anchor = "", editableByParent = true,
    titleOf = { it.get("Title") }
)

/**
 * Student placement in an internship. Evaluation stores the keys "1" to "5", each shown as that
 * many stars. The title joins a prefix, the raw Hours value and an Arabic word for hours, so Hours
 * "120" gives a title with 120 between them, and an empty Hours leaves nothing between the two
 * words.
 */
private fun tUnPlacements() = RecordTable(
    "UnPlacements", "المتدربون", "متدرب",
    listOf(
        RecordField("internshipKey", "فرصة تدريب", FieldKind.Link, linkTable = "UnInternships"),
        RecordField("studentKey", "طالب", FieldKind.Link, linkTable = "UnStudents"),
        RecordField(
            "Status", "الحالة", FieldKind.Choice, listOf(
                "submitted" to "مقدَّم",
                "accepted" to "مقبول",
                "training" to "يتدرب الآن",
                "completed" to "أتم التدريب",
                "rejected" to "مرفوض",
                "withdrawn" to "منسحب"
            ), defaultSeed = "submitted"
        ),
        RecordField("Hours", "الساعات المنجزة", FieldKind.Integer, wide = true),
        RecordField(
            "Evaluation", "التقييم", FieldKind.Choice, listOf(
                "1" to "★", "2" to "★★", "3" to "★★★", "4" to "★★★★", "5" to "★★★★★"
            ), wide = true
        ),
        RecordField("SupervisorNote", "ملاحظة المشرف", FieldKind.Multiline),
        RecordField("CompletedAt", "تاريخ الإكمال", FieldKind.DateTime)
    ),
    anchor = "", editableByParent = true,
    titleOf = { "تدريب — " + it.get("Hours") + " ساعة" }
)
