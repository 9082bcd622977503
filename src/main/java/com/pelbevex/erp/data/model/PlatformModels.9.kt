/*
 * Builds the record schemas for the franchise and university catalog sections as RecordTable
 * values, each giving a table name, Arabic plural and singular labels, a field list, two further
 * settings and a lambda that turns a record into its display title. Link fields tie the tables
 * together: branches and external payments point to agreements, agreements point to
 * FrApplications, and programs, partnerships and academic licenses point to universities. Choice
 * options are pairs whose first element is the stored value and whose second is the Arabic label,
 * so every `initial` must be one of the first elements. Each builder is private to this file and
 * makes a new table on every call.
 */
package com.pelbevex.erp.data.model

/**
 * Agreement schema that the branch and payment tables link to through their required agreementKey
 * fields, so renaming "FrAgreements" means renaming it in their linksToTable as well. Status
 * starts at "draft". The title lambda adds the first 40 characters of Terms to a fixed Arabic
 * prefix: Terms of 100 characters is cut to 40, while Terms of 12 characters is used whole. An
 * empty Terms leaves only the prefix, although Terms is marked required.
 */
private fun tFrAgreements() = RecordTable(
    "FrAgreements",
    "الاتفاقيات",
    "اتفاقية",
    listOf(
        RecordField(
            name                = "applicationKey",
            labelAr             = "طلب",
            kind                = FieldKind.Link,
            linksToTable        = "FrApplications",
            required            = true
        ),
        RecordField(
            name                = "Terms",
            labelAr             = "الشروط",
            kind                = FieldKind.Multiline,
            required            = true
        ),
        RecordField(
            name                = "SigningProviderReference",
            labelAr             = "مرجع التوقيع الخارجي",
            kind                = FieldKind.Text
        ),
        RecordField(
            name                = "Status",
            labelAr             = "الحالة",
            kind                = FieldKind.Choice,
            options             = listOf("draft" to "مسودة", "external_reference_recorded" to "مرجع توقيع خارجي مسجل"),
            initial             = "draft"
        ),
        RecordField(
            name                = "SignedAt",
            labelAr             = "تاريخ التوقيع",
            kind                = FieldKind.DateTime
        ),
    ),
    "",
    true
) { "اتفاقية — " + it["Terms"].take(40) }

/**
 * Branch schema that belongs to one agreement through its required agreementKey. Status,
 * TrainingStatus and QualityStatus are separate choice fields, each with its own default.
 * TrainingStatus and QualityStatus share the same three stored keys. The title uses City and falls
 * back to Address only when City is blank: City "" and Address "X" give the title "X".
 */
private fun tFrBranches() = RecordTable(
    "FrBranches",
    "الفروع",
    "فرع",
    listOf(
        RecordField("agreementKey", "اتفاقية", FieldKind.Link, linksToTable = "FrAgreements", required = true),
        RecordField("Country",      "الدولة",      FieldKind.Choice, options = PL.countries, required = true),
        RecordField("City",         "المدينة",     FieldKind.Text,  required = true),
        RecordField("Address",      "العنوان",    FieldKind.Multiline),
        RecordField("Status",       "الحالة",     FieldKind.Choice, options = listOf("planned" to "مخطط", "open" to "مفتوح", "closed" to "مغلقة"), initial = "planned"),
        RecordField("TrainingStatus", "حالة التدريب", FieldKind.Choice, options = listOf("pending" to "لم يبدأ", "in_progress" to "جارٍ", "done" to "مكتمل"), initial = "pending"),
        RecordField("QualityStatus",  "حالة الجودة",  FieldKind.Choice, options = listOf("pending" to "لم يبدأ", "in_progress" to "جارٍ", "done" to "مكتمل"), initial = "pending"),
    ),
    "",
    true
) { it["City"].ifBlank { it["Address"] } }

/**
 * Payment schema in which the amount comes from outside the app, identified by ExternalReference.
 * That reference is also the record's title and is required, so titles are empty only when the
 * required rule is not enforced. Amount is a Money field, and its currency is stored separately in
 * Currency, which takes its options from PL.currencies. Status starts as "unverified", and the
 * only other state the field allows is "verified".
 */
private fun tFrExternalPayments() = RecordTable(
    "FrExternalPayments",
    "الدفعات الخارجية",
    "دفعة",
    listOf(
        RecordField("agreementKey", "اتفاقية", FieldKind.Link, linksToTable = "FrAgreements", required = true),
        RecordField("Kind",          "النوع",      FieldKind.Choice, options = listOf("initial_fee" to "رسوم امتياز", "royalty" to "إتاوة دورية", "commission" to "عمولة منصة"), required = true),
        RecordField("Amount",        "المبلغ",    FieldKind.Money, required = true),
        RecordField("Currency",      "العملة",     FieldKind.Choice, options = PL.currencies, required = true),
        RecordField("ExternalReference", "المرجع الخارجي", FieldKind.Text, required = true),
        RecordField("Status",        "الحالة",     FieldKind.Choice, options = listOf("unverified" to "غير مؤكّد", "verified" to "موثق"), initial = "unverified"),
    ),
    "",
    true
) { it["ExternalReference"] }

/**
 * Partner schema, stand-alone because it has no link fields. Name is both a required field and the
 * title. Kind and Country are required choices with no initial value, so they stay empty until the
 * user picks one. Status starts at "pending" and has two further keys, "verified" and "rejected".
 */
private fun tFrPartners() = RecordTable(
    "FrPartners",
    "الشركاء",
    "شريك",
    listOf(
        RecordField("Name",    "الاسم",    FieldKind.Text, required = true),
        RecordField("Kind",    "النوع",     FieldKind.Choice, options = listOf("supplier" to "مورد", "training" to "تدريب", "consulting" to "استشارات", "legal" to "قانوني", "marketing" to "تسويق", "other" to "أخرى"), required = true),
        RecordField("Country", "الدولة",    FieldKind.Choice, options = PL.countries, required = true),
        RecordField("Email",   "البريد الإلكتروني", FieldKind.Email),
        RecordField("Status",  "الحالة",   FieldKind.Choice, options = listOf("pending" to "بانتظار التوثيق", "verified" to "موثق", "rejected" to "مرفوض"), initial = "pending"),
    ),
    "",
    true
) { it["Name"] }

/**
 * University schema that the three university tables below link to by the name "UnUniversities".
 * Of its fields, only Name and StudentCount are required. Kind defaults to "public", Country to
 * "SA" and Verification to "pending". EmailDomain is typed as an Email field even though its label
 * describes a domain. The title is Name.
 */
private fun tUnUniversities() = RecordTable(
    "UnUniversities",
    "الجامعات",
    "جامعة",
    listOf(
        RecordField("Name",                  "الاسم",                    FieldKind.Text,       required = true),
        RecordField("EnglishName",           "الاسم بالإنجليزية",        FieldKind.Text),
        RecordField("Kind",                  "النوع",                    FieldKind.Choice,     options = PL.universitiesCatalogKinds,          initial = "public"),
        RecordField("Country",               "الدولة",                   FieldKind.Choice,     options = PL.countries,                   initial = "SA"),
        RecordField("City",                  "المدينة",                  FieldKind.Text),
        RecordField("Website",               "الموقع الإلكتروني",        FieldKind.Text),
        RecordField("EmailDomain",           "نطاق البريد الرسمي",       FieldKind.Email),
        RecordField("AccreditationBody",     "جهة الاعتماد",             FieldKind.Text),
        RecordField("AccreditationReference","مرجع الاعتماد",            FieldKind.Text),
        RecordField("ContactEmail",          "بريد التواصل",             FieldKind.Email),
        RecordField("Faculties",             "الكليات",                  FieldKind.Multiline),
        RecordField("StudentCount",          "عدد الطلاب",               FieldKind.Integer,    required = true),
        RecordField("Verification",          "التحقق",                   FieldKind.Choice,     options = listOf("pending" to "بانتظار التوثيق", "verified" to "موثقة", "rejected" to "مرفوض"), initial = "pending"),
    ),
    "",
    true
) { it["Name"] }

/**
 * Program schema whose link to a university is optional, unlike the required agreement links in
 * the franchise tables. Integer defaults such as "48" for DurationMonths and "30" for Seats are
 * written as strings, as every `initial` is. Tuition is required Money, and Currency defaults to
 * "SAR". Status runs from draft to open to closed, starting at draft, and Title is the record
 * title.
 */
private fun tUnPrograms() = RecordTable(
    "UnPrograms",
    "البرامج الأكاديمية",
    "برنامج",
    listOf(
        RecordField("universityKey",    "جامعة",                   FieldKind.Link,     linksToTable = "UnUniversities"),
        RecordField("Title",            "العنوان",                 FieldKind.Text,     required = true),
        RecordField("Field",            "المجال",                  FieldKind.Choice,   options = PL.universitiesCatalogFields,   initial = "business"),
        RecordField("Level",            "المستوى",                 FieldKind.Choice,   options = PL.universitiesCatalogLevels,   initial = "bachelor"),
        RecordField("Language",         "اللغة",                   FieldKind.Text,     initial = "العربية"),
        RecordField("Mode",             "الطريقة",                 FieldKind.Choice,   options = PL.universitiesCatalogModes,    initial = "onsite"),
        RecordField("DurationMonths",   "المدة بالأشهر",           FieldKind.Integer,  initial = "48"),
        RecordField("Tuition",          "الرسوم الدراسية",        FieldKind.Money,    required = true),
        RecordField("Currency",         "العملة",                  FieldKind.Choice,   options = PL.currencies,                    initial = "SAR"),
        RecordField("Seats",            "المقاعد",                 FieldKind.Integer,  initial = "30"),
        RecordField("IntakeDate",       "موعد القبول",             FieldKind.Date),
        RecordField("Requirements",     "المتطلبات",               FieldKind.Multiline),
        RecordField("Status",           "الحالة",                  FieldKind.Choice,   options = listOf("draft" to "مسودة", "open" to "مفتوح", "closed" to "مغلق"), initial = "draft"),
    ),
    "",
    true
) { it["Title"] }

/**
 * Partnership schema with an optional university link and a required free-text Partner, which also
 * serves as the title. Scope has no initial value, and StartDate and EndDate are independent Date
 * fields with no ordering enforced here. Status starts at "draft", with "active" and "ended" as
 * the other stored keys.
 */
private fun tUnPartnerships() = RecordTable(
    "UnPartnerships",
    "الشراكات",
    "شراكة",
    listOf(
        RecordField("universityKey", "جامعة",       FieldKind.Link,     linksToTable  = "UnUniversities"),
        RecordField("Partner",       "الشريك",     FieldKind.Text,     required      = true),
        RecordField("Scope",         "النطاق",     FieldKind.Choice,   options       = PL.universitiesCatalogPartnershipScopes),
        RecordField("StartDate",     "تاريخ البدء", FieldKind.Date),
        RecordField("EndDate",       "تاريخ الانتهاء", FieldKind.Date),
        RecordField("Notes",         "ملاحظات",   FieldKind.Multiline),
        RecordField("Status",        "الحالة",    FieldKind.Choice,  options       = listOf("draft" to "مسودة", "active" to "سارية", "ended" to "منتهية"), initial = "draft"),
    ),
    "",
    true
) { it["Partner"] }

/**
 * Academic license schema keyed by Course, which is required and is also the title. The university
 * link is optional, and Seats defaults to "30". Status starts at "requested" and lists "approved",
 * "active", "ended" and "rejected" as the other stored keys. This schema does not restrict which
 * of those values can follow which.
 */
private fun tUnAcademicLicenses() = RecordTable(
    "UnAcademicLicenses",
    "الترخيص الأكاديمي",
    "ترخيص",
    listOf(
        RecordField("universityKey",     "جامعة",               FieldKind.Link,     linksToTable = "UnUniversities"),
        RecordField("Course",            "المقرر",              FieldKind.Text,     required     = true),
        RecordField("Instructor",        "المحاضر",             FieldKind.Text),
        RecordField("InstructorEmail",   "بريد المحاضر",        FieldKind.Email),
        RecordField("Seats",             "المقاعد",            FieldKind.Integer,  initial     = "30"),
        RecordField("Term",              "الفصل الدراسي",              FieldKind.Text),
        RecordField("StartDate",         "تاريخ البدء",             FieldKind.Date),
        RecordField("EndDate",           "تاريخ الانتهاء",               FieldKind.Date),
        RecordField("Notes",             "ملاحظات",                FieldKind.Multiline),
        RecordField("Status",            "الحالة",                  FieldKind.Choice,   options     = listOf("requested" to "مطلوبة", "approved" to "معتمدة", "active" to "سارية", "ended" to "منتهية", "rejected" to "مرفوض"), initial = "requested"),
    ),
    "",
    true
) { it["Course"] }
