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
package com.pelbevex.erp.data.model

/**
 * Every risk must link to an FsbStudies record because studyKey is required. Likelihood and Impact
 * use identical five-point lists whose keys equal their labels, both defaulting to "3", so
 * changing the scale means editing both lists. This is the only table here that passes false as
 * the boolean argument, and its title is Title alone.
 */
private fun tFsbStudyRisks() = RecordTable("FsbStudyRisks", "المخاطر", "خطر", listOf(
    RecordField("studyKey", "دراسة", FieldKind.Link, target = "FsbStudies", required = true),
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
    RecordField("expertKey", "الخبير", FieldKind.Link, target = "FsbExperts", required = true),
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
    RecordField("ownerKey", "صاحب الدراسة", FieldKind.Link, target = "FsbMembers", required = true),
    RecordField("studyKey", "دراسة", FieldKind.Link, target = "FsbStudies"),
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
    RecordField("awardedProposalKey", "العرض المُرسى", FieldKind.Link, target = "FsbProposals"),
    RecordField("EngagementNo", "رقم الارتباط", FieldKind.Text),
), "", true) { it.get("Title").ifBlank { it.get("Number") } }

/**
 * A proposal requires both a request and an expert. Its title joins a fixed Arabic word with Price
 * and Currency separated by spaces, so Price "5000" and Currency "SAR" give "عرض 5000 SAR"; an
 * empty Price leaves two adjacent spaces. Revision starts at "1", Days at "30" and Status at
 * "submitted".
 */
private fun tFsbProposals() = RecordTable("FsbProposals", "العروض", "عرض", listOf(
    RecordField("requestKey", "طلب", FieldKind.Link, target = "FsbRequests", required = true),
    RecordField("expertKey", "الخبير", FieldKind.Link, target = "FsbExperts", required = true),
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
    RecordField("ownerKey", "صاحب الدراسة", FieldKind.Link, target = "FsbMembers", required = true),
    RecordField("expertKey", "الخبير", FieldKind.Link, target = "FsbExperts", required = true),
    RecordField("studyKey", "دراسة", FieldKind.Link, target = "FsbStudies"),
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
