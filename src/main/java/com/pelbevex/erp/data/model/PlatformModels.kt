/*
 * Declares the platform's record tables as data: each private builder returns a RecordTable made
 * of a table name, Arabic plural and singular titles, an ordered list of RecordField definitions,
 * two further positional settings and a labelOf function that turns a row into display text.
 * PlatformTables calls every builder once and indexes the results by name. Tables refer to each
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
val PlatformTables: Map<String, RecordTable> by lazy {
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
        RecordField("teamOfKey", "ضمن فريق", kind = FieldKind.Link, target = "GadProviders"),
    ),
    "ADV-P",
    true,
    labelOf = { it["Name"].ifBlank { it["Code"] } },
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
        RecordField("providerKey", "مقدم الخدمة", kind = FieldKind.Link, required = true, target = "GadProviders"),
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
    labelOf = { it["Title"] },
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
        RecordField("providerKey", "مقدم الخدمة", kind = FieldKind.Link, required = true, target = "GadProviders"),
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
    labelOf = { it["Title"] },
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
        RecordField("clientKey", "العميل", kind = FieldKind.Link, required = true, target = "GadClients"),
        RecordField("providerKey", "مقدم الخدمة", kind = FieldKind.Link, required = true, target = "GadProviders"),
        RecordField("serviceKey", "خدمة", kind = FieldKind.Link, target = "GadServices"),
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
        RecordField("translatorKey", "المترجم", kind = FieldKind.Link, target = "GadProviders"),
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
    labelOf = { it["Number"] },
)
