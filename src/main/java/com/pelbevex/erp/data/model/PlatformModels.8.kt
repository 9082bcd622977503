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
package com.pelbevex.erp.data.model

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
        RecordField("Currency", "العملة", FieldKind.Choice, choices = PL.currencies, default = "SAR"),
        RecordField("Instrument", "أداة التمويل", FieldKind.Choice, choices = PL.feasibilityModelsInstruments, default = "equity"),
        RecordField("Message", "الرسالة", FieldKind.Multiline),
        RecordField("Status", "الحالة", FieldKind.Choice, choices = listOf("new" to "جديد", "contacted" to "تم التواصل", "negotiating" to "قيد التفاوض", "committed" to "التزام بالتمويل", "declined" to "معتذر"), default = "new"),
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
        RecordField("Role", "الدور", FieldKind.Choice, choices = PL.feasibilityModelsMemberRoles, required = true),
        RecordField("Kind", "النوع", FieldKind.Choice, choices = PL.feasibilityModelsMemberKinds, default = "company"),
        RecordField("Name", "الاسم", FieldKind.Text, required = true),
        RecordField("Country", "الدولة", FieldKind.Choice, choices = PL.countries),
        RecordField("City", "المدينة", FieldKind.Text),
        RecordField("Email", "البريد الإلكتروني", FieldKind.Email),
        RecordField("Phone", "الهاتف", FieldKind.Phone),
        RecordField("Sectors", "القطاعات", FieldKind.Text),
        RecordField("TicketMin", "أدنى تمويل", FieldKind.Money, default = "0"),
        RecordField("TicketMax", "أعلى تمويل", FieldKind.Money, default = "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, choices = PL.currencies, default = "SAR"),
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
        RecordField("Kind", "النوع", FieldKind.Choice, choices = PL.feasibilityMarketFsLedgerFilters, required = true),
        RecordField("RefNo", "رقم المرجع", FieldKind.Text),
        RecordField("expertKey", "الخبير", FieldKind.Link, linkTable = "FsbExperts"),
        RecordField("memberKey", "العضو", FieldKind.Link, linkTable = "FsbMembers"),
        RecordField("Currency", "العملة", FieldKind.Choice, choices = PL.currencies, default = "SAR"),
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
        RecordField("Country", "الدولة", FieldKind.Choice, choices = PL.countries, required = true),
        RecordField("Sector", "القطاع", FieldKind.Choice, choices = PL.franchiseCatalogSectors, required = true),
        RecordField("Trademark", "العلامة المسجلة", FieldKind.Text),
        RecordField("RightsTerritory", "نطاق الحقوق", FieldKind.Text),
        RecordField("Website", "الموقع الإلكتروني", FieldKind.Text),
        RecordField("Description", "الوصف", FieldKind.Multiline),
        RecordField("Status", "الحالة", FieldKind.Choice, choices = listOf("pending" to "بانتظار التوثيق", "verified" to "موثق", "rejected" to "مرفوض"), default = "pending"),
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
        RecordField("ReviewStatus", "حالة المراجعة", FieldKind.Choice, choices = listOf("pending" to "بانتظار التوثيق", "accepted" to "مقبول", "rejected" to "مرفوض"), default = "pending"),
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
        RecordField("Country", "الدولة", FieldKind.Choice, choices = PL.countries, required = true),
        RecordField("Sector", "القطاع", FieldKind.Choice, choices = PL.franchiseCatalogSectors, required = true),
        RecordField("Currency", "العملة", FieldKind.Choice, choices = PL.currencies, required = true),
        RecordField("MinimumCapital", "الحد الأدنى لرأس المال", FieldKind.Money, default = "0"),
        RecordField("InitialFee", "رسوم الامتياز الأولية", FieldKind.Money, default = "0"),
        RecordField("RoyaltyPercent", "نسبة الإتاوة %", FieldKind.Number, default = "0"),
        RecordField("ProjectedReturns", "العوائد المتوقعة", FieldKind.Multiline),
        RecordField("Disclosure", "وثيقة الإفصاح", FieldKind.Multiline),
        RecordField("Status", "الحالة", FieldKind.Choice, choices = listOf("draft" to "مسودة", "published" to "منشورة", "closed" to "مغلقة"), default = "draft"),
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
        RecordField("Country", "الدولة", FieldKind.Choice, choices = PL.countries, required = true),
        RecordField("Email", "البريد الإلكتروني", FieldKind.Email, required = true),
        RecordField("Kind", "النوع", FieldKind.Choice, choices = listOf("individual" to "فرد", "company" to "شركة"), required = true),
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
        RecordField("Status", "الحالة", FieldKind.Choice, choices = listOf("submitted" to "مقدم", "reviewing" to "قيد المراجعة", "approved" to "مقبول", "rejected" to "مرفوض"), default = "submitted"),
    ),
    "", true,
) { "طلب امتياز — ${it["Message"].take(40)}" }
