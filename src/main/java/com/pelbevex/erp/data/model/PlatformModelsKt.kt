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
package com.pelbevex.erp.data.model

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
    collection = "FsbMilestones",
    label = "مراحل الدفع",
    singularLabel = "مرحلة",
    fields = listOf(
        RecordField("engagementKey", "ارتباط", FieldKind.Link, linkTo = "FsbEngagements", required = true),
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
    hubOnly = false,
    title = { it["Title"] },
)

/** الاجتماعات. */
private fun tFsbMeetings(): RecordTable = RecordTable(
    collection = "FsbMeetings",
    label = "الاجتماعات",
    singularLabel = "اجتماع",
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
    hubOnly = false,
    title = { it["Topic"].ifBlank { it["EngagementNo"] } },
)

/** مراجعات الدراسات — يقيّم الخبير السوق والجوانب الفنية والمالية والقانونية ويبدي رأيه. */
private fun tFsbStudyReviews(): RecordTable = RecordTable(
    collection = "FsbStudyReviews",
    label = "مراجعات الدراسات",
    singularLabel = "مراجعة",
    fields = listOf(
        RecordField("studyKey", "دراسة", FieldKind.Link, linkTo = "FsbStudies", required = true),
        RecordField("expertKey", "الخبير", FieldKind.Link, linkTo = "FsbExperts", required = true),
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
    hubOnly = false,
    title = { "مراجعة — ${it["Verdict"]}" },
)

/** تقييم الخبراء وردودهم. */
private fun tFsbRatings(): RecordTable = RecordTable(
    collection = "FsbRatings",
    label = "تقييم الخبراء",
    singularLabel = "تقييم",
    fields = listOf(
        RecordField("EngagementNo", "رقم الارتباط", FieldKind.Text, required = true),
        RecordField("expertKey", "الخبير", FieldKind.Link, linkTo = "FsbExperts", required = true),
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
    hubOnly = false,
    title = { "تقييم ${it["Rating"]}/5 — ${it["RefNo"]}" },
)

/** النزاعات. */
private fun tFsbDisputes(): RecordTable = RecordTable(
    collection = "FsbDisputes",
    label = "النزاعات",
    singularLabel = "نزاع",
    fields = listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("EngagementNo", "رقم الارتباط", FieldKind.Text, required = true),
        RecordField("milestoneKey", "مرحلة", FieldKind.Link, linkTo = "FsbMilestones", required = true),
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
    hubOnly = true,
    title = { it["Number"] },
)

/** فرص الاستثمار. */
private fun tFsbOpportunities(): RecordTable = RecordTable(
    collection = "FsbOpportunities",
    label = "فرص الاستثمار",
    singularLabel = "فرصة",
    fields = listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("studyKey", "دراسة", FieldKind.Link, linkTo = "FsbStudies", required = true),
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
    hubOnly = true,
    title = { it["Title"].ifBlank { it["Number"] } },
)
