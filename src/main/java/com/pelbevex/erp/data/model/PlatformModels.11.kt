/*
 * Each private function builds one RecordTable that describes a record type: its key, Arabic
 * plural and singular labels, an ordered list of fields, and a titleOf lambda that turns a record
 * into a display title through get. Every field carries its kind, an Arabic label, and optionally
 * choices, a string default and a required flag. Tables refer to each other only by table name
 * through linkTarget on Link fields. Organizations are linked from jobs, engagements and training;
 * applications join a job to a profile; contracts hang off an application. Choice values come
 * either from shared PL lists or from inline pairs that map a stored value to its Arabic label.
 */
package com.pelbevex.erp.data.model

// Record tables for university projects and the workforce module: job listings, applications,
// profiles, organizations, engagements, training programmes and contracts.

private fun tUnProjects() = RecordTable(
    "UnProjects", "مشروعات التخرج والبحث", "مشروع",
    listOf(
        RecordField("Kind", "النوع", FieldKind.Choice, PL.universitiesCatalogProjectKinds, default = "graduation"),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Sponsor", "الجهة الراعية", FieldKind.Text),
        RecordField("universityKey", "جامعة", FieldKind.Link, linkTarget = "UnUniversities"),
        RecordField("Field", "المجال", FieldKind.Choice, PL.universitiesCatalogFields, default = "business"),
        RecordField("Description", "الوصف", FieldKind.Multiline),
        RecordField("TeamSize", "حجم الفريق", FieldKind.Integer, default = "3"),
        RecordField("AcademicSupervisor", "المشرف الأكاديمي", FieldKind.Text),
        RecordField("Deliverable", "المُسلَّم", FieldKind.Multiline),
        RecordField(
            "Status", "الحالة", FieldKind.Choice,
            options = listOf("proposed" to "مقترح", "open" to "مفتوح", "in_progress" to "قيد التنفيذ", "delivered" to "سُلِّم", "completed" to "أتم التدريب", "cancelled" to "ملغى"),
            default = "proposed",
        ),
    ),
    "", true,
    titleOf = { it.get("Title") },
)

/**
 * A job must link to an organization and to nothing else, so every listing traces back to one
 * WfOrganizations record. Defaults are strings even for numeric fields: a new job starts with
 * Openings "1", both salary bounds "0", Currency "SAR" and Status "draft". The draft, local_listed
 * and closed status set is repeated inline in engagements and training, so changing it here leaves
 * those two tables unchanged.
 */
private fun tWfJobs() = RecordTable(
    "WfJobs", "الوظائف", "وظيفة",
    listOf(
        RecordField("organizationKey", "جهة", FieldKind.Link, linkTarget = "WfOrganizations", required = true),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries, required = true),
        RecordField("City", "المدينة", FieldKind.Text),
        RecordField("Sector", "القطاع", FieldKind.Choice, PL.workforceCatalogSectors, required = true),
        RecordField("Profession", "المهنة", FieldKind.Text, required = true),
        RecordField("WorkType", "نوع العمل", FieldKind.Choice, PL.workforceCatalogWorkTypes, required = true),
        RecordField("WorkMode", "نمط العمل", FieldKind.Choice, PL.workforceCatalogWorkModes, required = true),
        RecordField("Openings", "الشواغر", FieldKind.Integer, default = "1"),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, default = "SAR"),
        RecordField("SalaryMin", "أدنى راتب", FieldKind.Money, default = "0"),
        RecordField("SalaryMax", "أعلى راتب", FieldKind.Money, default = "0"),
        RecordField("Description", "الوصف", FieldKind.Multiline),
        RecordField(
            "Status", "الحالة", FieldKind.Choice,
            options = listOf("draft" to "مسودة", "local_listed" to "مدرج محليًا", "closed" to "مغلق"),
            default = "draft",
        ),
    ),
    "", true,
    titleOf = { it.get("Title") },
)

/**
 * Both links are required, so an application always pairs exactly one WfJobs record with one
 * WfProfiles record. take(40) keeps at most 40 characters of the message. A 100-character message
 * shows its first 40, a 12-character message shows whole, and an empty message leaves only the
 * prefix and dash.
 */
private fun tWfApplications() = RecordTable(
    "WfApplications", "طلبات التوظيف", "طلب توظيف",
    listOf(
        RecordField("jobKey", "وظيفة", FieldKind.Link, linkTarget = "WfJobs", required = true),
        RecordField("profileKey", "ملف كفاءة", FieldKind.Link, linkTarget = "WfProfiles", required = true),
        RecordField("Message", "الرسالة", FieldKind.Multiline),
        RecordField(
            "Status", "الحالة", FieldKind.Choice,
            options = listOf("submitted" to "تم التقديم", "reviewing" to "قيد الفحص", "shortlisted" to "القائمة المختصرة", "rejected" to "مرفوض", "offered" to "عرض مسجل"),
            default = "submitted",
        ),
    ),
    "", true,
    // Applications have no name of their own; show the start of the message.
    titleOf = { "طلب توظيف — " + it.get("Message").take(40) },
)

/**
 * Both consent flags are Bool fields whose default is the string "0". Together with the default
 * Status "private", a new profile therefore starts with neither consent set and is not listed.
 * ContactEmail uses the Email kind rather than Text, so its input kind differs from the free-text
 * City and Profession fields.
 */
private fun tWfProfiles() = RecordTable(
    "WfProfiles", "الكفاءات", "ملف كفاءة",
    listOf(
        RecordField("DisplayName", "الاسم الظاهر", FieldKind.Text, required = true),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries, required = true),
        RecordField("City", "المدينة", FieldKind.Text),
        RecordField("Profession", "المهنة", FieldKind.Text, required = true),
        RecordField("Sector", "القطاع", FieldKind.Choice, PL.workforceCatalogSectors, required = true),
        RecordField("Skills", "المهارات", FieldKind.Multiline),
        RecordField("ContactEmail", "بريد التواصل", FieldKind.Email),
        RecordField("ExperienceYears", "سنوات الخبرة", FieldKind.Integer, default = "0"),
        RecordField("PublicConsent", "موافقة على الإدراج", FieldKind.Bool, default = "0"),
        RecordField("ApplicationConsent", "موافقة على التقديم", FieldKind.Bool, default = "0"),
        RecordField(
            "Status", "الحالة", FieldKind.Choice,
            options = listOf("private" to "خاص", "local_listed" to "مدرج محليًا", "withdrawn" to "مسحوب"),
            default = "private",
        ),
    ),
    "", true,
    titleOf = { it.get("DisplayName") },
)

/**
 * Kind is required but has no default, so a new organization cannot be saved until one of
 * employer, agency or training is chosen. VerificationStatus defaults to "pending". The stored
 * value keys, not the Arabic labels, are what records hold, so renaming a key affects existing
 * data.
 */
private fun tWfOrganizations() = RecordTable(
    "WfOrganizations", "الجهات", "جهة",
    listOf(
        RecordField("Name", "الاسم", FieldKind.Text, required = true),
        RecordField(
            "Kind", "النوع", FieldKind.Choice, required = true,
            options = listOf("employer" to "صاحب عمل", "agency" to "وكالة توظيف أو استقدام", "training" to "مقدم تدريب"),
        ),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries, required = true),
        RecordField("Sector", "القطاع", FieldKind.Choice, PL.workforceCatalogSectors, required = true),
        RecordField("Email", "البريد الإلكتروني", FieldKind.Email),
        RecordField("LicenseReference", "مرجع الترخيص", FieldKind.Text),
        RecordField(
            "VerificationStatus", "حالة التحقق", FieldKind.Choice,
            options = listOf("pending" to "بانتظار المراجعة", "reviewed" to "مراجعة داخلية", "rejected" to "مرفوض"),
            default = "pending",
        ),
    ),
    "", true,
    titleOf = { it.get("Name") },
)

/**
 * WorkType here uses its own inline list of seven values instead of PL.workforceCatalogWorkTypes,
 * which jobs use, so the two tables accept different work-type values. Headcount is required with
 * no default, unlike the Openings field on jobs, which defaults to "1".
 */
private fun tWfEngagements() = RecordTable(
    "WfEngagements", "الأعمال المؤقتة", "عمل مؤقت",
    listOf(
        RecordField("organizationKey", "جهة", FieldKind.Link, linkTarget = "WfOrganizations", required = true),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries, required = true),
        RecordField("Sector", "القطاع", FieldKind.Choice, PL.workforceCatalogSectors, required = true),
        RecordField(
            "WorkType", "نوع العمل", FieldKind.Choice, required = true,
            options = listOf("team" to "فريق كامل", "temporary" to "عمل مؤقت", "seasonal" to "عمل موسمي", "daily" to "عمل يومي", "freelance" to "عمل حر", "project" to "مشروع", "contract" to "عقد مهني"),
        ),
        RecordField("Headcount", "العدد المطلوب", FieldKind.Integer, required = true),
        RecordField("Skills", "المهارات", FieldKind.Multiline),
        RecordField("Duration", "المدة", FieldKind.Text),
        RecordField(
            "Status", "الحالة", FieldKind.Choice,
            options = listOf("draft" to "مسودة", "local_listed" to "مدرج محليًا", "closed" to "مغلق"),
            default = "draft",
        ),
    ),
    "", true,
    titleOf = { it.get("Title") },
)

/**
 * The provider link names only the WfOrganizations table. This field definition therefore does not
 * itself narrow the choice to organizations whose Kind is training. Modality draws its options
 * from PL.universitiesCatalogModes, so it shares its choices with the universities catalog.
 */
private fun tWfTraining() = RecordTable(
    "WfTraining", "التدريب", "برنامج تدريب",
    listOf(
        RecordField("providerKey", "مقدم الخدمة", FieldKind.Link, linkTarget = "WfOrganizations", required = true),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries, required = true),
        RecordField("Sector", "القطاع", FieldKind.Choice, PL.workforceCatalogSectors, required = true),
        RecordField("Modality", "طريقة التدريب", FieldKind.Choice, PL.universitiesCatalogModes, required = true),
        RecordField("Description", "الوصف", FieldKind.Multiline),
        RecordField(
            "Status", "الحالة", FieldKind.Choice,
            options = listOf("draft" to "مسودة", "local_listed" to "مدرج محليًا", "closed" to "مغلق"),
            default = "draft",
        ),
    ),
    "", true,
    titleOf = { it.get("Title") },
)

/**
 * A contract must link to a WfApplications record, so the chain runs contract to application to
 * job to organization. Terms is required, which keeps the title from being only the prefix in
 * normal use. Status is a Text field defaulting to "draft" rather than a Choice. With 200
 * characters of terms the title shows the first 40; with 25 characters it shows all of them.
 */
private fun tWfContracts() = RecordTable(
    "WfContracts", "العقود", "عقد",
    listOf(
        RecordField("applicationKey", "طلب توظيف", FieldKind.Link, linkTarget = "WfApplications", required = true),
        RecordField("Terms", "الشروط", FieldKind.Multiline, required = true),
        RecordField("Status", "الحالة", FieldKind.Text, default = "draft"),
    ),
    "", true,
    // Contracts are titled by the start of their terms.
    titleOf = { "عقد — " + it.get("Terms").take(40) },
)
