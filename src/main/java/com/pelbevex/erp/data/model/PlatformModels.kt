/*
 * Declares the platform's record tables as data: each private builder returns a RecordTable made
 * of a table name, Arabic plural and singular titles, an ordered list of RecordField definitions,
 * two further positional settings and a labelOf function that turns a row into display text.
 * platformTables calls every builder once and indexes the results by name. Tables refer to each
 * other through Link fields whose target is a table-name string, such as "GadProviders", the same
 * string that keys the map. Defaults are written as strings for every field kind, including "0"
 * and "1" for Bool fields and numeric text for Integer and Money fields.
 */
package com.pelbevex.erp.data.model

/**
 * Being a const val, this field name is inlined as a compile-time string wherever it is used, so
 * every use refers to the same spelling.
 */
const val IdeaSecretField = "IdeaSecret"

// Every platform table, keyed by its table name.
val platformTables: Map<String, RecordTable> by lazy {
    // The by lazy delegate runs this list only on first access, using Kotlin's default
    // synchronized mode, so every builder is called once and all readers share the resulting map.
    // associateBy keeps the last table when two share a name, so each name must stay unique or an
    // earlier table is silently dropped. A new builder is visible to map lookups only after it is
    // added to this list. The list's order has no effect on lookups.
    listOf(
        tGadProviders(), tGadServices(),
        tGadCredentials(), tGadBookings(), tGadClients(), tGadProjects(), tGadProposals(), tGadContracts(), tGadMilestones(), tGadProducts(), tGadReviews(), tGadDisputes(), tGadCertificates(), tGadLedger(), tGadPlans(), tGadSubscriptions(), tGadMessages(),
        tGtlCompanies(), tGtlDocuments(), tGtlProducts(), tGtlRfqs(), tGtlQuotes(), tGtlOrders(), tGtlMilestones(), tGtlShipments(), tGtlShipmentEvents(), tGtlReviews(), tGtlDisputes(), tGtlLedger(), tGtlMessages(), tGtlMarketConfig(),
        tFsbStudies(), tFsbStudyLines(), tFsbStudyRisks(), tFsbExperts(), tFsbCredentials(), tFsbRequests(), tFsbProposals(), tFsbEngagements(), tFsbMilestones(), tFsbMeetings(), tFsbStudyReviews(), tFsbRatings(), tFsbDisputes(), tFsbOpportunities(), tFsbInterests(), tFsbMembers(), tFsbLedger(),
        tFrBrands(), tFrDocuments(), tFrOpportunities(), tFrInvestors(), tFrApplications(), tFrAgreements(), tFrBranches(), tFrExternalPayments(), tFrPartners(),
        tUnUniversities(), tUnPrograms(), tUnPartnerships(), tUnAcademicLicenses(), tUnStudents(), tUnAdmissions(), tUnScholarships(), tUnScholarshipApplications(), tUnInternships(), tUnPlacements(), tUnProjects(),
        tWfJobs(), tWfApplications(), tWfProfiles(), tWfOrganizations(), tWfEngagements(), tWfTraining(), tWfContracts(),
        tIdeas(), tIdeasMilestones(), tIdeasEvidence(), tIdeasInterests(), tIdeasAccess(), tGcListings(), tGcMedia(), tGcContacts(), tGcLocationSuggestions(),
    ).associateBy { it.name }
}

/**
 * Advisory provider table. Kind and Name are required, while Code is optional, which is why
 * labelOf falls back to it. For example, Name "" with Code "P1" is labelled "P1", and a
 * whitespace-only Name also counts as blank under ifBlank. Status starts as "pending" and can move
 * among pending, verified, rejected and suspended. teamOfKey links back into GadProviders itself,
 * so one provider row can point to another row in the same table. YearsExperience and HourlyRate
 * default to "0", and Currency defaults to "SAR".
 */
private fun tGadProviders(): RecordTable = RecordTable(
    "GadProviders", "مقدمو الخدمة", "مقدم خدمة",
    listOf(
        RecordField("Code", "الرمز", kind = FieldKind.Text),
        RecordField("Kind", "النوع", kind = FieldKind.Choice, options = PL.advisoryModelsProviderKinds, required = true),
        RecordField("Name", "الاسم", kind = FieldKind.Text, required = true),
        RecordField("NameEn", "الاسم بالإنجليزية", kind = FieldKind.Text),
        RecordField("Headline", "العنوان التعريفي", kind = FieldKind.Text),
        RecordField("Bio", "نبذة", kind = FieldKind.Multiline),
        RecordField("Country", "الدولة", kind = FieldKind.Choice, options = PL.countries),
        RecordField("City", "المدينة", kind = FieldKind.Text),
        RecordField("Languages", "اللغات", kind = FieldKind.Text),
        RecordField("Specialties", "التخصصات", kind = FieldKind.Text),
        RecordField("Modes", "طرق التقديم", kind = FieldKind.Text),
        RecordField("YearsExperience", "سنوات الخبرة", kind = FieldKind.Integer, default = "0"),
        RecordField("HourlyRate", "سعر الساعة", kind = FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", kind = FieldKind.Choice, options = PL.currencies, default = "SAR"),
        RecordField("Email", "البريد الإلكتروني", kind = FieldKind.Email),
        RecordField("Phone", "الهاتف", kind = FieldKind.Phone),
        RecordField("Website", "الموقع الإلكتروني", kind = FieldKind.Text),
        RecordField("LicenseNo", "رقم الترخيص", kind = FieldKind.Text),
        RecordField("LicenseAuthority", "جهة الترخيص", kind = FieldKind.Text),
        RecordField("LicenseExpiry", "انتهاء الترخيص", kind = FieldKind.Date),
        RecordField("Status", "الحالة", kind = FieldKind.Choice, default = "pending", options = listOf(
            "pending" to "قيد المراجعة",
            "verified" to "موثّق",
            "rejected" to "مرفوض",
            "suspended" to "موقوف",
        )),
        RecordField("StatusNote", "ملاحظة الحالة", kind = FieldKind.Multiline),
        RecordField("VerifiedAt", "تاريخ التوثيق", kind = FieldKind.DateTime),
        RecordField("CommissionRate", "نسبة العمولة %", kind = FieldKind.Money),
        RecordField("FeaturedUntil", "مُبرز حتى", kind = FieldKind.Date),
        RecordField("teamOfKey", "ضمن فريق", kind = FieldKind.Link, linkTable = "GadProviders"),
    ),
    "ADV-P",
    true,
    titleOf = { it["Name"].ifBlank { it["Code"] } },
)

/**
 * Each service must link to one provider through the required providerKey. Its label is the Title
 * alone, with no fallback. A new row defaults to a 60-minute "video" session priced "0" in "SAR",
 * marked active ("1"), not group ("0"), with one seat. Seats and IsGroup are independent fields
 * here, so nothing in the table definition ties a seat count above one to the group flag.
 */
private fun tGadServices(): RecordTable = RecordTable(
    "GadServices", "الخدمات", "خدمة",
    listOf(
        RecordField("providerKey", "مقدم الخدمة", kind = FieldKind.Link, required = true, linkTable = "GadProviders"),
        RecordField("Specialty", "التخصص", kind = FieldKind.Choice, options = PL.advisoryModelsSpecialties, required = true),
        RecordField("Title", "العنوان", kind = FieldKind.Text, required = true),
        RecordField("Description", "الوصف", kind = FieldKind.Multiline),
        RecordField("Mode", "الطريقة", kind = FieldKind.Choice, options = PL.advisoryModelsModes, default = "video"),
        RecordField("DurationMinutes", "المدة بالدقائق", kind = FieldKind.Integer, default = "60"),
        RecordField("Price", "السعر", kind = FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", kind = FieldKind.Choice, options = PL.currencies, default = "SAR"),
        RecordField("IsGroup", "جماعية", kind = FieldKind.Bool, default = "0"),
        RecordField("Seats", "المقاعد", kind = FieldKind.Integer, default = "1"),
        RecordField("IsActive", "نشطة", kind = FieldKind.Bool, default = "1"),
    ),
    "",
    false,
    titleOf = { it["Title"] },
)

/**
 * Documents a provider submits, each tied to a provider through the required providerKey. Kind
 * takes its options from the feasibility credential-kind list. Status starts at "pending" and can
 * become "accepted" or "rejected", and Note holds free text alongside that decision. IssuedOn and
 * ExpiresOn are plain Date fields with no defaults. The label is the required Title.
 */
private fun tGadCredentials(): RecordTable = RecordTable(
    "GadCredentials", "الوثائق والشهادات", "وثيقة",
    listOf(
        RecordField("providerKey", "مقدم الخدمة", kind = FieldKind.Link, required = true, linkTable = "GadProviders"),
        RecordField("Kind", "النوع", kind = FieldKind.Choice, options = PL.feasibilityModelsCredentialKinds, required = true),
        RecordField("Title", "العنوان", kind = FieldKind.Text, required = true),
        RecordField("Issuer", "الجهة المصدرة", kind = FieldKind.Text),
        RecordField("Number", "الرقم", kind = FieldKind.Text),
        RecordField("IssuedOn", "تاريخ الإصدار", kind = FieldKind.Date),
        RecordField("ExpiresOn", "تاريخ الانتهاء", kind = FieldKind.Date),
        RecordField("Status", "الحالة", kind = FieldKind.Choice, default = "pending", options = listOf(
            "pending" to "قيد المراجعة",
            "accepted" to "مقبول",
            "rejected" to "مرفوض",
        )),
        RecordField("Note", "ملاحظة", kind = FieldKind.Multiline),
    ),
    "",
    true,
    titleOf = { it["Title"] },
)

/**
 * A booking must link to a client in GadClients and a provider in GadProviders, and it may link to
 * a service. translatorKey also points into GadProviders, so the translator is chosen from the
 * same provider rows. Status, which starts at "requested", and PaymentStatus, which starts at
 * "unpaid", are separate fields, so a row can be "completed" while its payment is still "held".
 * Paid and Refunded are stored amounts. CommissionRate and VatRate are Money fields whose labels
 * mark them as percentages, defaulting to 30 and 0. The label is Number, which is not required, so
 * a row without one gets a blank label.
 */
private fun tGadBookings(): RecordTable = RecordTable(
    "GadBookings", "الحجوزات", "حجز",
    listOf(
        RecordField("Number", "الرقم", kind = FieldKind.Text),
        RecordField("clientKey", "العميل", kind = FieldKind.Link, required = true, linkTable = "GadClients"),
        RecordField("providerKey", "مقدم الخدمة", kind = FieldKind.Link, required = true, linkTable = "GadProviders"),
        RecordField("serviceKey", "خدمة", kind = FieldKind.Link, linkTable = "GadServices"),
        RecordField("Specialty", "التخصص", kind = FieldKind.Choice, options = PL.advisoryModelsSpecialties),
        RecordField("Mode", "الطريقة", kind = FieldKind.Choice, options = PL.advisoryModelsModes, default = "video"),
        RecordField("StartAt", "يبدأ في", kind = FieldKind.DateTime, required = true),
        RecordField("EndAt", "ينتهي في", kind = FieldKind.DateTime, required = true),
        RecordField("DurationMinutes", "المدة بالدقائق", kind = FieldKind.Integer, default = "60"),
        RecordField("Language", "اللغة", kind = FieldKind.Choice, options = PL.advisoryModelsLanguages, default = "ar"),
        RecordField("Topic", "الموضوع", kind = FieldKind.Multiline),
        RecordField("Details", "التفاصيل", kind = FieldKind.Multiline),
        RecordField("IsGroup", "جماعية", kind = FieldKind.Bool, default = "0"),
        RecordField("Participants", "المشاركون", kind = FieldKind.Integer, default = "1"),
        RecordField("Location", "المكان", kind = FieldKind.Text),
        RecordField("Price", "السعر", kind = FieldKind.Money, default = "0"),
        RecordField("Discount", "الخصم", kind = FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", kind = FieldKind.Choice, options = PL.currencies, default = "SAR"),
        RecordField("CommissionRate", "نسبة العمولة %", kind = FieldKind.Money, default = "30"),
        RecordField("VatRate", "ضريبة القيمة المضافة %", kind = FieldKind.Money, default = "0"),
        RecordField("translatorKey", "المترجم", kind = FieldKind.Link, linkTable = "GadProviders"),
        RecordField("TranslationLanguage", "لغة الترجمة", kind = FieldKind.Choice, options = PL.advisoryModelsLanguages),
        RecordField("TranslationFee", "رسوم الترجمة", kind = FieldKind.Money, default = "0"),
        RecordField("Status", "الحالة", kind = FieldKind.Choice, default = "requested", options = listOf(
            "requested" to "بانتظار التأكيد",
            "confirmed" to "مؤكد",
            "completed" to "مكتمل",
            "cancelled" to "ملغى",
            "noshow" to "لم يحضر العميل",
        )),
        RecordField("PaymentStatus", "حالة الدفع", kind = FieldKind.Choice, default = "unpaid", options = listOf(
            "unpaid" to "غير مدفوع",
            "held" to "محجوز لدى المنصة",
            "released" to "مُفرج عنه",
            "refunded" to "مسترد",
            "partial-refund" to "مسترد جزئيًا",
        )),
        RecordField("Paid", "المدفوع", kind = FieldKind.Money, default = "0"),
        RecordField("Refunded", "المسترد", kind = FieldKind.Money, default = "0"),
        RecordField("ReleasedAt", "تاريخ الإفراج", kind = FieldKind.DateTime),
        RecordField("CompletedAt", "تاريخ الإكمال", kind = FieldKind.DateTime),
        RecordField("CancelReason", "سبب الإلغاء", kind = FieldKind.Multiline),
    ),
    "",
    true,
    titleOf = { it["Number"] },
)

// ======================================================================
//  Models — advisory marketplace (GAD tables)
// ======================================================================

// Clients.
private fun tGadClients() = RecordTable(
    name = "GadClients",
    title = "العملاء", singular = "عميل",
    codePrefix = "ADV-C",
    stampsCreatedAt = true,
    titleOf = { it.get("Name").ifBlank { it.get("Code") } },
    fields = listOf(
        RecordField("Code", "الرمز", FieldKind.Text),
        RecordField("Kind", "النوع", FieldKind.Choice, PL.advisoryModelsClientKinds, required = true),
        RecordField("Name", "الاسم", FieldKind.Text, required = true),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries),
        RecordField("City", "المدينة", FieldKind.Text),
        RecordField("Email", "البريد الإلكتروني", FieldKind.Email),
        RecordField("Phone", "الهاتف", FieldKind.Phone),
        RecordField("TaxNumber", "الرقم الضريبي", FieldKind.Text),
        RecordField("Language", "اللغة", FieldKind.Choice, PL.advisoryModelsLanguages, default = "ar"),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, default = "SAR"),
        RecordField("Notes", "ملاحظات", FieldKind.Multiline),
    ),
)

// Projects.
private fun tGadProjects() = RecordTable(
    name = "GadProjects",
    title = "المشروعات", singular = "مشروع",
    codePrefix = "",
    stampsCreatedAt = true,
    titleOf = { it.get("Title").ifBlank { it.get("Number") } },
    fields = listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("clientKey", "العميل", FieldKind.Link, linkTable = "GadClients", required = true),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Specialty", "التخصص", FieldKind.Choice, PL.advisoryModelsSpecialties),
        RecordField("Description", "الوصف", FieldKind.Multiline),
        RecordField("Deliverables", "المخرجات", FieldKind.Multiline),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries),
        RecordField("Language", "اللغة", FieldKind.Choice, PL.advisoryModelsLanguages, default = "ar"),
        RecordField("BudgetFrom", "الميزانية من", FieldKind.Money, default = "0"),
        RecordField("BudgetTo", "الميزانية إلى", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, default = "SAR"),
        RecordField("Deadline", "آخر موعد", FieldKind.Date),
        RecordField("Kind", "النوع", FieldKind.Choice, PL.advisoryModelsKinds, default = "project"),
        RecordField("TeamAllowed", "يقبل فرق العمل", FieldKind.Bool, default = "1"),
        RecordField("Status", "الحالة", FieldKind.Choice, listOf(
            "open" to "مفتوح للعروض", "evaluating" to "قيد التقييم",
            "awarded" to "تمت الترسية", "closed" to "مغلق", "cancelled" to "ملغى",
        ), default = "open"),
        RecordField("awardedProposalKey", "العرض المُرسى", FieldKind.Link, linkTable = "GadProposals"),
        RecordField("ContractNo", "رقم العقد", FieldKind.Text),
    ),
)

// Proposals.
private fun tGadProposals() = RecordTable(
    name = "GadProposals",
    title = "العروض", singular = "عرض",
    codePrefix = "",
    stampsCreatedAt = true,
    titleOf = { "عرض ${it.get("Price")} ${it.get("Currency")}" },
    fields = listOf(
        RecordField("projectKey", "مشروع", FieldKind.Link, linkTable = "GadProjects", required = true),
        RecordField("providerKey", "مقدم الخدمة", FieldKind.Link, linkTable = "GadProviders", required = true),
        RecordField("Price", "السعر", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, default = "SAR"),
        RecordField("DurationDays", "المدة بالأيام", FieldKind.Integer, default = "30"),
        RecordField("Approach", "المنهجية", FieldKind.Multiline),
        RecordField("Team", "فريق العمل", FieldKind.Multiline),
        RecordField("Status", "الحالة", FieldKind.Choice, listOf(
            "submitted" to "مقدم", "shortlisted" to "في القائمة المختصرة",
            "accepted" to "مقبول", "rejected" to "مرفوض", "withdrawn" to "مسحوب",
        ), default = "submitted"),
    ),
)

// Contracts.
private fun tGadContracts() = RecordTable(
    name = "GadContracts",
    title = "العقود", singular = "عقد",
    codePrefix = "",
    stampsCreatedAt = true,
    titleOf = { it.get("Title").ifBlank { it.get("Number") } },
    fields = listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("SourceType", "نوع المصدر", FieldKind.Text),
        RecordField("SourceNo", "رقم المصدر", FieldKind.Text),
        RecordField("clientKey", "العميل", FieldKind.Link, linkTable = "GadClients", required = true),
        RecordField("providerKey", "مقدم الخدمة", FieldKind.Link, linkTable = "GadProviders", required = true),
        RecordField("Team", "فريق العمل", FieldKind.Multiline),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Scope", "النطاق", FieldKind.Multiline),
        RecordField("Terms", "الشروط", FieldKind.Multiline),
        RecordField("Value", "القيمة", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, default = "SAR"),
        RecordField("CommissionRate", "نسبة العمولة %", FieldKind.Money, default = "30"),
        RecordField("VatRate", "ضريبة القيمة المضافة %", FieldKind.Money, default = "0"),
        RecordField("StartDate", "تاريخ البدء", FieldKind.Date),
        RecordField("EndDate", "تاريخ الانتهاء", FieldKind.Date),
        RecordField("Status", "الحالة", FieldKind.Choice, listOf(
            "draft" to "مسودة", "sent" to "بانتظار التوقيع", "active" to "سارٍ",
            "completed" to "مكتمل", "terminated" to "منتهٍ بالفسخ", "cancelled" to "ملغى",
        ), default = "draft"),
        RecordField("ClientSignedAt", "توقيع العميل", FieldKind.DateTime),
        RecordField("ProviderSignedAt", "توقيع مقدم الخدمة", FieldKind.DateTime),
        RecordField("CompletedAt", "تاريخ الإكمال", FieldKind.DateTime),
        RecordField("TerminationReason", "سبب الفسخ", FieldKind.Multiline),
    ),
)

// Milestones.
private fun tGadMilestones() = RecordTable(
    name = "GadMilestones",
    title = "مراحل الدفع", singular = "مرحلة",
    codePrefix = "",
    stampsCreatedAt = false,
    titleOf = { it.get("Title") },
    fields = listOf(
        RecordField("contractKey", "عقد", FieldKind.Link, linkTable = "GadContracts", required = true),
        RecordField("Seq", "الترتيب", FieldKind.Integer, default = "1"),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Amount", "المبلغ", FieldKind.Money, default = "0"),
        RecordField("DueDate", "تاريخ الاستحقاق", FieldKind.Date),
        RecordField("Status", "الحالة", FieldKind.Choice, listOf(
            "pending" to "قيد المراجعة", "funded" to "ممول ومحجوز",
            "delivered" to "سُلّم بانتظار القبول", "released" to "مُفرج عنه",
            "refunded" to "مسترد", "disputed" to "متنازع عليه",
        ), default = "pending"),
        RecordField("Deliverable", "\u0627\u0644\u0645\u064f\u0633\u0644\u064e\u0651\u0645", FieldKind.Multiline),
        RecordField("Refunded", "المسترد", FieldKind.Money, default = "0"),
        RecordField("FundedAt", "تاريخ التمويل", FieldKind.DateTime),
        RecordField("DeliveredAt", "تاريخ التسليم", FieldKind.DateTime),
        RecordField("ReleasedAt", "تاريخ الإفراج", FieldKind.DateTime),
    ),
)

// Digital products.
private fun tGadProducts() = RecordTable(
    name = "GadProducts",
    title = "المنتجات الرقمية", singular = "منتج",
    codePrefix = "ADV-S",
    stampsCreatedAt = true,
    titleOf = { it.get("Title").ifBlank { it.get("Code") } },
    fields = listOf(
        RecordField("Code", "الرمز", FieldKind.Text),
        RecordField("providerKey", "مقدم الخدمة", FieldKind.Link, linkTable = "GadProviders", required = true),
        RecordField("Kind", "النوع", FieldKind.Choice, PL.advisoryModelsProductKinds, required = true),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Specialty", "التخصص", FieldKind.Choice, PL.advisoryModelsSpecialties),
        RecordField("Description", "الوصف", FieldKind.Multiline),
        RecordField("Language", "اللغة", FieldKind.Choice, PL.advisoryModelsLanguages, default = "ar"),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries),
        RecordField("Price", "السعر", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, default = "SAR"),
        RecordField("FileName", "اسم الملف", FieldKind.Text),
        RecordField("Status", "الحالة", FieldKind.Choice, PL.advisoryMoneyAdvStoreStatuses, default = "pending"),
    ),
)

/*
 * Builds the platform's record-table definitions for reviews, disputes, certificates, ledger
 * entries, plans, subscriptions and messages, each as a RecordTable. Each table has a display
 * name, labels, and a summary lambda that reads a record's values by field-name keys, so those
 * keys must match the RecordField names declared below. Link fields point to other tables by name,
 * for example "GadPlans" matches the name given in tGadPlans. Choice fields store the left-hand
 * code and show the right-hand label, and several option lists come from PL. For a message, a
 * 200-character Body shows its first 60 characters, while a blank Body falls back to RefNo.
 */
/* ═══════════════════════════════════════════════════════════════════════════
 *  التقييمات — قيم من ١ إلى ٥ نجوم للتقييم العام والجودة والتواصل والالتزام
 *  بالوقت، مع تعليق وردّ.
 * ═══════════════════════════════════════════════════════════════════════════ */
private fun tGadReviews() = RecordTable(
    name = "GadReviews", title = "التقييمات", singular = "تقييم",
    codePrefix = "", stampsCreatedAt = false,
    titleOf = { r -> "تقييم ${r["Rating"]}/5 — ${r["RefNo"]}" },
    fields = listOf(
        RecordField("RefType", "نوع المرجع", FieldKind.Text, required = true),
        RecordField("RefNo", "رقم المرجع", FieldKind.Text, required = true),
        RecordField("clientKey", "العميل", FieldKind.Link, linkTable = "GadClients", required = true),
        RecordField("providerKey", "مقدم الخدمة", FieldKind.Link, linkTable = "GadProviders", required = true),
        RecordField("Rating", "التقييم العام", FieldKind.Choice, required = true,
            options = listOf("1" to "★", "2" to "★★", "3" to "★★★", "4" to "★★★★", "5" to "★★★★★")),
        RecordField("Quality", "الجودة", FieldKind.Choice, default = "0",
            options = listOf("1" to "★", "2" to "★★", "3" to "★★★", "4" to "★★★★", "5" to "★★★★★")),
        RecordField("Communication", "التواصل", FieldKind.Choice, default = "0",
            options = listOf("1" to "★", "2" to "★★", "3" to "★★★", "4" to "★★★★", "5" to "★★★★★")),
        RecordField("Timeliness", "الالتزام بالوقت", FieldKind.Choice, default = "0",
            options = listOf("1" to "★", "2" to "★★", "3" to "★★★", "4" to "★★★★", "5" to "★★★★★")),
        RecordField("Comment", "التعليق", FieldKind.Multiline),
        RecordField("Reply", "الرد", FieldKind.Multiline),
        RecordField("Status", "الحالة", FieldKind.Choice, default = "published",
            options = listOf("published" to "منشور", "hidden" to "مخفي")),
        RecordField("At", "التاريخ", FieldKind.DateTime)
    )
)

/* ═══════════════════════════════════════════════════════════════════════════
 *  النزاعات — الطرح، المبلغ المطالب به، القرار، والمبلغ المسترد.
 * ═══════════════════════════════════════════════════════════════════════════ */
private fun tGadDisputes() = RecordTable(
    name = "GadDisputes", title = "النزاعات", singular = "نزاع",
    codePrefix = "", stampsCreatedAt = true,
    titleOf = { it["Number"] },
    fields = listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("RefType", "نوع المرجع", FieldKind.Text, required = true),
        RecordField("RefNo", "رقم المرجع", FieldKind.Text, required = true),
        RecordField("milestoneKey", "مرحلة", FieldKind.Link, linkTable = "GadMilestones"),
        RecordField("RaisedBy", "رفعه", FieldKind.Choice, default = "client", options = listOf(
            "client" to "العميل", "provider" to "مقدم الخدمة", "platform" to "المنصة")),
        RecordField("Kind", "النوع", FieldKind.Choice, default = "quality",
            options = PL.tradeModelsDisputeKinds),
        RecordField("Description", "الوصف", FieldKind.Multiline),
        RecordField("Claimed", "المبلغ المطالب به", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, default = "SAR",
            options = PL.currencies),
        RecordField("Status", "الحالة", FieldKind.Choice, default = "open", options = listOf(
            "open" to "مفتوح للعروض", "review" to "قيد الدراسة", "resolved" to "محسوم")),
        RecordField("Resolution", "القرار", FieldKind.Multiline),
        RecordField("Refund", "المبلغ المسترد", FieldKind.Money, default = "0"),
        RecordField("ResolvedBy", "حسمه", FieldKind.Text),
        RecordField("ResolvedAt", "تاريخ الحسم", FieldKind.DateTime)
    )
)

/* ═══════════════════════════════════════════════════════════════════════════
 *  الشهادات — مرتبطة بمرجع، مع جهة الإصدار وتاريخه.
 * ═══════════════════════════════════════════════════════════════════════════ */
private fun tGadCertificates() = RecordTable(
    name = "GadCertificates", title = "الشهادات", singular = "شهادة",
    codePrefix = "", stampsCreatedAt = false,
    titleOf = { (it["Title"].ifBlank { null }) ?: it["Number"] },
    fields = listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("Kind", "النوع", FieldKind.Text, required = true),
        RecordField("RefType", "نوع المرجع", FieldKind.Text, required = true),
        RecordField("RefNo", "رقم المرجع", FieldKind.Text, required = true),
        RecordField("Title", "العنوان", FieldKind.Text),
        RecordField("Details", "التفاصيل", FieldKind.Multiline),
        RecordField("IssuedBy", "أصدره", FieldKind.Text),
        RecordField("IssuedAt", "تاريخ الإصدار", FieldKind.DateTime, required = true)
    )
)

/* ═══════════════════════════════════════════════════════════════════════════
 *  حركات المنصة — لكل حركة: المبلغ والضريبة والعمولة وحصة مقدم الخدمة.
 * ═══════════════════════════════════════════════════════════════════════════ */
private fun tGadLedger() = RecordTable(
    name = "GadLedger", title = "حركات المنصة", singular = "حركة",
    codePrefix = "", stampsCreatedAt = false,
    titleOf = { it["Number"] },
    fields = listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("At", "التاريخ", FieldKind.DateTime),
        RecordField("Kind", "النوع", FieldKind.Choice, required = true,
            options = PL.advisoryModelsArabic),
        RecordField("RefType", "نوع المرجع", FieldKind.Text),
        RecordField("RefNo", "رقم المرجع", FieldKind.Text),
        RecordField("clientKey", "العميل", FieldKind.Link, linkTable = "GadClients"),
        RecordField("providerKey", "مقدم الخدمة", FieldKind.Link, linkTable = "GadProviders"),
        RecordField("Currency", "العملة", FieldKind.Choice, default = "SAR",
            options = PL.currencies),
        RecordField("Amount", "المبلغ", FieldKind.Money, default = "0"),
        RecordField("Tax", "الضريبة", FieldKind.Money, default = "0"),
        RecordField("Commission", "العمولة", FieldKind.Money, default = "0"),
        RecordField("ProviderShare", "حصة مقدم الخدمة", FieldKind.Money, default = "0"),
        RecordField("Method", "طريقة الدفع", FieldKind.Text),
        RecordField("Note", "ملاحظة", FieldKind.Multiline)
    )
)

/* ═══════════════════════════════════════════════════════════════════════════
 *  الباقات والاشتراكات — سعر الباقة وخصوماتها لكل فئة، واشتراك مرتبط بباقة.
 * ═══════════════════════════════════════════════════════════════════════════ */
private fun tGadPlans() = RecordTable(
    name = "GadPlans", title = "الباقات", singular = "باقة",
    codePrefix = "", stampsCreatedAt = false,
    titleOf = { it["Name"] },
    fields = listOf(
        RecordField("Name", "الاسم", FieldKind.Text, required = true),
        RecordField("Audience", "الفئة", FieldKind.Choice, required = true,
            options = PL.advisoryModelsAudiences),
        RecordField("Period", "الفترة", FieldKind.Choice, default = "monthly",
            options = PL.advisoryModelsPeriods),
        RecordField("Price", "السعر", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, default = "SAR",
            options = PL.currencies),
        RecordField("CommissionDiscount", "خصم العمولة %", FieldKind.Money, default = "0"),
        RecordField("BookingDiscount", "خصم الحجز %", FieldKind.Money, default = "0"),
        RecordField("Featured", "إبراز", FieldKind.Bool, default = "0"),
        RecordField("Benefits", "المزايا", FieldKind.Multiline),
        RecordField("IsActive", "نشطة", FieldKind.Bool, default = "1")
    )
)

/**
 * Defines the subscription table. Its planKey must point to a row of the table named "GadPlans",
 * and a subscription cannot be saved without it. SubscriberType takes its options from
 * PL.advisoryModelsAudiences, the same list that GadPlans uses for Audience, so the two fields
 * store the same set of codes. Like GadDisputes, it sets nameIsNumber to true, and its summary
 * shows only Number. StartDate and EndDate are both required plain dates rather than date-times.
 * Status starts as "active", and its only other codes are "expired" and "cancelled".
 */
private fun tGadSubscriptions() = RecordTable(
    name = "GadSubscriptions", title = "الاشتراكات", singular = "اشتراك",
    codePrefix = "", stampsCreatedAt = true,
    titleOf = { it["Number"] },
    fields = listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("planKey", "باقة", FieldKind.Link, linkTable = "GadPlans", required = true),
        RecordField("SubscriberType", "نوع المشترك", FieldKind.Choice, required = true,
            options = PL.advisoryModelsAudiences),
        RecordField("StartDate", "تاريخ البدء", FieldKind.Date, required = true),
        RecordField("EndDate", "تاريخ الانتهاء", FieldKind.Date, required = true),
        RecordField("Amount", "المبلغ", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, default = "SAR",
            options = PL.currencies),
        RecordField("Status", "الحالة", FieldKind.Choice, default = "active", options = listOf(
            "active" to "سارٍ", "expired" to "منتهٍ", "cancelled" to "ملغى"))
    )
)

/* ═══════════════════════════════════════════════════════════════════════════
 *  الرسائل — كل رسالة مرتبطة بمرجع (نوعه ورقمه)، مع اسم ملف اختياري.
 * ═══════════════════════════════════════════════════════════════════════════ */
private fun tGadMessages() = RecordTable(
    name = "GadMessages", title = "الرسائل", singular = "رسالة",
    codePrefix = "", stampsCreatedAt = false,
    titleOf = { (it["Body"].take(60)).ifBlank { it["RefNo"] } },
    fields = listOf(
        RecordField("RefType", "نوع المرجع", FieldKind.Text, required = true),
        RecordField("RefNo", "رقم المرجع", FieldKind.Text, required = true),
        RecordField("Sender", "المرسل", FieldKind.Text, required = true),
        RecordField("SenderName", "اسم المرسل", FieldKind.Text),
        RecordField("Body", "نص الرسالة", FieldKind.Multiline),
        RecordField("FileName", "اسم الملف", FieldKind.Text),
        RecordField("At", "التاريخ", FieldKind.DateTime)
    )
)

/*
 * Defines the record tables of a trade platform: companies, the documents each company files, the
 * products it lists and buyers' requests for quotation. Each builder returns a RecordTable made of
 * an internal name, Arabic plural and singular labels, an ordered field list, a code prefix, a
 * positional boolean flag and a displayOf lambda that picks a record's label. Tables refer to one
 * another only through linkTable name strings, so renaming a table means updating every link that
 * names it. Documents and products point at GtlCompanies through companyKey, and an RFQ points at
 * GtlCompanies through buyerKey and at GtlQuotes through awardedQuoteKey.
 */
/**
 * Company table, with fields grouped by the inline bilingual comments. Only Kind and Name are
 * required. Defaults are strings even for integers, so YearEstablished and Employees start as "0"
 * and Currency as "USD". Status choices are pairs of a stored value and its Arabic label: the
 * first element, such as "pending" or "verified", is what a record holds, and "pending" is the
 * default. displayOf falls back to Code when Name is blank. For example, Name "" with Code "X1"
 * displays "X1".
 */
private fun tGtlCompanies() =
  RecordTable(
    "GtlCompanies",
    "الشركات",
    "شركة",
    listOf(
      // الهوية / Identity
      RecordField("Code", "الرمز", FieldKind.Text),
      RecordField(
        "Kind",
        "النوع",
        FieldKind.Choice,
        options = PL.tradeModelsCompanyKinds,
        required = true,
      ),
      RecordField("Name", "الاسم", FieldKind.Text, required = true),
      RecordField("NameEn", "الاسم بالإنجليزية", FieldKind.Text),
      RecordField("Country", "الدولة", FieldKind.Choice, options = PL.countries),
      RecordField("City", "المدينة", FieldKind.Text),
      RecordField("Address", "العنوان", FieldKind.Multiline),
      RecordField(
        "Categories",
        "الأقسام التي تعمل فيها",
        FieldKind.Tags,
        options = PL.tradeModelsCategories,
      ),
      RecordField(
        "Services",
        "الخدمات اللوجستية (للشحن والتخليص والتخزين والفحص)",
        FieldKind.Tags,
        options = PL.tradeModelsServices,
      ),
      RecordField("Description", "الوصف", FieldKind.Multiline),
      // التواصل / Contact
      RecordField("Email", "البريد الإلكتروني", FieldKind.Email),
      RecordField("Phone", "الهاتف", FieldKind.Phone),
      RecordField("Website", "الموقع الإلكتروني", FieldKind.Text),
      RecordField("ContactPerson", "جهة الاتصال", FieldKind.Text),
      // معلومات تجارية / Business
      RecordField("CrNumber", "السجل التجاري", FieldKind.Text),
      RecordField("TaxNumber", "الرقم الضريبي", FieldKind.Text),
      RecordField("YearEstablished", "سنة التأسيس", FieldKind.Integer, default = "0"),
      RecordField("Employees", "عدد الموظفين", FieldKind.Integer, default = "0"),
      RecordField(
        "Currency",
        "العملة",
        FieldKind.Choice,
        options = PL.currencies,
        default = "USD",
      ),
      // توثيق / Verification
      RecordField(
        "Status",
        "الحالة",
        FieldKind.Choice,
        options =
          listOf("pending" to "قيد المراجعة", "verified" to "موثّقة", "rejected" to "مرفوض", "suspended" to "موقوفة"),
        default = "pending",
      ),
      RecordField("StatusNote", "ملاحظة الحالة", FieldKind.Multiline),
      RecordField("VerifiedAt", "تاريخ التوثيق", FieldKind.DateTime),
      // العمولة / Commission
      RecordField("CommissionRate", "نسبة العمولة %", FieldKind.Money),
    ),
    codePrefix = "GTL-C",
    true,
    titleOf = { it["Name"].ifBlank { it["Code"] } },
  )

/**
 * Document table, where each record belongs to one company through the required companyKey link to
 * GtlCompanies. The code prefix is empty, unlike the "GTL-C" and "GTL-P" prefixes of companies and
 * products. displayOf returns Title with no fallback, and Title is required. The Status set here
 * uses "accepted" instead of "verified" and has no "suspended", defaulting to "pending", so
 * company and document statuses cannot be compared value for value.
 */
private fun tGtlDocuments() =
  RecordTable(
    "GtlDocuments",
    "وثائق الشركات",
    "وثيقة",
    listOf(
      RecordField(
        "companyKey",
        "شركة",
        FieldKind.Link,
        required = true,
        linkTable = "GtlCompanies",
      ),
      RecordField(
        "Kind",
        "النوع",
        FieldKind.Choice,
        options = PL.tradeModelsDocumentKinds,
        required = true,
      ),
      RecordField("Title", "العنوان", FieldKind.Text, required = true),
      RecordField("Number", "الرقم", FieldKind.Text),
      RecordField("ExpiresOn", "تاريخ الانتهاء", FieldKind.Date),
      RecordField(
        "Status",
        "الحالة",
        FieldKind.Choice,
        options = listOf("pending" to "قيد المراجعة", "accepted" to "مقبول", "rejected" to "مرفوض"),
        default = "pending",
      ),
      RecordField("Note", "ملاحظة", FieldKind.Multiline),
    ),
    codePrefix = "",
    true,
    titleOf = { it["Title"] },
  )

/**
 * Product table, tied to a company by the required companyKey. Numeric defaults are strings:
 * MinOrder "1", PriceFrom and PriceTo "0", LeadDays "30" and WeightKg "0". The Stock label reads
 * -1 as made to order, so the "-1" default makes a new product on-demand rather than out of stock.
 * Bool fields default to "0". Tiers and Variants are free multiline text whose labels ask for one
 * entry per line, such as a quantity and its price, or an option and its values; this table stores
 * that text as typed and does not parse it. DealPrice and DealUntil together describe a
 * time-limited offer. Status is either active or hidden, and display falls back from Name to Code
 * as it does for companies.
 */
private fun tGtlProducts() =
  RecordTable(
    "GtlProducts",
    "المنتجات",
    "منتج",
    listOf(
      // الأساسيات / Essentials
      RecordField("Code", "الرمز", FieldKind.Text),
      RecordField(
        "companyKey",
        "شركة",
        FieldKind.Link,
        required = true,
        linkTable = "GtlCompanies",
      ),
      RecordField("Name", "الاسم", FieldKind.Text, required = true),
      RecordField(
        "Category",
        "الفئة",
        FieldKind.Choice,
        options = PL.tradeModelsCategories,
        default = "other",
      ),
      RecordField("Description", "الوصف", FieldKind.Multiline),
      RecordField("Unit", "الوحدة", FieldKind.Choice, options = PL.tradeModelsUnits, default = "piece"),
      // الطلبية والنطاق / Order & range
      RecordField("MinOrder", "الحد الأدنى للطلب", FieldKind.Number, default = "1"),
      RecordField("PriceFrom", "السعر من", FieldKind.Money, default = "0"),
      RecordField("PriceTo", "السعر إلى", FieldKind.Money, default = "0"),
      RecordField(
        "Currency",
        "العملة",
        FieldKind.Choice,
        options = PL.currencies,
        default = "USD",
      ),
      RecordField("LeadDays", "مدة التجهيز بالأيام", FieldKind.Integer, default = "30"),
      RecordField("Origin", "بلد المنشأ", FieldKind.Text),
      RecordField("HsCode", "رمز النظام المنسق HS", FieldKind.Text),
      RecordField(
        "Incoterm",
        "شرط التسليم",
        FieldKind.Choice,
        options = PL.tradeModelsIncoterms,
        default = "FOB",
      ),
      // البيع / Sales mode
      RecordField(
        "SaleMode",
        "طريقة البيع",
        FieldKind.Choice,
        options = listOf("wholesale" to "جملة", "retail" to "تجزئة", "both" to "جملة وتجزئة"),
        default = "wholesale",
      ),
      RecordField(
        "Tiers",
        "أسعار الكميات (الكمية: السعر لكل سطر)",
        FieldKind.Multiline,
      ),
      RecordField("RetailPrice", "سعر التجزئة للقطعة", FieldKind.Money, default = "0"),
      // المخزون والشحن / Stock & shipping
      RecordField("Stock", "المخزون (-1 حسب الطلب)", FieldKind.Number, default = "-1"),
      RecordField("ReadyToShip", "جاهز للشحن", FieldKind.Bool, default = "0"),
      RecordField("SampleAvailable", "تتوفر عينة", FieldKind.Bool, default = "0"),
      RecordField("SamplePrice", "سعر العينة", FieldKind.Money, default = "0"),
      // المواصفات / Specs & options + OEM
      RecordField(
        "Variants",
        "الخيارات (اللون: أحمر، أزرق — خيار لكل سطر)",
        FieldKind.Multiline,
      ),
      RecordField(
        "Customization",
        "التخصيص (OEM، ODM، شعار، تغليف)",
        FieldKind.Text,
      ),
      RecordField("Brand", "العلامة التجارية", FieldKind.Text),
      RecordField("Warranty", "الضمان", FieldKind.Text),
      RecordField("WeightKg", "وزن الوحدة كجم", FieldKind.Number, default = "0"),
      // العرض / Deal
      RecordField("DealPrice", "سعر العرض المحدود", FieldKind.Money, default = "0"),
      RecordField("DealUntil", "ينتهي العرض في", FieldKind.Date),
      // الحالة / Status
      RecordField(
        "Status",
        "الحالة",
        FieldKind.Choice,
        options = listOf("active" to "سارٍ", "hidden" to "مخفي"),
        default = "active",
      ),
    ),
    codePrefix = "GTL-P",
    true,
    titleOf = { it["Name"].ifBlank { it["Code"] } },
  )

/**
 * Request-for-quotation table, where buyerKey names the requesting company in GtlCompanies. Kind
 * chooses between goods and a logistics service. Category and Service are both optional fields, so
 * nothing here links which one is filled to the chosen Kind. Incoterm defaults to "CIF", while
 * products default to "FOB". Status takes its choices from PL.tradeDealsTradeRfqStatuses with
 * "open" as the default. awardedQuoteKey is an optional link to GtlQuotes. displayOf uses Title
 * and falls back to Number when Title is blank, and the code prefix is empty.
 */
private fun tGtlRfqs() =
  RecordTable(
    "GtlRfqs",
    "طلبات عروض الأسعار",
    "طلب عرض سعر",
    listOf(
      RecordField("Number", "الرقم", FieldKind.Text),
      RecordField(
        "buyerKey",
        "المشتري",
        FieldKind.Link,
        required = true,
        linkTable = "GtlCompanies",
      ),
      RecordField(
        "Kind",
        "النوع",
        FieldKind.Choice,
        options =
          listOf("goods" to "بضائع ومنتجات", "service" to "خدمة لوجستية"),
        default = "goods",
      ),
      RecordField("Title", "العنوان", FieldKind.Text, required = true),
      RecordField("Category", "الفئة", FieldKind.Choice, options = PL.tradeModelsCategories),
      RecordField("Service", "الخدمة", FieldKind.Choice, options = PL.tradeModelsServices),
      RecordField("Specs", "المواصفات", FieldKind.Multiline),
      RecordField("Quantity", "الكمية", FieldKind.Number, default = "1"),
      RecordField("Unit", "الوحدة", FieldKind.Choice, options = PL.tradeModelsUnits, default = "piece"),
      RecordField("TargetPrice", "السعر المستهدف", FieldKind.Money, default = "0"),
      RecordField(
        "Currency",
        "العملة",
        FieldKind.Choice,
        options = PL.currencies,
        default = "USD",
      ),
      RecordField(
        "Incoterm",
        "شرط التسليم",
        FieldKind.Choice,
        options = PL.tradeModelsIncoterms,
        default = "CIF",
      ),
      RecordField("Origin", "بلد المنشأ", FieldKind.Text),
      RecordField(
        "DeliveryCountry",
        "دولة التسليم",
        FieldKind.Choice,
        options = PL.countries,
      ),
      RecordField("DeliveryCity", "مدينة التسليم", FieldKind.Text),
      RecordField("NeededBy", "مطلوب قبل", FieldKind.Date),
      RecordField("Deadline", "آخر موعد", FieldKind.Date),
      RecordField(
        "Status",
        "الحالة",
        FieldKind.Choice,
        options = PL.tradeDealsTradeRfqStatuses,
        default = "open",
      ),
      RecordField("awardedQuoteKey", "العرض المُرسى", FieldKind.Link, linkTable = "GtlQuotes"),
      RecordField("OrderNo", "رقم الطلبية", FieldKind.Text),
    ),
    codePrefix = "",
    true,
    titleOf = { it["Title"].ifBlank { it["Number"] } },
  )

/*
 * Defines the record schemas for trade quotes, orders, payment milestones, shipments and shipment
 * tracking events, one private builder per table, each returning a RecordTable of typed
 * RecordField entries. Tables refer to one another by name through Link fields: quotes point at
 * GtlRfqs and GtlCompanies, orders at GtlCompanies for both buyer and seller, milestones at
 * GtlOrders, and events at GtlShipments. Every default is given as a string, numeric ones
 * included. Each table's titleOf lambda builds a record's display title from its stored field
 * values.
 */
/**
 * Builds the GtlQuotes table, where each quote must name both the request it answers and the
 * quoting company. UnitPrice, Quantity and ExtraCharges are separate fields that all default to
 * "0". Revision starts at "1" and Status at "submitted", and Status only offers the five codes
 * listed inline. The title joins the raw UnitPrice and Currency values, so a quote with 12.5 in
 * USD is titled "عرض 12.5 USD". hasNo is true here.
 */
private fun tGtlQuotes() = RecordTable(
    name = "GtlQuotes", title = "العروض", singular = "عرض سعر",
    fields = listOf(
        RecordField("rfqKey", "طلب عرض سعر", FieldKind.Link, linkTable = "GtlRfqs", required = true),
        RecordField("companyKey", "شركة", FieldKind.Link, linkTable = "GtlCompanies", required = true),
        RecordField("UnitPrice", "سعر الوحدة", FieldKind.Money, default = "0"),
        RecordField("Quantity", "الكمية", FieldKind.Number, default = "0"),
        RecordField("ExtraCharges", "رسوم إضافية", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, options = PL.currencies, default = "USD"),
        RecordField("LeadDays", "مدة التجهيز بالأيام", FieldKind.Integer, default = "30"),
        RecordField("Incoterm", "شرط التسليم", FieldKind.Choice, options = PL.tradeModelsIncoterms, default = "FOB"),
        RecordField("PaymentTerms", "شروط الدفع", FieldKind.Text),
        RecordField("ValidUntil", "صالح حتى", FieldKind.Date),
        RecordField("Notes", "ملاحظات", FieldKind.Multiline),
        RecordField("Revision", "المراجعة", FieldKind.Integer, default = "1"),
        RecordField(
            "Status", "الحالة", FieldKind.Choice, default = "submitted",
            options = listOf(
                "submitted" to "مقدم", "shortlisted" to "في القائمة المختصرة",
                "accepted" to "مقبول", "rejected" to "مرفوض", "withdrawn" to "مسحوب",
            )
        ),
    ),
    titleOf = { "عرض ${it.get("UnitPrice")} ${it.get("Currency")}" },
    codePrefix = "", stampsCreatedAt = true,
)

/**
 * Builds the GtlOrders table, whose buyerKey and sellerKey are both required links into the same
 * GtlCompanies table. SourceType is free text defaulting to "direct", with SourceNo beside it.
 * CommissionRate is a Money field holding a percentage and defaults to "3". Three DateTime fields
 * record the buyer signature, the seller signature and completion. The title uses Title and falls
 * back to Number only when Title is blank, so a record with both blank gets an empty title.
 */
private fun tGtlOrders() = RecordTable(
    name = "GtlOrders", title = "الطلبيات", singular = "طلبية",
    fields = listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("SourceType", "نوع المصدر", FieldKind.Text, default = "direct"),
        RecordField("SourceNo", "رقم المصدر", FieldKind.Text),
        RecordField("buyerKey", "المشتري", FieldKind.Link, linkTable = "GtlCompanies", required = true),
        RecordField("sellerKey", "البائع", FieldKind.Link, linkTable = "GtlCompanies", required = true),
        RecordField("Kind", "النوع", FieldKind.Choice, default = "goods", options = listOf("goods" to "بضائع ومنتجات", "service" to "خدمة لوجستية")),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("ProductName", "المنتج", FieldKind.Text),
        RecordField("Specs", "المواصفات", FieldKind.Multiline),
        RecordField("Quantity", "الكمية", FieldKind.Number, default = "1"),
        RecordField("Unit", "الوحدة", FieldKind.Choice, options = PL.tradeModelsUnits, default = "piece"),
        RecordField("UnitPrice", "سعر الوحدة", FieldKind.Money, default = "0"),
        RecordField("ExtraCharges", "رسوم إضافية", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, options = PL.currencies, default = "USD"),
        RecordField("Incoterm", "شرط التسليم", FieldKind.Choice, options = PL.tradeModelsIncoterms, default = "FOB"),
        RecordField("Origin", "بلد المنشأ", FieldKind.Text),
        RecordField("Destination", "الوجهة", FieldKind.Text),
        RecordField("DeliveryBy", "التسليم قبل", FieldKind.Date),
        RecordField("Terms", "الشروط", FieldKind.Multiline),
        RecordField("CommissionRate", "نسبة العمولة %", FieldKind.Money, default = "3"),
        RecordField("Status", "الحالة", FieldKind.Choice, options = PL.tradeDealsTradeOrderStatuses, default = "draft"),
        RecordField("BuyerSignedAt", "توقيع المشتري", FieldKind.DateTime),
        RecordField("SellerSignedAt", "توقيع البائع", FieldKind.DateTime),
        RecordField("CompletedAt", "تاريخ الإكمال", FieldKind.DateTime),
        RecordField("TerminationReason", "سبب الفسخ", FieldKind.Multiline),
    ),
    titleOf = { it.get("Title").ifBlank { it.get("Number") } },
    codePrefix = "", stampsCreatedAt = true,
)

/**
 * Builds the GtlMilestones table, in which each row is one payment stage of a required order link.
 * Seq defaults to "1" and holds the stage's position. Refunded is kept apart from Amount, and
 * FundedAt and ReleasedAt are separate DateTime fields. Status offers six codes starting at
 * "pending". The title is just the required Title, and hasNo is false.
 */
private fun tGtlMilestones() = RecordTable(
    name = "GtlMilestones", title = "مراحل الدفع", singular = "مرحلة",
    fields = listOf(
        RecordField("orderKey", "طلبية", FieldKind.Link, linkTable = "GtlOrders", required = true),
        RecordField("Seq", "الترتيب", FieldKind.Integer, default = "1"),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Trigger", "يستحق عند", FieldKind.Choice, options = PL.tradeModelsTriggers, default = "advance"),
        RecordField("Amount", "المبلغ", FieldKind.Money, default = "0"),
        RecordField(
            "Status", "الحالة", FieldKind.Choice, default = "pending",
            options = listOf(
                "pending" to "قيد المراجعة", "funded" to "مدفوع ومحجوز",
                "delivered" to "سُلّم بانتظار القبول", "released" to "مُفرج عنه",
                "refunded" to "مسترد", "disputed" to "متنازع عليه",
            )
        ),
        RecordField("Refunded", "المسترد", FieldKind.Money, default = "0"),
        RecordField("FundedAt", "تاريخ التمويل", FieldKind.DateTime),
        RecordField("ReleasedAt", "تاريخ الإفراج", FieldKind.DateTime),
    ),
    titleOf = { it.get("Title") },
    codePrefix = "", stampsCreatedAt = false,
)

/**
 * Builds the GtlShipments table. Its order is referenced by the required OrderNo text field rather
 * than by a Link. The carrier, customs and warehouse links all target GtlCompanies and are
 * optional. Incoterm has no default here, unlike quotes and orders, which default to "FOB". The
 * title uses Number and falls back to TrackingNo when Number is blank. Status draws its options
 * from the same PL list as GtlShipmentEvents, so event statuses use the shipment status codes.
 */
private fun tGtlShipments() = RecordTable(
    name = "GtlShipments", title = "الشحنات", singular = "شحنة",
    fields = listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("OrderNo", "رقم الطلبية", FieldKind.Text, required = true),
        RecordField("carrierKey", "شركة الشحن", FieldKind.Link, linkTable = "GtlCompanies"),
        RecordField("customsKey", "مخلص جمركي", FieldKind.Link, linkTable = "GtlCompanies"),
        RecordField("warehouseKey", "المستودع", FieldKind.Link, linkTable = "GtlCompanies"),
        RecordField("Mode", "الطريقة", FieldKind.Choice, options = PL.tradeModelsModes, default = "sea"),
        RecordField("Incoterm", "شرط التسليم", FieldKind.Choice, options = PL.tradeModelsIncoterms),
        RecordField("OriginCountry", "دولة الشحن", FieldKind.Choice, options = PL.countries),
        RecordField("OriginPort", "ميناء الشحن", FieldKind.Text),
        RecordField("DestinationCountry", "دولة الوصول", FieldKind.Choice, options = PL.countries),
        RecordField("DestinationPort", "ميناء الوصول", FieldKind.Text),
        RecordField("Packages", "الطرود", FieldKind.Multiline),
        RecordField("WeightKg", "الوزن كجم", FieldKind.Number, default = "0"),
        RecordField("VolumeM3", "الحجم م³", FieldKind.Number, default = "0"),
        RecordField("TrackingNo", "رقم التتبع", FieldKind.Text),
        RecordField("Vessel", "السفينة / الرحلة", FieldKind.Text),
        RecordField("Etd", "موعد المغادرة", FieldKind.Date),
        RecordField("Eta", "موعد الوصول", FieldKind.Date),
        RecordField("Freight", "أجرة الشحن", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, options = PL.currencies, default = "USD"),
        RecordField(
            "Status", "الحالة", FieldKind.Choice, options = PL.tradeModelsShipmentStatuses,
            default = "booked"
        ),
        RecordField("DeliveredAt", "تاريخ التسليم", FieldKind.DateTime),
    ),
    titleOf = { it.get("Number").ifBlank { it.get("TrackingNo") } },
    codePrefix = "", stampsCreatedAt = true,
)

/**
 * Builds the GtlShipmentEvents table, which holds the tracking history lines of a required
 * shipment link. Status is required and uses the shipment status list. The title places the stored
 * Status value before the Location, so an event with an empty Location ends with a bare dash.
 * hasNo is false.
 */
private fun tGtlShipmentEvents() = RecordTable(
    name = "GtlShipmentEvents", title = "أحداث التتبع", singular = "حدث",
    fields = listOf(
        RecordField("shipmentKey", "شحنة", FieldKind.Link, linkTable = "GtlShipments", required = true),
        RecordField("At", "التاريخ", FieldKind.DateTime),
        RecordField("Status", "الحالة", FieldKind.Choice, options = PL.tradeModelsShipmentStatuses, required = true),
        RecordField("Location", "المكان", FieldKind.Text),
        RecordField("Note", "ملاحظة", FieldKind.Multiline),
        RecordField("UserName", "المستخدم", FieldKind.Text),
    ),
    titleOf = { "${it.get("Status")} — ${it.get("Location")}" },
    codePrefix = "", stampsCreatedAt = false,
)

/*
 * Defines the record schemas for two groups of tables: the global trade market (reviews, disputes,
 * platform ledger, market settings and message threads) and feasibility studies with their line
 * items. Each private builder returns a RecordTable that pairs an internal table name with Arabic
 * plural and singular labels and an ordered list of RecordField definitions. Where a builder
 * passes a trailing lambda, that lambda turns a row into its display title. Tables point at each
 * other only through Link fields that name the target table by its string key, so those names must
 * match the target RecordTable names exactly.
 */
/**
 * Reviews attach to any referenced item through the free-text RefType and RefNo pair plus a link
 * to GtlCompanies. The title lambda shows the stored choice key rather than the star label. For
 * example, Rating "4" with RefNo "R1" gives "تقييم 4/5 — R1". The three sub-ratings share the same
 * five-option list as Rating but are passed false where Rating is passed true.
 */
private fun tGtlReviews(): RecordTable = RecordTable(
    "GtlReviews", "التقييمات", "تقييم",
    listOf(
        RecordField("RefType", "نوع المرجع", FieldKind.Text, emptyList(), "", true),
        RecordField("RefNo", "رقم المرجع", FieldKind.Text, emptyList(), "", true),
        RecordField("Reviewer", "المقيّم", FieldKind.Text),
        RecordField("companyKey", "شركة", FieldKind.Link, emptyList(), "GtlCompanies", true),
        RecordField(
            "Rating", "التقييم العام", FieldKind.Choice,
            listOf("1" to "★", "2" to "★★", "3" to "★★★", "4" to "★★★★", "5" to "★★★★★"),
            "", true,
        ),
        RecordField(
            "Quality", "الجودة", FieldKind.Choice,
            listOf("1" to "★", "2" to "★★", "3" to "★★★", "4" to "★★★★", "5" to "★★★★★"),
            "", false, "0",
        ),
        RecordField(
            "Delivery", "التسليم", FieldKind.Choice,
            listOf("1" to "★", "2" to "★★", "3" to "★★★", "4" to "★★★★", "5" to "★★★★★"),
            "", false, "0",
        ),
        RecordField(
            "Communication", "التواصل", FieldKind.Choice,
            listOf("1" to "★", "2" to "★★", "3" to "★★★", "4" to "★★★★", "5" to "★★★★★"),
            "", false, "0",
        ),
        RecordField("Comment", "التعليق", FieldKind.Multiline),
        RecordField("Reply", "الرد", FieldKind.Multiline),
        RecordField(
            "Status", "الحالة", FieldKind.Choice,
            listOf("published" to "منشور", "hidden" to "مخفي"),
            "", false, "published",
        ),
        RecordField("At", "التاريخ", FieldKind.DateTime),
    ),
    "", false,
) { "تقييم " + it["Rating"] + "/5 — " + it["RefNo"] }

/**
 * Disputes are tied to an order by its OrderNo text and to a specific entry in GtlMilestones. The
 * amount claimed (Claimed) and the amount refunded (Refund) are separate Money fields, both
 * defaulting to "0", with one Currency choice that defaults to "USD". The resolution text,
 * ResolvedBy and ResolvedAt are plain fields with no defaults. This table and FsbStudies are the
 * only ones in this file that pass true after the empty string, and both titles fall back to their
 * Number field.
 */
private fun tGtlDisputes(): RecordTable = RecordTable(
    "GtlDisputes", "النزاعات", "نزاع",
    listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("OrderNo", "رقم الطلبية", FieldKind.Text, emptyList(), "", true),
        RecordField("milestoneKey", "مرحلة", FieldKind.Link, emptyList(), "GtlMilestones", true),
        RecordField(
            "RaisedBy", "رفعه", FieldKind.Choice,
            listOf("buyer" to "المشتري", "seller" to "البائع", "platform" to "المنصة"),
            "", false, "buyer",
        ),
        RecordField("Kind", "النوع", FieldKind.Choice, PL.tradeModelsDisputeKinds, "", false, "quality"),
        RecordField("Description", "الوصف", FieldKind.Multiline),
        RecordField("Claimed", "المبلغ المطالب به", FieldKind.Money, emptyList(), "", false, "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, "", false, "USD"),
        RecordField(
            "Status", "الحالة", FieldKind.Choice,
            listOf("open" to "مفتوح للعروض", "review" to "قيد الدراسة", "resolved" to "محسوم"),
            "", false, "open",
        ),
        RecordField("Resolution", "القرار", FieldKind.Multiline),
        RecordField("Refund", "المبلغ المسترد", FieldKind.Money, emptyList(), "", false, "0"),
        RecordField("ResolvedBy", "حسمه", FieldKind.Text),
        RecordField("ResolvedAt", "تاريخ الحسم", FieldKind.DateTime),
    ),
    "", true,
) { it["Number"] }

/**
 * Each ledger row carries one Currency, and its Amount, Commission and Share values all default to
 * "0". The Kind choice uses a list shared with the trade-deals filters, so adding a ledger kind
 * there also changes what this field accepts. The company link is passed without the trailing flag
 * that the review and dispute tables set.
 */
private fun tGtlLedger(): RecordTable = RecordTable(
    "GtlLedger", "حركات المنصة", "حركة",
    listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("At", "التاريخ", FieldKind.DateTime),
        RecordField("Kind", "النوع", FieldKind.Choice, PL.tradeDealsTradeLedgerFilters, "", true),
        RecordField("RefNo", "رقم المرجع", FieldKind.Text),
        RecordField("companyKey", "شركة", FieldKind.Link, emptyList(), "GtlCompanies"),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, "", false, "USD"),
        RecordField("Amount", "المبلغ", FieldKind.Money, emptyList(), "", false, "0"),
        RecordField("Commission", "العمولة", FieldKind.Money, emptyList(), "", false, "0"),
        RecordField("Share", "الحصة", FieldKind.Money, emptyList(), "", false, "0"),
        RecordField("Method", "طريقة الدفع", FieldKind.Text),
        RecordField("Note", "ملاحظة", FieldKind.Multiline),
    ),
    "", false,
) { it["Number"] }

/**
 * Holds the market settings as a single multiline ConfigJson text, with UpdatedAt stored as Text
 * rather than DateTime. Unlike every other builder here, it passes neither a flag after the empty
 * string nor a title lambda.
 */
private fun tGtlMarketConfig(): RecordTable = RecordTable(
    "GtlMarketConfig", "إعدادات السوق العالمي", "إعدادات",
    listOf(
        RecordField("ConfigJson", "الإعدادات", FieldKind.Multiline),
        RecordField("UpdatedAt", "آخر تعديل", FieldKind.Text),
        RecordField("UpdatedBy", "عُدّل بواسطة", FieldKind.Text),
    ),
    "",
)

/**
 * The title is the first 60 characters of Body. If those 60 characters are empty or whitespace, it
 * falls back to RefNo. Because take runs before ifBlank, a body whose first 60 characters are all
 * spaces also shows RefNo, even if text follows later. RefType is limited to the thread-kind
 * choices, while Sender stays free text.
 */
private fun tGtlMessages(): RecordTable = RecordTable(
    "GtlMessages", "الرسائل", "رسالة",
    listOf(
        RecordField("RefType", "نوع المرجع", FieldKind.Choice, PL.tradeMessagingTradeThreadKinds, "", true),
        RecordField("RefNo", "رقم المرجع", FieldKind.Text, emptyList(), "", true),
        RecordField("Sender", "المرسل", FieldKind.Text, emptyList(), "", true),
        RecordField("Body", "نص الرسالة", FieldKind.Multiline),
        RecordField("FileName", "اسم الملف", FieldKind.Text),
        RecordField("At", "التاريخ", FieldKind.DateTime),
    ),
    "", false,
) { it["Body"].take(60).ifBlank { it["RefNo"] } }

/**
 * A study stores its narrative sections as multiline text alongside its financial inputs. Every
 * default is a string, such as "10" years, a "10" discount rate and a "20" tax rate. Fields whose
 * labels end in % hold percentage values, and the Money kind is used for most of them while
 * Inflation uses Number. The title prefers Title and uses Number only when Title is blank.
 */
private fun tFsbStudies(): RecordTable = RecordTable(
    "FsbStudies", "الدراسات", "دراسة",
    listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("Title", "العنوان", FieldKind.Text, emptyList(), "", true),
        RecordField("ownerKey", "صاحب الدراسة", FieldKind.Link, emptyList(), "FsbMembers"),
        RecordField("preparedByKey", "أعدها", FieldKind.Link, emptyList(), "FsbExperts"),
        RecordField("Sector", "القطاع", FieldKind.Choice, PL.feasibilityModelsSectors, "", false, "other"),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries),
        RecordField("City", "المدينة", FieldKind.Text),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, "", false, "SAR"),
        RecordField("StudyType", "نوع الدراسة", FieldKind.Choice, PL.feasibilityModelsStudyTypes, "", false, "economic"),
        RecordField("Status", "الحالة", FieldKind.Choice, PL.feasibilityStudiesFsStudyStatuses, "", false, "draft"),
        RecordField("Summary", "الملخص التنفيذي", FieldKind.Multiline),
        RecordField("Market", "دراسة السوق", FieldKind.Multiline),
        RecordField("Technical", "الدراسة الفنية", FieldKind.Multiline),
        RecordField("Operational", "الدراسة التشغيلية", FieldKind.Multiline),
        RecordField("Legal", "الدراسة القانونية", FieldKind.Multiline),
        RecordField("Environmental", "الدراسة البيئية", FieldKind.Multiline),
        RecordField("StartYear", "سنة البدء", FieldKind.Integer, emptyList(), "", false, "2027"),
        RecordField("Years", "عدد السنوات", FieldKind.Integer, emptyList(), "", false, "10"),
        RecordField("DiscountRate", "معدل الخصم %", FieldKind.Money, emptyList(), "", false, "10"),
        RecordField("TaxRate", "نسبة الضريبة %", FieldKind.Money, emptyList(), "", false, "20"),
        RecordField("Inflation", "التضخم %", FieldKind.Number, emptyList(), "", false, "2"),
        RecordField("WorkingCapitalPct", "رأس المال العامل %", FieldKind.Money, emptyList(), "", false, "10"),
        RecordField("Equity", "رأس المال الذاتي", FieldKind.Money, emptyList(), "", false, "0"),
        RecordField("LoanAmount", "مبلغ القرض", FieldKind.Money, emptyList(), "", false, "0"),
        RecordField("LoanRate", "فائدة القرض %", FieldKind.Money, emptyList(), "", false, "7"),
        RecordField("LoanYears", "سنوات القرض", FieldKind.Integer, emptyList(), "", false, "5"),
        RecordField("LoanGrace", "سنوات السماح", FieldKind.Integer, emptyList(), "", false, "0"),
    ),
    "", true,
) { it["Title"].ifBlank { it["Number"] } }

/**
 * Each line belongs to one study through studyKey and to one section from the feasibility
 * line-section choices. Its StartYear, Life and Seq fields are integers that default to "0", while
 * Quantity defaults to "1". The row title is the line's Name.
 */
private fun tFsbStudyLines(): RecordTable = RecordTable(
    "FsbStudyLines", "بنود الدراسة", "بند",
    listOf(
        RecordField("studyKey", "دراسة", FieldKind.Link, emptyList(), "FsbStudies", true),
        RecordField("Section", "القسم", FieldKind.Choice, PL.feasibilityModelsLineSections, "", true),
        RecordField("Name", "الاسم", FieldKind.Text, emptyList(), "", true),
        RecordField("Amount", "المبلغ", FieldKind.Money, emptyList(), "", false, "0"),
        RecordField("Quantity", "الكمية", FieldKind.Number, emptyList(), "", false, "1"),
        RecordField("Growth", "النمو السنوي %", FieldKind.Number, emptyList(), "", false, "0"),
        RecordField("StartYear", "سنة البدء", FieldKind.Integer, emptyList(), "", false, "0"),
        RecordField("Life", "العمر الإنتاجي", FieldKind.Integer, emptyList(), "", false, "0"),
        RecordField("Seq", "الترتيب", FieldKind.Integer, emptyList(), "", false, "0"),
    ),
    "", false,
) { it["Name"] }

/*
 * Defines the record schemas for studies' risks, experts, credentials, requests, proposals and
 * engagements as private factory functions, each returning a RecordTable built from an internal
 * name, Arabic plural and singular labels, an ordered RecordField list, a string, a boolean and a
 * trailing lambda that derives a record's display title. Tables reach one another only through
 * Link fields whose target is another table's internal name, so renaming a table means updating
 * every target that names it. FsbRequests and FsbProposals point at each other through
 * awardedProposalKey and requestKey. Defaults are always strings, even for Integer and Money
 * fields.
 */
/**
 * Every risk must link to an FsbStudies record because studyKey is required. Likelihood and Impact
 * use identical five-point lists whose keys equal their labels, both defaulting to "3", so
 * changing the scale means editing both lists. This is the only table here that passes false as
 * the boolean argument, and its title is Title alone.
 */
private fun tFsbStudyRisks() = RecordTable("FsbStudyRisks", "المخاطر", "خطر", listOf(
    RecordField("studyKey", "دراسة", FieldKind.Link, linkTable = "FsbStudies", required = true),
    RecordField("Title", "العنوان", FieldKind.Text, required = true),
    RecordField("Category", "الفئة", FieldKind.Choice, PL.feasibilityModelsCategories, default = "market"),
    RecordField("Likelihood", "الاحتمال", FieldKind.Choice,
        listOf("1" to "1", "2" to "2", "3" to "3", "4" to "4", "5" to "5"), default = "3"),
    RecordField("Impact", "الأثر", FieldKind.Choice,
        listOf("1" to "1", "2" to "2", "3" to "3", "4" to "4", "5" to "5"), default = "3"),
    RecordField("Mitigation", "المعالجة", FieldKind.Multiline),
), "", false) { it.get("Title") }

/**
 * This is the only table here that passes a non-empty string ("FSB-E") as the string argument. The
 * title falls back from Name to Code when Name is blank or whitespace: Name "  " with Code "E-7"
 * yields "E-7", and if both are blank the title is blank. CommissionRate has no default here,
 * unlike FsbEngagements where it defaults to "15". YearsExperience, StudiesDone and TeamSize start
 * at "0", and Status starts at "pending".
 */
private fun tFsbExperts() = RecordTable("FsbExperts", "الخبراء والمكاتب", "خبير", listOf(
    RecordField("Code", "الرمز", FieldKind.Text),
    RecordField("Kind", "النوع", FieldKind.Choice, PL.feasibilityModelsExpertKinds, required = true),
    RecordField("Name", "الاسم", FieldKind.Text, required = true),
    RecordField("Headline", "العنوان التعريفي", FieldKind.Text),
    RecordField("Country", "الدولة", FieldKind.Choice, PL.countries),
    RecordField("City", "المدينة", FieldKind.Text),
    RecordField("StudyTypes", "أنواع الدراسات", FieldKind.Text),
    RecordField("Sectors", "القطاعات", FieldKind.Text),
    RecordField("Languages", "اللغات", FieldKind.Text),
    RecordField("YearsExperience", "سنوات الخبرة", FieldKind.Integer, default = "0"),
    RecordField("StudiesDone", "الدراسات المنجزة", FieldKind.Integer, default = "0"),
    RecordField("TeamSize", "حجم الفريق", FieldKind.Integer, default = "0"),
    RecordField("LicenseNo", "رقم الترخيص", FieldKind.Text),
    RecordField("LicenseAuthority", "جهة الترخيص", FieldKind.Text),
    RecordField("LicenseExpiry", "انتهاء الترخيص", FieldKind.Date),
    RecordField("Bio", "نبذة", FieldKind.Multiline),
    RecordField("Email", "البريد الإلكتروني", FieldKind.Email),
    RecordField("Phone", "الهاتف", FieldKind.Phone),
    RecordField("Website", "الموقع الإلكتروني", FieldKind.Text),
    RecordField("DayRate", "السعر اليومي", FieldKind.Money, default = "0"),
    RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, default = "SAR"),
    RecordField("Status", "الحالة", FieldKind.Choice, PL.feasibilityMarketFsExpertStatuses, default = "pending"),
    RecordField("StatusNote", "ملاحظة الحالة", FieldKind.Multiline),
    RecordField("VerifiedAt", "تاريخ التوثيق", FieldKind.DateTime),
    RecordField("CommissionRate", "نسبة العمولة %", FieldKind.Money),
), "FSB-E", true) { it.get("Name").ifBlank { it.get("Code") } }

/**
 * Each credential must belong to an FsbExperts record through the required expertKey. Its Status
 * options are declared inline rather than taken from PL, starting at "pending", and the title is
 * the required Title.
 */
private fun tFsbCredentials() = RecordTable("FsbCredentials", "الوثائق", "وثيقة", listOf(
    RecordField("expertKey", "الخبير", FieldKind.Link, linkTable = "FsbExperts", required = true),
    RecordField("Kind", "النوع", FieldKind.Choice, PL.feasibilityModelsCredentialKinds, required = true),
    RecordField("Title", "العنوان", FieldKind.Text, required = true),
    RecordField("Issuer", "الجهة المصدرة", FieldKind.Text),
    RecordField("Number", "الرقم", FieldKind.Text),
    RecordField("ExpiresOn", "تاريخ الانتهاء", FieldKind.Date),
    RecordField("Status", "الحالة", FieldKind.Choice, listOf(
        "pending" to "قيد المراجعة",
        "accepted" to "مقبول",
        "rejected" to "مرفوض",
    ), default = "pending"),
    RecordField("Note", "ملاحظة", FieldKind.Multiline),
), "", true) { it.get("Title") }

/**
 * ownerKey is required and points at FsbMembers, while studyKey and awardedProposalKey may stay
 * empty. The Kind pairs ("study", "review") are repeated verbatim in FsbEngagements, so a new kind
 * must be added to both lists. DurationDays defaults to "45" and Status to "open". The title
 * prefers Title, falling back to Number when Title is blank.
 */
private fun tFsbRequests() = RecordTable("FsbRequests", "طلبات الدراسات", "طلب", listOf(
    RecordField("Number", "الرقم", FieldKind.Text),
    RecordField("Kind", "النوع", FieldKind.Choice, listOf(
        "study" to "إعداد دراسة",
        "review" to "مراجعة دراسة",
    ), default = "study"),
    RecordField("ownerKey", "صاحب الدراسة", FieldKind.Link, linkTable = "FsbMembers", required = true),
    RecordField("studyKey", "دراسة", FieldKind.Link, linkTable = "FsbStudies"),
    RecordField("Title", "العنوان", FieldKind.Text, required = true),
    RecordField("Sector", "القطاع", FieldKind.Choice, PL.feasibilityModelsSectors, default = "other"),
    RecordField("Country", "الدولة", FieldKind.Choice, PL.countries),
    RecordField("StudyTypes", "أنواع الدراسات", FieldKind.Text),
    RecordField("Description", "الوصف", FieldKind.Multiline),
    RecordField("Budget", "الميزانية", FieldKind.Money, default = "0"),
    RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, default = "SAR"),
    RecordField("Language", "اللغة", FieldKind.Choice, PL.feasibilityModelsLanguages, default = "ar"),
    RecordField("Deadline", "آخر موعد", FieldKind.Date),
    RecordField("DurationDays", "المدة بالأيام", FieldKind.Integer, default = "45"),
    RecordField("Status", "الحالة", FieldKind.Choice, PL.feasibilityMarketFsRequestStatuses, default = "open"),
    RecordField("awardedProposalKey", "العرض المُرسى", FieldKind.Link, linkTable = "FsbProposals"),
    RecordField("EngagementNo", "رقم الارتباط", FieldKind.Text),
), "", true) { it.get("Title").ifBlank { it.get("Number") } }

/**
 * A proposal requires both a request and an expert. Its title joins a fixed Arabic word with Price
 * and Currency separated by spaces, so Price "5000" and Currency "SAR" give "عرض 5000 SAR"; an
 * empty Price leaves two adjacent spaces. Revision starts at "1", Days at "30" and Status at
 * "submitted".
 */
private fun tFsbProposals() = RecordTable("FsbProposals", "العروض", "عرض", listOf(
    RecordField("requestKey", "طلب", FieldKind.Link, linkTable = "FsbRequests", required = true),
    RecordField("expertKey", "الخبير", FieldKind.Link, linkTable = "FsbExperts", required = true),
    RecordField("Price", "السعر", FieldKind.Money, default = "0"),
    RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, default = "SAR"),
    RecordField("Days", "المدة بالأيام", FieldKind.Integer, default = "30"),
    RecordField("Approach", "المنهجية", FieldKind.Multiline),
    RecordField("Team", "فريق العمل", FieldKind.Multiline),
    RecordField("ValidUntil", "صالح حتى", FieldKind.Date),
    RecordField("Revision", "المراجعة", FieldKind.Integer, default = "1"),
    RecordField("Status", "الحالة", FieldKind.Choice, listOf(
        "submitted" to "مقدم",
        "shortlisted" to "في القائمة المختصرة",
        "accepted" to "مقبول",
        "rejected" to "مرفوض",
        "withdrawn" to "مسحوب",
    ), default = "submitted"),
), "", true) { "عرض " + it.get("Price") + " " + it.get("Currency") }

/**
 * An engagement requires both ownerKey and expertKey, while studyKey is optional. CommissionRate
 * defaults to "15" and Status to "draft". OwnerSignedAt, ExpertSignedAt and CompletedAt are
 * DateTime fields with no default, so they start empty. The title uses Title, or Number when Title
 * is blank, matching FsbRequests.
 */
private fun tFsbEngagements() = RecordTable("FsbEngagements", "الارتباطات", "ارتباط", listOf(
    RecordField("Number", "الرقم", FieldKind.Text),
    RecordField("Kind", "النوع", FieldKind.Choice, listOf(
        "study" to "إعداد دراسة",
        "review" to "مراجعة دراسة",
    ), default = "study"),
    RecordField("SourceNo", "رقم المصدر", FieldKind.Text),
    RecordField("ownerKey", "صاحب الدراسة", FieldKind.Link, linkTable = "FsbMembers", required = true),
    RecordField("expertKey", "الخبير", FieldKind.Link, linkTable = "FsbExperts", required = true),
    RecordField("studyKey", "دراسة", FieldKind.Link, linkTable = "FsbStudies"),
    RecordField("Title", "العنوان", FieldKind.Text, required = true),
    RecordField("Scope", "النطاق", FieldKind.Multiline),
    RecordField("Value", "القيمة", FieldKind.Money, default = "0"),
    RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, default = "SAR"),
    RecordField("StartDate", "تاريخ البدء", FieldKind.Date),
    RecordField("EndDate", "تاريخ الانتهاء", FieldKind.Date),
    RecordField("Terms", "الشروط", FieldKind.Multiline),
    RecordField("CommissionRate", "نسبة العمولة %", FieldKind.Money, default = "15"),
    RecordField("Status", "الحالة", FieldKind.Choice, PL.feasibilityMarketFsEngagementStatuses, default = "draft"),
    RecordField("OwnerSignedAt", "توقيع المالك", FieldKind.DateTime),
    RecordField("ExpertSignedAt", "توقيع الخبير", FieldKind.DateTime),
    RecordField("CompletedAt", "تاريخ الإكمال", FieldKind.DateTime),
    RecordField("TerminationReason", "سبب الفسخ", FieldKind.Multiline),
), "", true) { it.get("Title").ifBlank { it.get("Number") } }

/*
 * Declares record-table schemas for investor interest, members and the platform ledger, and for
 * franchise brands, brand documents, franchise opportunities, investors and applications. Each
 * private factory builds a fresh RecordTable from a name, two Arabic labels, an ordered field
 * list, a string, a flag and a trailing lambda that turns a row into its display title. Link
 * fields name their target by the exact string another RecordTable uses as its name, so renaming
 * one table means updating every linkTable that points to it. Choice fields store the first
 * element of each pair and show the Arabic second element. Each default is written as a stored
 * string, so a Choice default must match one of the stored codes.
 */
/**
 * Ties a member to an opportunity through two required links, with Status starting at "new". The
 * title joins amount and currency, so an interest of 5000 in SAR shows as "اهتمام 5000 SAR".
 */
private fun tFsbInterests(): RecordTable = RecordTable(
    "FsbInterests", "اهتمام المستثمرين", "اهتمام",
    listOf(
        RecordField("opportunityKey", "فرصة", FieldKind.Link, linkTable = "FsbOpportunities", required = true),
        RecordField("memberKey", "العضو", FieldKind.Link, linkTable = "FsbMembers", required = true),
        RecordField("Amount", "المبلغ", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, options = PL.currencies, default = "SAR"),
        RecordField("Instrument", "أداة التمويل", FieldKind.Choice, options = PL.feasibilityModelsInstruments, default = "equity"),
        RecordField("Message", "الرسالة", FieldKind.Multiline),
        RecordField("Status", "الحالة", FieldKind.Choice, options = listOf("new" to "جديد", "contacted" to "تم التواصل", "negotiating" to "قيد التفاوض", "committed" to "التزام بالتمويل", "declined" to "معتذر"), default = "new"),
        RecordField("At", "التاريخ", FieldKind.DateTime),
    ),
    "", false,
) { "اهتمام ${it["Amount"]} ${it["Currency"]}" }

/**
 * This is the only table in this group whose string argument is not empty ("FSB-M"). TicketMin and
 * TicketMax both default to "0", and nothing here enforces that the minimum stays below the
 * maximum. The title falls back to Code when Name is blank, so a row with Name "" and Code "A1"
 * shows as "A1".
 */
private fun tFsbMembers(): RecordTable = RecordTable(
    "FsbMembers", "الأعضاء", "عضو",
    listOf(
        RecordField("Code", "الرمز", FieldKind.Text),
        RecordField("Role", "الدور", FieldKind.Choice, options = PL.feasibilityModelsMemberRoles, required = true),
        RecordField("Kind", "النوع", FieldKind.Choice, options = PL.feasibilityModelsMemberKinds, default = "company"),
        RecordField("Name", "الاسم", FieldKind.Text, required = true),
        RecordField("Country", "الدولة", FieldKind.Choice, options = PL.countries),
        RecordField("City", "المدينة", FieldKind.Text),
        RecordField("Email", "البريد الإلكتروني", FieldKind.Email),
        RecordField("Phone", "الهاتف", FieldKind.Phone),
        RecordField("Sectors", "القطاعات", FieldKind.Text),
        RecordField("TicketMin", "أدنى تمويل", FieldKind.Money, default = "0"),
        RecordField("TicketMax", "أعلى تمويل", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, options = PL.currencies, default = "SAR"),
        RecordField("Notes", "ملاحظات", FieldKind.Multiline),
    ),
    "FSB-M", true,
) { it["Name"].ifBlank { it["Code"] } }

/**
 * Kind is the only required field, and its choices come from the PL list of ledger filters.
 * Amount, Commission and Share all default to "0" and are stored separately, so no total is
 * computed here. The title is Number alone, with no fallback like the one the members table has.
 */
private fun tFsbLedger(): RecordTable = RecordTable(
    "FsbLedger", "حركات المنصة", "حركة",
    listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("At", "التاريخ", FieldKind.DateTime),
        RecordField("Kind", "النوع", FieldKind.Choice, options = PL.feasibilityMarketFsLedgerFilters, required = true),
        RecordField("RefNo", "رقم المرجع", FieldKind.Text),
        RecordField("expertKey", "الخبير", FieldKind.Link, linkTable = "FsbExperts"),
        RecordField("memberKey", "العضو", FieldKind.Link, linkTable = "FsbMembers"),
        RecordField("Currency", "العملة", FieldKind.Choice, options = PL.currencies, default = "SAR"),
        RecordField("Amount", "المبلغ", FieldKind.Money, default = "0"),
        RecordField("Commission", "العمولة", FieldKind.Money, default = "0"),
        RecordField("Share", "الحصة", FieldKind.Money, default = "0"),
        RecordField("Method", "طريقة الدفع", FieldKind.Text),
        RecordField("Note", "ملاحظة", FieldKind.Multiline),
    ),
    "", false,
) { it["Number"] }

/**
 * Status starts at "pending", and its codes "verified" and "rejected" are the states a brand moves
 * to. The title is Name, which is required.
 */
private fun tFrBrands(): RecordTable = RecordTable(
    "FrBrands", "العلامات التجارية", "علامة تجارية",
    listOf(
        RecordField("Name", "الاسم", FieldKind.Text, required = true),
        RecordField("Owner", "المالك", FieldKind.Text, required = true),
        RecordField("Country", "الدولة", FieldKind.Choice, options = PL.countries, required = true),
        RecordField("Sector", "القطاع", FieldKind.Choice, options = PL.franchiseCatalogSectors, required = true),
        RecordField("Trademark", "العلامة المسجلة", FieldKind.Text),
        RecordField("RightsTerritory", "نطاق الحقوق", FieldKind.Text),
        RecordField("Website", "الموقع الإلكتروني", FieldKind.Text),
        RecordField("Description", "الوصف", FieldKind.Multiline),
        RecordField("Status", "الحالة", FieldKind.Choice, options = listOf("pending" to "بانتظار التوثيق", "verified" to "موثق", "rejected" to "مرفوض"), default = "pending"),
    ),
    "", true,
) { it["Name"] }

/**
 * Each document must link to a brand in "FrBrands". ReviewStatus reuses "pending" and "rejected"
 * but uses "accepted" where brands use "verified". The title prefers Type and falls back to
 * Reference, though both are required.
 */
private fun tFrDocuments(): RecordTable = RecordTable(
    "FrDocuments", "وثائق العلامات", "وثيقة",
    listOf(
        RecordField("brandKey", "علامة تجارية", FieldKind.Link, linkTable = "FrBrands", required = true),
        RecordField("Type", "النوع", FieldKind.Text, required = true),
        RecordField("Reference", "المرجع", FieldKind.Text, required = true),
        RecordField("Expiration", "تاريخ الانتهاء", FieldKind.Date),
        RecordField("ReviewStatus", "حالة المراجعة", FieldKind.Choice, options = listOf("pending" to "بانتظار التوثيق", "accepted" to "مقبول", "rejected" to "مرفوض"), default = "pending"),
    ),
    "", true,
) { it["Type"].ifBlank { it["Reference"] } }

/**
 * Currency is required here instead of defaulting to "SAR" as it does in the other tables.
 * RoyaltyPercent is a Number, not Money, and holds a percentage that defaults to "0".
 */
private fun tFrOpportunities(): RecordTable = RecordTable(
    "FrOpportunities", "فرص الامتياز", "فرصة امتياز",
    listOf(
        RecordField("brandKey", "علامة تجارية", FieldKind.Link, linkTable = "FrBrands", required = true),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Country", "الدولة", FieldKind.Choice, options = PL.countries, required = true),
        RecordField("Sector", "القطاع", FieldKind.Choice, options = PL.franchiseCatalogSectors, required = true),
        RecordField("Currency", "العملة", FieldKind.Choice, options = PL.currencies, required = true),
        RecordField("MinimumCapital", "الحد الأدنى لرأس المال", FieldKind.Money, default = "0"),
        RecordField("InitialFee", "رسوم الامتياز الأولية", FieldKind.Money, default = "0"),
        RecordField("RoyaltyPercent", "نسبة الإتاوة %", FieldKind.Number, default = "0"),
        RecordField("ProjectedReturns", "العوائد المتوقعة", FieldKind.Multiline),
        RecordField("Disclosure", "وثيقة الإفصاح", FieldKind.Multiline),
        RecordField("Status", "الحالة", FieldKind.Choice, options = listOf("draft" to "مسودة", "published" to "منشورة", "closed" to "مغلقة"), default = "draft"),
    ),
    "", true,
) { it["Title"] }

/**
 * Kind has its own inline choices, "individual" or "company", rather than a PL list. Email is
 * required here, unlike in the members table.
 */
private fun tFrInvestors(): RecordTable = RecordTable(
    "FrInvestors", "المستثمرون", "مستثمر",
    listOf(
        RecordField("Name", "الاسم", FieldKind.Text, required = true),
        RecordField("Country", "الدولة", FieldKind.Choice, options = PL.countries, required = true),
        RecordField("Email", "البريد الإلكتروني", FieldKind.Email, required = true),
        RecordField("Kind", "النوع", FieldKind.Choice, options = listOf("individual" to "فرد", "company" to "شركة"), required = true),
        RecordField("AvailableCapital", "رأس المال المتاح", FieldKind.Money, default = "0"),
    ),
    "", true,
) { it["Name"] }

/**
 * The title shows only the first 40 characters of Message. A 100-character message is cut to 40,
 * and an empty message leaves just the fixed prefix.
 */
private fun tFrApplications(): RecordTable = RecordTable(
    "FrApplications", "طلبات الامتياز", "طلب",
    listOf(
        RecordField("opportunityKey", "فرصة امتياز", FieldKind.Link, linkTable = "FrOpportunities", required = true),
        RecordField("investorKey", "مستثمر", FieldKind.Link, linkTable = "FrInvestors", required = true),
        RecordField("Message", "الرسالة", FieldKind.Multiline),
        RecordField("Status", "الحالة", FieldKind.Choice, options = listOf("submitted" to "مقدم", "reviewing" to "قيد المراجعة", "approved" to "مقبول", "rejected" to "مرفوض"), default = "submitted"),
    ),
    "", true,
) { "طلب امتياز — ${it["Message"].take(40)}" }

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
            label             = "طلب",
            kind                = FieldKind.Link,
            linkTable        = "FrApplications",
            required            = true
        ),
        RecordField(
            name                = "Terms",
            label             = "الشروط",
            kind                = FieldKind.Multiline,
            required            = true
        ),
        RecordField(
            name                = "SigningProviderReference",
            label             = "مرجع التوقيع الخارجي",
            kind                = FieldKind.Text
        ),
        RecordField(
            name                = "Status",
            label             = "الحالة",
            kind                = FieldKind.Choice,
            options             = listOf("draft" to "مسودة", "external_reference_recorded" to "مرجع توقيع خارجي مسجل"),
            default             = "draft"
        ),
        RecordField(
            name                = "SignedAt",
            label             = "تاريخ التوقيع",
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
        RecordField("agreementKey", "اتفاقية", FieldKind.Link, linkTable = "FrAgreements", required = true),
        RecordField("Country",      "الدولة",      FieldKind.Choice, options = PL.countries, required = true),
        RecordField("City",         "المدينة",     FieldKind.Text,  required = true),
        RecordField("Address",      "العنوان",    FieldKind.Multiline),
        RecordField("Status",       "الحالة",     FieldKind.Choice, options = listOf("planned" to "مخطط", "open" to "مفتوح", "closed" to "مغلقة"), default = "planned"),
        RecordField("TrainingStatus", "حالة التدريب", FieldKind.Choice, options = listOf("pending" to "لم يبدأ", "in_progress" to "جارٍ", "done" to "مكتمل"), default = "pending"),
        RecordField("QualityStatus",  "حالة الجودة",  FieldKind.Choice, options = listOf("pending" to "لم يبدأ", "in_progress" to "جارٍ", "done" to "مكتمل"), default = "pending"),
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
        RecordField("agreementKey", "اتفاقية", FieldKind.Link, linkTable = "FrAgreements", required = true),
        RecordField("Kind",          "النوع",      FieldKind.Choice, options = listOf("initial_fee" to "رسوم امتياز", "royalty" to "إتاوة دورية", "commission" to "عمولة منصة"), required = true),
        RecordField("Amount",        "المبلغ",    FieldKind.Money, required = true),
        RecordField("Currency",      "العملة",     FieldKind.Choice, options = PL.currencies, required = true),
        RecordField("ExternalReference", "المرجع الخارجي", FieldKind.Text, required = true),
        RecordField("Status",        "الحالة",     FieldKind.Choice, options = listOf("unverified" to "غير مؤكّد", "verified" to "موثق"), default = "unverified"),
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
        RecordField("Status",  "الحالة",   FieldKind.Choice, options = listOf("pending" to "بانتظار التوثيق", "verified" to "موثق", "rejected" to "مرفوض"), default = "pending"),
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
        RecordField("Kind",                  "النوع",                    FieldKind.Choice,     options = PL.universitiesCatalogKinds,          default = "public"),
        RecordField("Country",               "الدولة",                   FieldKind.Choice,     options = PL.countries,                   default = "SA"),
        RecordField("City",                  "المدينة",                  FieldKind.Text),
        RecordField("Website",               "الموقع الإلكتروني",        FieldKind.Text),
        RecordField("EmailDomain",           "نطاق البريد الرسمي",       FieldKind.Email),
        RecordField("AccreditationBody",     "جهة الاعتماد",             FieldKind.Text),
        RecordField("AccreditationReference","مرجع الاعتماد",            FieldKind.Text),
        RecordField("ContactEmail",          "بريد التواصل",             FieldKind.Email),
        RecordField("Faculties",             "الكليات",                  FieldKind.Multiline),
        RecordField("StudentCount",          "عدد الطلاب",               FieldKind.Integer,    required = true),
        RecordField("Verification",          "التحقق",                   FieldKind.Choice,     options = listOf("pending" to "بانتظار التوثيق", "verified" to "موثقة", "rejected" to "مرفوض"), default = "pending"),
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
        RecordField("universityKey",    "جامعة",                   FieldKind.Link,     linkTable = "UnUniversities"),
        RecordField("Title",            "العنوان",                 FieldKind.Text,     required = true),
        RecordField("Field",            "المجال",                  FieldKind.Choice,   options = PL.universitiesCatalogFields,   default = "business"),
        RecordField("Level",            "المستوى",                 FieldKind.Choice,   options = PL.universitiesCatalogLevels,   default = "bachelor"),
        RecordField("Language",         "اللغة",                   FieldKind.Text,     default = "العربية"),
        RecordField("Mode",             "الطريقة",                 FieldKind.Choice,   options = PL.universitiesCatalogModes,    default = "onsite"),
        RecordField("DurationMonths",   "المدة بالأشهر",           FieldKind.Integer,  default = "48"),
        RecordField("Tuition",          "الرسوم الدراسية",        FieldKind.Money,    required = true),
        RecordField("Currency",         "العملة",                  FieldKind.Choice,   options = PL.currencies,                    default = "SAR"),
        RecordField("Seats",            "المقاعد",                 FieldKind.Integer,  default = "30"),
        RecordField("IntakeDate",       "موعد القبول",             FieldKind.Date),
        RecordField("Requirements",     "المتطلبات",               FieldKind.Multiline),
        RecordField("Status",           "الحالة",                  FieldKind.Choice,   options = listOf("draft" to "مسودة", "open" to "مفتوح", "closed" to "مغلق"), default = "draft"),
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
        RecordField("universityKey", "جامعة",       FieldKind.Link,     linkTable  = "UnUniversities"),
        RecordField("Partner",       "الشريك",     FieldKind.Text,     required      = true),
        RecordField("Scope",         "النطاق",     FieldKind.Choice,   options       = PL.universitiesCatalogPartnershipScopes),
        RecordField("StartDate",     "تاريخ البدء", FieldKind.Date),
        RecordField("EndDate",       "تاريخ الانتهاء", FieldKind.Date),
        RecordField("Notes",         "ملاحظات",   FieldKind.Multiline),
        RecordField("Status",        "الحالة",    FieldKind.Choice,  options       = listOf("draft" to "مسودة", "active" to "سارية", "ended" to "منتهية"), default = "draft"),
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
        RecordField("universityKey",     "جامعة",               FieldKind.Link,     linkTable = "UnUniversities"),
        RecordField("Course",            "المقرر",              FieldKind.Text,     required     = true),
        RecordField("Instructor",        "المحاضر",             FieldKind.Text),
        RecordField("InstructorEmail",   "بريد المحاضر",        FieldKind.Email),
        RecordField("Seats",             "المقاعد",            FieldKind.Integer,  default     = "30"),
        RecordField("Term",              "الفصل الدراسي",              FieldKind.Text),
        RecordField("StartDate",         "تاريخ البدء",             FieldKind.Date),
        RecordField("EndDate",           "تاريخ الانتهاء",               FieldKind.Date),
        RecordField("Notes",             "ملاحظات",                FieldKind.Multiline),
        RecordField("Status",            "الحالة",                  FieldKind.Choice,   options     = listOf("requested" to "مطلوبة", "approved" to "معتمدة", "active" to "سارية", "ended" to "منتهية", "rejected" to "مرفوض"), default = "requested"),
    ),
    "",
    true
) { it["Course"] }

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
        RecordField("DisplayName", "الاسم الظاهر", FieldKind.Text, required = true),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries, default = "SA"),
        RecordField("universityKey", "جامعة", FieldKind.Link, linkTable = "UnUniversities"),
        RecordField("Major", "التخصص", FieldKind.Text),
        RecordField(
            "Level",
            "المستوى",
            FieldKind.Choice,
            PL.universitiesCatalogLevels,
            default = "bachelor"
        ),
        RecordField("StudyYear", "السنة الدراسية", FieldKind.Integer, default = "1"),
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
            ), default = "unverified"
        ),
        RecordField(
            "Status", "الحالة", FieldKind.Choice, listOf(
                "studying" to "منتظم", "graduated" to "خريج", "withdrawn" to "منسحب"
            ), default = "studying"
        )
    ),
    codePrefix = "",
    stampsCreatedAt = true,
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
            ), default = "submitted"
        )
    ),
    codePrefix = "",
    stampsCreatedAt = true,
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
        RecordField("ProviderKind", "نوع الجهة المانحة", FieldKind.Choice, PL.universitiesCatalogProviderKinds, default = "company"),
        RecordField("ProviderName", "الجهة المانحة", FieldKind.Text),
        RecordField("universityKey", "جامعة", FieldKind.Link, linkTable = "UnUniversities"),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Field", "المجال", FieldKind.Choice, PL.universitiesCatalogFields),
        RecordField("Level", "المستوى", FieldKind.Choice, PL.universitiesCatalogLevels),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries),
        RecordField("Coverage", "التغطية", FieldKind.Choice, PL.universitiesCatalogCoverages, default = "full"),
        RecordField("Amount", "المبلغ", FieldKind.Money, required = true),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, default = "SAR"),
        RecordField("Seats", "المقاعد", FieldKind.Integer, default = "1"),
        RecordField("Deadline", "آخر موعد", FieldKind.Date),
        RecordField("Criteria", "الشروط", FieldKind.Multiline),
        RecordField(
            "Status", "الحالة", FieldKind.Choice, listOf(
                "draft" to "مسودة", "open" to "مفتوح", "closed" to "مغلق"
            ), default = "draft"
        )
    ),
    codePrefix = "", stampsCreatedAt = true,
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
            ), default = "submitted"
        )
    ),
    codePrefix = "", stampsCreatedAt = true,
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
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Department", "الإدارة", FieldKind.Text),
        RecordField("Field", "المجال", FieldKind.Choice, PL.universitiesCatalogFields, default = "business"),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries, default = "SA"),
        RecordField("City", "المدينة", FieldKind.Text),
        RecordField("Mode", "الطريقة", FieldKind.Choice, PL.universitiesCatalogModes, default = "onsite"),
        RecordField("DurationWeeks", "المدة بالأسابيع", FieldKind.Integer, default = "8"),
        RecordField("Paid", "المدفوع", FieldKind.Bool),
        RecordField("Stipend", "المكافأة", FieldKind.Money, required = true),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, default = "SAR"),
        RecordField("Seats", "المقاعد", FieldKind.Integer, default = "1"),
        RecordField("StartDate", "تاريخ البدء", FieldKind.Date),
        RecordField("Supervisor", "المشرف", FieldKind.Text),
        RecordField("Requirements", "المتطلبات", FieldKind.Multiline),
        RecordField(
            "Status", "الحالة", FieldKind.Choice, listOf(
                "draft" to "مسودة", "open" to "مفتوح", "closed" to "مغلق"
            ), default = "draft"
        )
    ),
    codePrefix = "", stampsCreatedAt = true,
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
            ), default = "submitted"
        ),
        RecordField("Hours", "الساعات المنجزة", FieldKind.Integer, required = true),
        RecordField(
            "Evaluation", "التقييم", FieldKind.Choice, listOf(
                "1" to "★", "2" to "★★", "3" to "★★★", "4" to "★★★★", "5" to "★★★★★"
            ), required = true
        ),
        RecordField("SupervisorNote", "ملاحظة المشرف", FieldKind.Multiline),
        RecordField("CompletedAt", "تاريخ الإكمال", FieldKind.DateTime)
    ),
    codePrefix = "", stampsCreatedAt = true,
    titleOf = { "تدريب — " + it.get("Hours") + " ساعة" }
)

// Record tables for university projects and the workforce module: job listings, applications,
// profiles, organizations, engagements, training programmes and contracts.

/*
 * Each private function builds one RecordTable that describes a record type: its key, Arabic
 * plural and singular labels, an ordered list of fields, and a titleOf lambda that turns a record
 * into a display title through get. Every field carries its kind, an Arabic label, and optionally
 * choices, a string default and a required flag. Tables refer to each other only by table name
 * through linkTarget on Link fields. Organizations are linked from jobs, engagements and training;
 * applications join a job to a profile; contracts hang off an application. Choice values come
 * either from shared PL lists or from inline pairs that map a stored value to its Arabic label.
 */
private fun tUnProjects() = RecordTable(
    "UnProjects", "مشروعات التخرج والبحث", "مشروع",
    listOf(
        RecordField("Kind", "النوع", FieldKind.Choice, PL.universitiesCatalogProjectKinds, default = "graduation"),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Sponsor", "الجهة الراعية", FieldKind.Text),
        RecordField("universityKey", "جامعة", FieldKind.Link, linkTable = "UnUniversities"),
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
        RecordField("organizationKey", "جهة", FieldKind.Link, linkTable = "WfOrganizations", required = true),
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
        RecordField("jobKey", "وظيفة", FieldKind.Link, linkTable = "WfJobs", required = true),
        RecordField("profileKey", "ملف كفاءة", FieldKind.Link, linkTable = "WfProfiles", required = true),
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
        RecordField("organizationKey", "جهة", FieldKind.Link, linkTable = "WfOrganizations", required = true),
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
        RecordField("providerKey", "مقدم الخدمة", FieldKind.Link, linkTable = "WfOrganizations", required = true),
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
        RecordField("applicationKey", "طلب توظيف", FieldKind.Link, linkTable = "WfApplications", required = true),
        RecordField("Terms", "الشروط", FieldKind.Multiline, required = true),
        RecordField("Status", "الحالة", FieldKind.Text, default = "draft"),
    ),
    "", true,
    // Contracts are titled by the start of their terms.
    titleOf = { "عقد — " + it.get("Terms").take(40) },
)

/*
 * Declares the schemas for the ideas and geo-commerce tables as private factory functions. Each
 * function returns a fresh RecordTable built from a table name, two labels, a list of RecordField
 * definitions and a titleOf lambda that reads a record through get to produce its display title.
 * Child tables reach their parent through a Link field whose linkTo string must equal the parent
 * table's first argument ("Ideas" or "GcListings"). Choice fields store the first string of each
 * pair and show the second, so every defaultValue must be one of the first strings, as "concept"
 * is for Stage. Defaults are always strings, even for Number, Money and Bool fields, as with "0"
 * for AreaSqm and Price.
 */
// ---- Ideas ----
private fun tIdeas() = RecordTable(
    "Ideas", "الأفكار", "فكرة", listOf(
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries, required = true),
        RecordField("Sector", "القطاع", FieldKind.Choice, PL.ideasCatalogSectors, required = true),
        RecordField("Stage", "المرحلة", FieldKind.Choice, listOf("concept" to "تصور أولي", "research" to "بحث", "prototype" to "نموذج أولي", "validated" to "تم التحقق", "market" to "جاهز للسوق", "scale" to "توسع"), default = "concept"),
        RecordField("Visibility", "الظهور", FieldKind.Choice, listOf("private" to "خاصة", "restricted" to "مقيدة", "public" to "عامة"), default = "private"),
        RecordField("Status", "الحالة", FieldKind.Choice, listOf("draft" to "مسودة", "published" to "منشورة", "archived" to "مؤرشفة"), default = "draft"),
        RecordField("PublicSummary", "الملخص العام (30 حرفًا على الأقل للنشر)", FieldKind.Multiline),
        RecordField("IdeaSecret", "وصف الفكرة السري (يُشفَّر في خزنة ويندوز عند الإنشاء)", FieldKind.Multiline),
    ), "", true,
    titleOf = { it.get("Title") },
)

/**
 * Each milestone belongs to one idea through ideaKey, which is required and linked to "Ideas".
 * State starts at "planned", one of the three codes it lists.
 */
private fun tIdeasMilestones() = RecordTable(
    "IdeasMilestones", "مراحل التنفيذ", "مرحلة", listOf(
        RecordField("ideaKey", "فكرة", FieldKind.Link, linkTable = "Ideas", required = true),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("State", "الحالة", FieldKind.Choice, listOf("planned" to "مخطط", "in_progress" to "قيد التنفيذ", "done" to "تم"), default = "planned"),
    ), "", true,
    titleOf = { it.get("Title") },
)

/**
 * Category is required and has no default, so a new evidence row has no category until one is
 * picked. The title comes from Reference, which is also required, so a filled-in row never shows
 * an empty title.
 */
private fun tIdeasEvidence() = RecordTable(
    "IdeasEvidence", "أدلة الملكية الفكرية", "دليل", listOf(
        RecordField("ideaKey", "فكرة", FieldKind.Link, linkTable = "Ideas", required = true),
        RecordField("Category", "الفئة", FieldKind.Choice, listOf(
            "patent" to "براءة اختراع",
            "trademark" to "شهادة تسجيل علامة",
            "copyright" to "حقوق مؤلف",
            "trade_secret" to "سر تجاري",
            "design" to "التصميم والفنون",
            "other" to "أخرى",
        ), required = true),
        RecordField("Reference", "المرجع", FieldKind.Text, required = true),
        RecordField("Note", "ملاحظة", FieldKind.Multiline),
    ), "", true,
    titleOf = { it.get("Reference") },
)

/**
 * The title is a fixed prefix followed by at most 40 characters of Message; a 100-character
 * message shows only its first 40, and a shorter one shows in full. Message is optional, so an
 * empty message leaves the prefix alone as the title.
 */
private fun tIdeasInterests() = RecordTable(
    "IdeasInterests", "طلبات الاهتمام", "طلب اهتمام", listOf(
        RecordField("ideaKey", "فكرة", FieldKind.Link, linkTable = "Ideas", required = true),
        RecordField("Kind", "النوع", FieldKind.Choice, listOf("investment" to "الاستثمار والتمويل", "partnership" to "شراكة", "license" to "ترخيص", "acquisition" to "استحواذ", "development" to "تطوير الابتكار"), required = true),
        RecordField("Message", "الرسالة", FieldKind.Multiline),
        RecordField("State", "الحالة", FieldKind.Choice, listOf("submitted" to "مقدم", "reviewing" to "قيد المراجعة", "declined" to "معتذر", "accepted" to "مقبول"), default = "submitted"),
    ), "", true,
    titleOf = { "اهتمام — ${it.get("Message").take(40)}" },
)

/**
 * NdaRequired defaults to the string "1" in a Bool field. NdaAcceptedAt and ExpiresAt have no
 * default, so both start empty when an invitation is created. The title is the recipient id, which
 * is required.
 */
private fun tIdeasAccess() = RecordTable(
    "IdeasAccess", "دعوات الاطلاع", "دعوة", listOf(
        RecordField("ideaKey", "فكرة", FieldKind.Link, linkTable = "Ideas", required = true),
        RecordField("RecipientId", "المستلم", FieldKind.Text, required = true),
        RecordField("NdaRequired", "يتطلب اتفاقية سرية", FieldKind.Bool, default = "1"),
        RecordField("NdaAcceptedAt", "قبول اتفاقية السرية", FieldKind.DateTime),
        RecordField("State", "الحالة", FieldKind.Choice, listOf("invited" to "مدعو", "accepted" to "مقبول", "revoked" to "ملغاة"), default = "invited"),
        RecordField("ExpiresAt", "ينتهي في", FieldKind.DateTime),
    ), "", true,
    titleOf = { it.get("RecipientId") },
)

// ---- Geo-Commerce ----
private fun tGcListings() = RecordTable(
    "GcListings", "الإعلانات", "إعلان", listOf(
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Kind", "النوع", FieldKind.Choice, PL.geoCommerceCatalogTypes, required = true),
        RecordField("Deal", "نوع الصفقة", FieldKind.Choice, PL.geoCommerceCatalogDeals, required = true),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries, required = true),
        RecordField("PlaceGeoId", "رمز الموقع الجغرافي", FieldKind.Text),
        RecordField("Latitude", "خط العرض", FieldKind.Number),
        RecordField("Longitude", "خط الطول", FieldKind.Number),
        RecordField("MapUrl", "رابط الخريطة", FieldKind.Text),
        RecordField("AreaSqm", "المساحة م²", FieldKind.Number, default = "0"),
        RecordField("Locality", "الحي / المنطقة", FieldKind.Text),
        RecordField("Description", "الوصف", FieldKind.Multiline),
        RecordField("Price", "السعر", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, default = "USD"),
        RecordField("Status", "الحالة", FieldKind.Choice, listOf("draft" to "مسودة", "submitted" to "مُرسل للمراجعة", "closed" to "مغلق"), default = "draft"),
    ), "", true,
    titleOf = { it.get("Title") },
)

/**
 * The title uses Label and falls back to Url when Label is empty or only whitespace, because
 * ifBlank covers both cases. Url is required, so the fallback has a value on any filled-in row.
 */
private fun tGcMedia() = RecordTable(
    "GcMedia", "الصور والوسائط", "وسيط", listOf(
        RecordField("listingKey", "إعلان", FieldKind.Link, linkTable = "GcListings", required = true),
        RecordField("Url", "الرابط", FieldKind.Text, required = true),
        RecordField("Kind", "النوع", FieldKind.Choice, listOf("image" to "صورة", "video" to "مكالمة مرئية", "tour3d" to "جولة افتراضية"), required = true),
        RecordField("Label", "الوصف", FieldKind.Text),
    ), "", true,
    titleOf = { it.get("Label").ifBlank { it.get("Url") } },
)

/**
 * Unlike the other choices here, each Kind pair uses the same string for the stored code and the
 * label. Message is required, and the title shows at most its first 60 characters.
 */
private fun tGcContacts() = RecordTable(
    "GcContacts", "الاستفسارات والعروض", "رسالة", listOf(
        RecordField("listingKey", "إعلان", FieldKind.Link, linkTable = "GcListings", required = true),
        RecordField("Message", "الرسالة", FieldKind.Multiline, required = true),
        RecordField("Kind", "النوع", FieldKind.Choice, listOf("inquiry" to "inquiry", "negotiation" to "negotiation", "offer" to "offer"), required = true),
        RecordField("Status", "الحالة", FieldKind.Choice, listOf("draft" to "مسودة", "received" to "مستلم", "closed" to "مغلق"), default = "draft"),
    ), "", true,
    titleOf = { it.get("Message").take(60) },
)

/**
 * ParentGeoId is plain text, not a Link, so it names no table and is not tied to any row. Status
 * starts at "pending".
 */
private fun tGcLocationSuggestions() = RecordTable(
    "GcLocationSuggestions", "اقتراحات المواقع", "اقتراح", listOf(
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries, required = true),
        RecordField("ParentGeoId", "الموقع الأب", FieldKind.Text),
        RecordField("Name", "الاسم", FieldKind.Text, required = true),
        RecordField("Detail", "التفاصيل", FieldKind.Multiline),
        RecordField("Status", "الحالة", FieldKind.Choice, listOf("pending" to "بانتظار المراجعة", "reviewed" to "تمت المراجعة", "rejected" to "مرفوض"), default = "pending"),
    ), "", true,
    titleOf = { it.get("Name") },
)

/*
 * Declares the record tables for a feasibility-study marketplace: payment milestones, meetings,
 * study reviews, expert ratings, disputes and investment opportunities. Each private builder
 * returns a RecordTable that pairs a collection name and Arabic labels with an ordered field list,
 * where Choice fields carry value-to-label pairs and Link fields name the target collection
 * through linkTo. The tables join by collection name: milestones point at FsbEngagements, disputes
 * at FsbMilestones, reviews and opportunities at FsbStudies, and reviews and ratings at
 * FsbExperts. Meetings, ratings and disputes instead hold the engagement as a plain EngagementNo
 * text field. Each table's title lambda turns a SyncedRecord into its display text, and only
 * disputes and opportunities set hubOnly to true.
 */
/** عنوان الارتباط: العنوان، أو الرقم إن كان العنوان فارغاً. */
private fun tFsbEngagementsTitle(r: SyncedRecord): String {
    // The record's indexed get returns a String here, since ifBlank is called on it and the
    // function returns it as a String, so no null check is needed before the fallback.
    val title = r["Title"]
    // ifBlank treats both an empty value and a whitespace-only value as missing. For example,
    // Title "Market plan" with Number "E-7" returns "Market plan", while Title "" or "   " returns
    // "E-7". The Number value is returned unchanged, so a record with both fields blank gets a
    // blank title. tFsbOpportunities and tFsbMeetings use the same ifBlank fallback in their own
    // title lambdas, with Number and EngagementNo as the fallbacks.
    return title.ifBlank { r["Number"] }
}

/** مراحل الدفع — يحفظ تمويل كل مرحلة وتسليمها والإفراج عن مبلغها. */
private fun tFsbMilestones(): RecordTable = RecordTable(
    name = "FsbMilestones",
    title = "مراحل الدفع",
    singular = "مرحلة",
    fields = listOf(
        RecordField("engagementKey", "ارتباط", FieldKind.Link, linkTable = "FsbEngagements", required = true),
        RecordField("Seq", "الترتيب", FieldKind.Integer, default = "1"),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Amount", "المبلغ", FieldKind.Money, default = "0"),
        RecordField("DueDate", "تاريخ الاستحقاق", FieldKind.Date),
        RecordField(
            "Status", "الحالة", FieldKind.Choice, default = "pending",
            options = listOf(
                "pending" to "قيد المراجعة",
                "funded" to "ممول ومحجوز",
                "delivered" to "مُسلّم بانتظار القبول",
                "released" to "مُفرج عنه",
                "refunded" to "مسترد",
                "disputed" to "متنازع عليه",
            ),
        ),
        RecordField("Deliverable", "المُسلَّم", FieldKind.Multiline),
        RecordField("Refunded", "المسترد", FieldKind.Money, default = "0"),
        RecordField("FundedAt", "تاريخ التمويل", FieldKind.DateTime),
        RecordField("DeliveredAt", "تاريخ التسليم", FieldKind.DateTime),
        RecordField("ReleasedAt", "تاريخ الإفراج", FieldKind.DateTime),
    ),
    "",
    stampsCreatedAt = false,
    titleOf = { it["Title"] },
)

/** الاجتماعات. */
private fun tFsbMeetings(): RecordTable = RecordTable(
    name = "FsbMeetings",
    title = "الاجتماعات",
    singular = "اجتماع",
    fields = listOf(
        RecordField("EngagementNo", "رقم الارتباط", FieldKind.Text, required = true),
        RecordField("At", "التاريخ", FieldKind.DateTime),
        RecordField("Minutes", "المدة بالدقائق", FieldKind.Integer, default = "60"),
        RecordField("Mode", "الطريقة", FieldKind.Choice, default = "online", options = PL.feasibilityModelsMeetingModes),
        RecordField("Topic", "الموضوع", FieldKind.Multiline),
        RecordField("Link", "الرابط", FieldKind.Text),
        RecordField(
            "Status", "الحالة", FieldKind.Choice, default = "scheduled",
            options = listOf("scheduled" to "مجدول", "done" to "تم", "cancelled" to "ملغى"),
        ),
        RecordField("Notes", "ملاحظات", FieldKind.Multiline),
    ),
    "",
    stampsCreatedAt = false,
    titleOf = { it["Topic"].ifBlank { it["EngagementNo"] } },
)

/** مراجعات الدراسات — يقيّم الخبير السوق والجوانب الفنية والمالية والقانونية ويبدي رأيه. */
private fun tFsbStudyReviews(): RecordTable = RecordTable(
    name = "FsbStudyReviews",
    title = "مراجعات الدراسات",
    singular = "مراجعة",
    fields = listOf(
        RecordField("studyKey", "دراسة", FieldKind.Link, linkTable = "FsbStudies", required = true),
        RecordField("expertKey", "الخبير", FieldKind.Link, linkTable = "FsbExperts", required = true),
        RecordField("EngagementNo", "رقم الارتباط", FieldKind.Text),
        RecordField(
            "Market", "دراسة السوق", FieldKind.Choice,
            options = listOf("1" to "1", "2" to "2", "3" to "3", "4" to "4", "5" to "5"), default = "0",
        ),
        RecordField(
            "Technical", "الدراسة الفنية", FieldKind.Choice,
            options = listOf("1" to "1", "2" to "2", "3" to "3", "4" to "4", "5" to "5"), default = "0",
        ),
        RecordField(
            "Financial", "الدراسة المالية", FieldKind.Choice,
            options = listOf("1" to "1", "2" to "2", "3" to "3", "4" to "4", "5" to "5"), default = "0",
        ),
        RecordField(
            "Legal", "الدراسة القانونية", FieldKind.Choice,
            options = listOf("1" to "1", "2" to "2", "3" to "3", "4" to "4", "5" to "5"), default = "0",
        ),
        RecordField("Overall", "التقييم الإجمالي", FieldKind.Number, default = "0"),
        RecordField("Verdict", "الرأي", FieldKind.Choice, default = "conditional", options = PL.feasibilityModelsVerdicts),
        RecordField("Comments", "الملاحظات", FieldKind.Multiline),
        RecordField("At", "التاريخ", FieldKind.DateTime),
    ),
    "",
    stampsCreatedAt = false,
    titleOf = { "مراجعة — ${it["Verdict"]}" },
)

/** تقييم الخبراء وردودهم. */
private fun tFsbRatings(): RecordTable = RecordTable(
    name = "FsbRatings",
    title = "تقييم الخبراء",
    singular = "تقييم",
    fields = listOf(
        RecordField("EngagementNo", "رقم الارتباط", FieldKind.Text, required = true),
        RecordField("expertKey", "الخبير", FieldKind.Link, linkTable = "FsbExperts", required = true),
        RecordField("Reviewer", "المقيّم", FieldKind.Text),
        RecordField(
            "Rating", "التقييم العام", FieldKind.Choice,
            options = listOf("1" to "★", "2" to "★★", "3" to "★★★", "4" to "★★★★", "5" to "★★★★★"),
            required = true,
        ),
        RecordField(
            "Quality", "الجودة", FieldKind.Choice,
            options = listOf("1" to "★", "2" to "★★", "3" to "★★★", "4" to "★★★★", "5" to "★★★★★"),
            default = "0",
        ),
        RecordField(
            "Timeliness", "الالتزام بالوقت", FieldKind.Choice,
            options = listOf("1" to "★", "2" to "★★", "3" to "★★★", "4" to "★★★★", "5" to "★★★★★"),
            default = "0",
        ),
        RecordField(
            "Communication", "التواصل", FieldKind.Choice,
            options = listOf("1" to "★", "2" to "★★", "3" to "★★★", "4" to "★★★★", "5" to "★★★★★"),
            default = "0",
        ),
        RecordField("Comment", "التعليق", FieldKind.Multiline),
        RecordField("Reply", "الرد", FieldKind.Multiline),
        RecordField(
            "Status", "الحالة", FieldKind.Choice, default = "published",
            options = listOf("published" to "منشور", "hidden" to "مخفي"),
        ),
        RecordField("At", "التاريخ", FieldKind.DateTime),
    ),
    "",
    stampsCreatedAt = false,
    titleOf = { "تقييم ${it["Rating"]}/5 — ${it["EngagementNo"]}" },
)

/** النزاعات. */
private fun tFsbDisputes(): RecordTable = RecordTable(
    name = "FsbDisputes",
    title = "النزاعات",
    singular = "نزاع",
    fields = listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("EngagementNo", "رقم الارتباط", FieldKind.Text, required = true),
        RecordField("milestoneKey", "مرحلة", FieldKind.Link, linkTable = "FsbMilestones", required = true),
        RecordField(
            "RaisedBy", "رفعه", FieldKind.Choice, default = "owner",
            options = listOf("owner" to "صاحب الدراسة", "expert" to "الخبير", "platform" to "المنصة"),
        ),
        RecordField("Description", "الوصف", FieldKind.Multiline),
        RecordField("Claimed", "المبلغ المطالب به", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, default = "SAR", options = PL.currencies),
        RecordField(
            "Status", "الحالة", FieldKind.Choice, default = "open",
            options = listOf(
                "open" to "مفتوح للعروض",
                "review" to "قيد الدراسة",
                "resolved" to "محسوم",
            ),
        ),
        RecordField("Resolution", "القرار", FieldKind.Multiline),
        RecordField("Refund", "المبلغ المسترد", FieldKind.Money, default = "0"),
        RecordField("ResolvedBy", "حسمه", FieldKind.Text),
        RecordField("ResolvedAt", "تاريخ الحسم", FieldKind.DateTime),
    ),
    "",
    stampsCreatedAt = true,
    titleOf = { it["Number"] },
)

/** فرص الاستثمار. */
private fun tFsbOpportunities(): RecordTable = RecordTable(
    name = "FsbOpportunities",
    title = "فرص الاستثمار",
    singular = "فرصة",
    fields = listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("studyKey", "دراسة", FieldKind.Link, linkTable = "FsbStudies", required = true),
        RecordField("Title", "العنوان", FieldKind.Text, required = true),
        RecordField("Sector", "القطاع", FieldKind.Choice, default = "other", options = PL.feasibilityModelsSectors),
        RecordField("Country", "الدولة", FieldKind.Choice, options = PL.countries),
        RecordField("Amount", "المبلغ", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, default = "SAR", options = PL.currencies),
        RecordField("Instrument", "أداة التمويل", FieldKind.Choice, default = "equity", options = PL.feasibilityModelsInstruments),
        RecordField("EquityOffered", "الحصة المعروضة %", FieldKind.Money, default = "0"),
        RecordField("MinTicket", "أدنى استثمار", FieldKind.Money, default = "0"),
        RecordField("Summary", "الملخص التنفيذي", FieldKind.Multiline),
        RecordField("Status", "الحالة", FieldKind.Choice, options = PL.feasibilityMarketFsOpportunityStatuses, default = "draft"),
        RecordField("PublishedAt", "تاريخ النشر", FieldKind.DateTime),
    ),
    "",
    stampsCreatedAt = true,
    titleOf = { it["Title"].ifBlank { it["Number"] } },
)
