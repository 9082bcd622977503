/*
 * Builds the platform's record-table definitions for reviews, disputes, certificates, ledger
 * entries, plans, subscriptions and messages, each as a RecordTable. Each table has a display
 * name, labels, and a summary lambda that reads a record's values by field-name keys, so those
 * keys must match the RecordField names declared below. Link fields point to other tables by name,
 * for example "GadPlans" matches the name given in tGadPlans. Choice fields store the left-hand
 * code and show the right-hand label, and several option lists come from PL. For a message, a
 * 200-character Body shows its first 60 characters, while a blank Body falls back to RefNo.
 */
package com.pelbevex.erp.data.model

/* ═══════════════════════════════════════════════════════════════════════════
 *  التقييمات — قيم من ١ إلى ٥ نجوم للتقييم العام والجودة والتواصل والالتزام
 *  بالوقت، مع تعليق وردّ.
 * ═══════════════════════════════════════════════════════════════════════════ */
private fun tGadReviews() = RecordTable(
    name = "GadReviews", title = "التقييمات", singularLabel = "تقييم",
    summaryFieldName = "", nameIsNumber = false,
    summary = { r -> "تقييم ${r["Rating"]}/5 — ${r["RefNo"]}" },
    fields = listOf(
        RecordField("RefType", "نوع المرجع", FieldKind.Text, required = true),
        RecordField("RefNo", "رقم المرجع", FieldKind.Text, required = true),
        RecordField("clientKey", "العميل", FieldKind.Link, link = "GadClients", required = true),
        RecordField("providerKey", "مقدم الخدمة", FieldKind.Link, link = "GadProviders", required = true),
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
    name = "GadDisputes", title = "النزاعات", singularLabel = "نزاع",
    summaryFieldName = "", nameIsNumber = true,
    summary = { it["Number"] },
    fields = listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("RefType", "نوع المرجع", FieldKind.Text, required = true),
        RecordField("RefNo", "رقم المرجع", FieldKind.Text, required = true),
        RecordField("milestoneKey", "مرحلة", FieldKind.Link, link = "GadMilestones"),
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
    name = "GadCertificates", title = "الشهادات", singularLabel = "شهادة",
    summaryFieldName = "", nameIsNumber = false,
    summary = { (it["Title"].ifBlank { null }) ?: it["Number"] },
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
    name = "GadLedger", title = "حركات المنصة", singularLabel = "حركة",
    summaryFieldName = "", nameIsNumber = false,
    summary = { it["Number"] },
    fields = listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("At", "التاريخ", FieldKind.DateTime),
        RecordField("Kind", "النوع", FieldKind.Choice, required = true,
            options = PL.advisoryModelsArabic),
        RecordField("RefType", "نوع المرجع", FieldKind.Text),
        RecordField("RefNo", "رقم المرجع", FieldKind.Text),
        RecordField("clientKey", "العميل", FieldKind.Link, link = "GadClients"),
        RecordField("providerKey", "مقدم الخدمة", FieldKind.Link, link = "GadProviders"),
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
    name = "GadPlans", title = "الباقات", singularLabel = "باقة",
    summaryFieldName = "", nameIsNumber = false,
    summary = { it["Name"] },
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
    name = "GadSubscriptions", title = "الاشتراكات", singularLabel = "اشتراك",
    summaryFieldName = "", nameIsNumber = true,
    summary = { it["Number"] },
    fields = listOf(
        RecordField("Number", "الرقم", FieldKind.Text),
        RecordField("planKey", "باقة", FieldKind.Link, link = "GadPlans", required = true),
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
    name = "GadMessages", title = "الرسائل", singularLabel = "رسالة",
    summaryFieldName = "", nameIsNumber = false,
    summary = { (it["Body"].take(60)).ifBlank { it["RefNo"] } },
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
