/*
 * Defines the record schemas for two groups of tables: the global trade market (reviews, disputes,
 * platform ledger, market settings and message threads) and feasibility studies with their line
 * items. Each private builder returns a RecordTable that pairs an internal table name with Arabic
 * plural and singular labels and an ordered list of RecordField definitions. Where a builder
 * passes a trailing lambda, that lambda turns a row into its display title. Tables point at each
 * other only through Link fields that name the target table by its string key, so those names must
 * match the target RecordTable names exactly.
 */
package com.pelbevex.erp.data.model

/**
 * Reviews attach to any referenced item through the free-text RefType and RefNo pair plus a link
 * to GtlCompanies. The title lambda shows the stored choice key rather than the star label. For
 * example, Rating "4" with RefNo "R1" gives "تقييم 4/5 — R1". The three sub-ratings share the same
 * five-option list as Rating but are passed false where Rating is passed true.
 */
private fun tGtlReviews(): RecordTable = RecordTable(
    "GtlReviews", "التقييمات", "تقييم",
    listOf(
        RecordField("RefType", "نوع المرجع", FieldKind.Text, null, null, true),
        RecordField("RefNo", "رقم المرجع", FieldKind.Text, null, null, true),
        RecordField("Reviewer", "المقيّم", FieldKind.Text),
        RecordField("companyKey", "شركة", FieldKind.Link, null, "GtlCompanies", true),
        RecordField(
            "Rating", "التقييم العام", FieldKind.Choice,
            listOf("1" to "★", "2" to "★★", "3" to "★★★", "4" to "★★★★", "5" to "★★★★★"),
            null, true,
        ),
        RecordField(
            "Quality", "الجودة", FieldKind.Choice,
            listOf("1" to "★", "2" to "★★", "3" to "★★★", "4" to "★★★★", "5" to "★★★★★"),
            null, false, "0",
        ),
        RecordField(
            "Delivery", "التسليم", FieldKind.Choice,
            listOf("1" to "★", "2" to "★★", "3" to "★★★", "4" to "★★★★", "5" to "★★★★★"),
            null, false, "0",
        ),
        RecordField(
            "Communication", "التواصل", FieldKind.Choice,
            listOf("1" to "★", "2" to "★★", "3" to "★★★", "4" to "★★★★", "5" to "★★★★★"),
            null, false, "0",
        ),
        RecordField("Comment", "التعليق", FieldKind.Multiline),
        RecordField("Reply", "الرد", FieldKind.Multiline),
        RecordField(
            "Status", "الحالة", FieldKind.Choice,
            listOf("published" to "منشور", "hidden" to "مخفي"),
            null, false, "published",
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
        RecordField("OrderNo", "رقم الطلبية", FieldKind.Text, null, null, true),
        RecordField("milestoneKey", "مرحلة", FieldKind.Link, null, "GtlMilestones", true),
        RecordField(
            "RaisedBy", "رفعه", FieldKind.Choice,
            listOf("buyer" to "المشتري", "seller" to "البائع", "platform" to "المنصة"),
            null, false, "buyer",
        ),
        RecordField("Kind", "النوع", FieldKind.Choice, PL.tradeModelsDisputeKinds, null, false, "quality"),
        RecordField("Description", "الوصف", FieldKind.Multiline),
        RecordField("Claimed", "المبلغ المطالب به", FieldKind.Money, null, null, false, "0"),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, null, false, "USD"),
        RecordField(
            "Status", "الحالة", FieldKind.Choice,
            listOf("open" to "مفتوح للعروض", "review" to "قيد الدراسة", "resolved" to "محسوم"),
            null, false, "open",
        ),
        RecordField("Resolution", "القرار", FieldKind.Multiline),
        RecordField("Refund", "المبلغ المسترد", FieldKind.Money, null, null, false, "0"),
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
        RecordField("Kind", "النوع", FieldKind.Choice, PL.tradeDealsTradeLedgerFilters, null, true),
        RecordField("RefNo", "رقم المرجع", FieldKind.Text),
        RecordField("companyKey", "شركة", FieldKind.Link, null, "GtlCompanies"),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, null, false, "USD"),
        RecordField("Amount", "المبلغ", FieldKind.Money, null, null, false, "0"),
        RecordField("Commission", "العمولة", FieldKind.Money, null, null, false, "0"),
        RecordField("Share", "الحصة", FieldKind.Money, null, null, false, "0"),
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
        RecordField("RefType", "نوع المرجع", FieldKind.Choice, PL.tradeMessagingTradeThreadKinds, null, true),
        RecordField("RefNo", "رقم المرجع", FieldKind.Text, null, null, true),
        RecordField("Sender", "المرسل", FieldKind.Text, null, null, true),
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
        RecordField("Title", "العنوان", FieldKind.Text, null, null, true),
        RecordField("ownerKey", "صاحب الدراسة", FieldKind.Link, null, "FsbMembers"),
        RecordField("preparedByKey", "أعدها", FieldKind.Link, null, "FsbExperts"),
        RecordField("Sector", "القطاع", FieldKind.Choice, PL.feasibilityModelsSectors, null, false, "other"),
        RecordField("Country", "الدولة", FieldKind.Choice, PL.countries),
        RecordField("City", "المدينة", FieldKind.Text),
        RecordField("Currency", "العملة", FieldKind.Choice, PL.currencies, null, false, "SAR"),
        RecordField("StudyType", "نوع الدراسة", FieldKind.Choice, PL.feasibilityModelsStudyTypes, null, false, "economic"),
        RecordField("Status", "الحالة", FieldKind.Choice, PL.feasibilityStudiesFsStudyStatuses, null, false, "draft"),
        RecordField("Summary", "الملخص التنفيذي", FieldKind.Multiline),
        RecordField("Market", "دراسة السوق", FieldKind.Multiline),
        RecordField("Technical", "الدراسة الفنية", FieldKind.Multiline),
        RecordField("Operational", "الدراسة التشغيلية", FieldKind.Multiline),
        RecordField("Legal", "الدراسة القانونية", FieldKind.Multiline),
        RecordField("Environmental", "الدراسة البيئية", FieldKind.Multiline),
        RecordField("StartYear", "سنة البدء", FieldKind.Integer, null, null, false, "2027"),
        RecordField("Years", "عدد السنوات", FieldKind.Integer, null, null, false, "10"),
        RecordField("DiscountRate", "معدل الخصم %", FieldKind.Money, null, null, false, "10"),
        RecordField("TaxRate", "نسبة الضريبة %", FieldKind.Money, null, null, false, "20"),
        RecordField("Inflation", "التضخم %", FieldKind.Number, null, null, false, "2"),
        RecordField("WorkingCapitalPct", "رأس المال العامل %", FieldKind.Money, null, null, false, "10"),
        RecordField("Equity", "رأس المال الذاتي", FieldKind.Money, null, null, false, "0"),
        RecordField("LoanAmount", "مبلغ القرض", FieldKind.Money, null, null, false, "0"),
        RecordField("LoanRate", "فائدة القرض %", FieldKind.Money, null, null, false, "7"),
        RecordField("LoanYears", "سنوات القرض", FieldKind.Integer, null, null, false, "5"),
        RecordField("LoanGrace", "سنوات السماح", FieldKind.Integer, null, null, false, "0"),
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
        RecordField("studyKey", "دراسة", FieldKind.Link, null, "FsbStudies", true),
        RecordField("Section", "القسم", FieldKind.Choice, PL.feasibilityModelsLineSections, null, true),
        RecordField("Name", "الاسم", FieldKind.Text, null, null, true),
        RecordField("Amount", "المبلغ", FieldKind.Money, null, null, false, "0"),
        RecordField("Quantity", "الكمية", FieldKind.Number, null, null, false, "1"),
        RecordField("Growth", "النمو السنوي %", FieldKind.Number, null, null, false, "0"),
        RecordField("StartYear", "سنة البدء", FieldKind.Integer, null, null, false, "0"),
        RecordField("Life", "العمر الإنتاجي", FieldKind.Integer, null, null, false, "0"),
        RecordField("Seq", "الترتيب", FieldKind.Integer, null, null, false, "0"),
    ),
    "", false,
) { it["Name"] }
