/*
 * Defines the marketing module's ten record tables as one catalog keyed by table name, and derives
 * live sales and marketing figures from synced rows. Each table is a RecordTable of field
 * descriptors built with small helpers. It then passes through marketingPresentation, which marks
 * five tables as shared and attaches a function that turns a row into its display text. The
 * RecordData extensions below read rows of MktDeals, MktLeads and MktActivities by table name and
 * field key, so those strings must match the keys declared in the catalog. Every figure is
 * computed again on each read, and nothing here changes a row.
 */
package com.pelbevex.erp.data.model

import java.time.LocalDate

// =====================================================================
// MarketingModels — مكوّنات الموديول التسويقي
// =====================================================================

private fun f(key: String, labelAr: String, kind: FieldKind = FieldKind.Text, required: Boolean = false,
              default: String = "") = RecordField(key, labelAr, kind, required = required, default = default)
/**
 * Builds a Choice field that carries its option list; the default is a raw string, and other code
 * compares raw stored values in the same way, as Stage is compared with "won".
 */
private fun choice(key: String, labelAr: String, options: List<Pair<String, String>>, required: Boolean = false,
                   default: String = "") = RecordField(key, labelAr, FieldKind.Choice, options,
    required = required, default = default)
/**
 * Builds a Link field that names its target table by catalog key; the names passed here
 * ("MktCampaigns", "MktLeads") are keys of marketingTables itself.
 */
private fun link(key: String, labelAr: String, table: String) =
    RecordField(key, labelAr, FieldKind.Link, linkTable = table)

/** الكتالوج الكامل بعد ضبط دوال عرضه حسب نوع السجل. */
val marketingTables: Map<String, RecordTable> = buildList {

    // ---------------- 1) العملاء المحتملون ----------------
    add(RecordTable(
        "MktLeads", "العملاء المحتملون", "عميل محتمل", listOf(
            f("Name", "الاسم", required = true),
            f("Company", "المنشأة"), f("JobTitle", "المسمى الوظيفي"),
            f("Phone", "الجوال", FieldKind.Phone), f("Email", "البريد الإلكتروني", FieldKind.Email),
            f("City", "المدينة"),
            choice("Sector", "القطاع", MarketingCatalog.sectors, default = "other"),
            choice("Source", "المصدر", MarketingCatalog.channels, default = "other"),
            link("campaignKey", "الحملة", "MktCampaigns"),
            choice("Status", "الحالة", MarketingCatalog.leadStatuses, default = "new"),
            f("Interest", "الاهتمام"),
            f("EstimatedValue", "القيمة المتوقعة", FieldKind.Money, default = "0"),
            f("Owner", "المسؤول"),
            f("Notes", "ملاحظات", FieldKind.Multiline)),
        codePrefix = "LD-"))

    // ---------------- 2) الصفقات ----------------
    add(RecordTable(
        "MktDeals", "الصفقات", "صفقة", listOf(
            f("Title", "عنوان الصفقة", required = true),
            f("Account", "العميل / المنشأة"), f("Contact", "جهة الاتصال"),
            link("leadKey", "العميل المحتمل", "MktLeads"),
            link("campaignKey", "الحملة", "MktCampaigns"),
            choice("Stage", "المرحلة", MarketingCatalog.stages, default = "prospect"),
            f("Value", "القيمة", FieldKind.Money, default = "0"),
            f("Probability", "الاحتمال %", FieldKind.Integer, default = "10"),
            f("ExpectedClose", "الإغلاق المتوقع", FieldKind.Date),
            f("Owner", "المسؤول"),
            choice("Source", "المصدر", MarketingCatalog.channels, default = "other"),
            f("LostReason", "سبب الخسارة"),
            f("Notes", "ملاحظات", FieldKind.Multiline)),
        codePrefix = "OP-"))

    // ---------------- 3) الأنشطة والمتابعات ----------------
    add(RecordTable(
        "MktActivities", "الأنشطة والمتابعات", "نشاط", listOf(
            choice("Kind", "النوع", MarketingCatalog.activityKinds, default = "call"),
            f("Subject", "الموضوع", required = true),
            choice("RefType", "مرتبط بـ", MarketingCatalog.refTypes),
            f("refKey", "السجل المرتبط", FieldKind.Link),
            f("DueAt", "الموعد", FieldKind.DateTime),
            f("Done", "تم", FieldKind.Bool, default = "0"),
            f("Outcome", "النتيجة", FieldKind.Multiline),
            f("Owner", "المسؤول"))))

    // ---------------- 4) الحملات ----------------
    add(RecordTable(
        "MktCampaigns", "الحملات", "حملة", listOf(
            f("Name", "اسم الحملة", required = true),
            choice("Objective", "الهدف", MarketingCatalog.objectives, default = "leads"),
            choice("Channel", "القناة", MarketingCatalog.channels, default = "social"),
            choice("Status", "الحالة", MarketingCatalog.campaignStatuses, default = "draft"),
            f("StartDate", "البداية", FieldKind.Date), f("EndDate", "النهاية", FieldKind.Date),
            f("Budget", "الميزانية", FieldKind.Money, default = "0"),
            f("Spend", "المصروف", FieldKind.Money, default = "0"),
            f("Impressions", "مرات الظهور", FieldKind.Integer, default = "0"),
            f("Clicks", "النقرات", FieldKind.Integer, default = "0"),
            f("Audience", "الجمهور المستهدف"), f("Offer", "العرض"),
            f("Message", "الرسالة", FieldKind.Multiline),
            f("Owner", "المسؤول"), f("Notes", "ملاحظات", FieldKind.Multiline))))

    // ---------------- 5) تقويم المحتوى ----------------
    add(RecordTable(
        "MktContent", "تقويم المحتوى", "محتوى", listOf(
            f("Title", "العنوان", required = true),
            choice("Channel", "القناة", MarketingCatalog.channels, default = "social"),
            choice("Format", "الشكل", MarketingCatalog.contentFormats, default = "post"),
            f("PublishOn", "تاريخ النشر", FieldKind.Date),
            choice("Status", "الحالة", MarketingCatalog.contentStatuses, default = "idea"),
            link("campaignKey", "الحملة", "MktCampaigns"),
            f("Body", "النص", FieldKind.Multiline),
            f("Owner", "المسؤول"), f("Link", "الرابط"))))

    // ---------------- 6) خطط المزيج التسويقي ----------------
    add(RecordTable(
        "MktMixPlans", "خطط المزيج التسويقي", "خطة مزيج", listOf(
            f("Name", "اسم الخطة", required = true),
            f("Target", "السوق المستهدف"),
            f("Product", "المنتج", FieldKind.Multiline),
            f("Price", "السعر", FieldKind.Multiline),
            f("Place", "التوزيع", FieldKind.Multiline),
            f("Promotion", "الترويج", FieldKind.Multiline),
            f("People", "الأفراد", FieldKind.Multiline),
            f("Process", "العمليات", FieldKind.Multiline),
            f("Physical", "الدليل المادي", FieldKind.Multiline),
            RecordField("Scores", "تقييم العناصر (0–5)", FieldKind.Scores,
                options = MarketingCatalog.mixPs, default = "0,0,0,0,0,0,0"))))

    // ---------------- 7) تحليل SWOT ----------------
    add(RecordTable(
        "MktSwot", "تحليل SWOT", "بند SWOT", listOf(
            choice("Quadrant", "الربع", MarketingCatalog.swotQuadrants, default = "s"),
            f("Text", "البند", FieldKind.Multiline, required = true),
            choice("Impact", "الأثر", MarketingCatalog.impact, default = "3"))))

    // ---------------- 8) شخصيات العملاء ----------------
    add(RecordTable(
        "MktPersonas", "شخصيات العملاء", "شخصية", listOf(
            f("Name", "الاسم", required = true),
            f("Segment", "الشريحة"),
            f("Needs", "الاحتياجات", FieldKind.Multiline),
            f("Pains", "نقاط الألم", FieldKind.Multiline),
            f("Channels", "القنوات المفضلة"),
            f("Positioning", "رسالة التموضع", FieldKind.Multiline),
            choice("Priority", "الأولوية", MarketingCatalog.priority, default = "2"))))

    // ---------------- 9) تحليل المنافسين ----------------
    add(RecordTable(
        "MktCompetitors", "المنافسون", "منافس", listOf(
            f("Name", "المنافس", required = true),
            f("Strengths", "نقاط القوة", FieldKind.Multiline),
            f("Weaknesses", "نقاط الضعف", FieldKind.Multiline),
            choice("PriceLevel", "مستوى السعر", MarketingCatalog.priceLevels, default = "same"),
            f("Share", "الحصة السوقية %", FieldKind.Number, default = "0"),
            f("Channels", "قنواته"), f("Notes", "ملاحظات", FieldKind.Multiline))))

    // ---------------- 10) الأهداف التسويقية ----------------
    add(RecordTable(
        "MktObjectives", "الأهداف التسويقية", "هدف", listOf(
            f("Title", "الهدف", required = true),
            choice("Metric", "المؤشر", MarketingCatalog.metrics, default = "leads"),
            choice("Direction", "اتجاه النمو (أنسوف)", MarketingCatalog.growthDirections, default = "penetration"),
            f("Target", "المستهدف", FieldKind.Number, default = "0"),
            f("ManualActual", "المحقق (للمؤشر اليدوي)", FieldKind.Number, default = "0"),
            f("StartDate", "من", FieldKind.Date), f("EndDate", "إلى", FieldKind.Date),
            f("Owner", "المسؤول"), f("Notes", "ملاحظات", FieldKind.Multiline))))
}.map(::marketingPresentation).associateBy { it.name }

/** يضبط المشاركة ودالة العرض حسب جدول التسويق. */
private fun marketingPresentation(t: RecordTable): RecordTable {
    // Only leads, deals, activities, campaigns and content get stampsCreatedAt true; mix plans, SWOT,
    // personas, competitors and objectives get false.
    val shared = t.name in setOf("MktLeads", "MktDeals", "MktActivities", "MktCampaigns", "MktContent")
    // Picks the display function by table name; campaigns, mix plans, personas and competitors
    // fall to the else branch, and each of them declares Name as a required field.
    val present: (SyncedRecord) -> String = when (t.name) {
        "MktLeads" -> ::presentationOfLead
        "MktDeals", "MktContent", "MktObjectives" -> ::presentationByTitle
        "MktActivities" -> ::presentationOfActivity
        "MktSwot" -> ::presentationOfSwot
        else -> ::presentationByName
    }
    // Returns a copy, so every other property of the table built above keeps its value and only
    // stampsCreatedAt and titleOf are replaced.
    return t.copy(stampsCreatedAt = shared, titleOf = present)
}

/**
 * Joins the non-blank parts of Name and Company with an em dash: Name "N" with a blank Company
 * gives "N", and both filled gives "N — C". The record code is used only when both are blank.
 */
private fun presentationOfLead(r: SyncedRecord) =
    listOf(r.get("Name"), r.get("Company")).filter { it.isNotBlank() }.joinToString(" — ").ifBlank { r.code }
/**
 * Serves deals, content and objectives, which all declare Title as required; a blank title falls
 * back to the record code.
 */
private fun presentationByTitle(r: SyncedRecord) = r.get("Title").ifBlank { r.code }
/**
 * Returns Subject as it is, with no fallback to the record code.
 */
private fun presentationOfActivity(r: SyncedRecord) = r.get("Subject")
/**
 * Returns the SWOT item's Text as it is, with no fallback to the record code.
 */
private fun presentationOfSwot(r: SyncedRecord) = r.get("Text")
/**
 * Default for tables shown by Name; a blank Name falls back to the record code.
 */
private fun presentationByName(r: SyncedRecord) = r.get("Name").ifBlank { r.code }

// =====================================================================
// دوال حساب حية — تُشتق من السجلات المزامنة دائماً
// =====================================================================

/** الصفقات التي ما زالت مفتوحة. */
val RecordData.openDeals: List<SyncedRecord>
    get() = rows("MktDeals").filter { it.get("Stage") in MarketingCatalog.openStages }

/** إجمالي قيمة خط الصفقات المفتوحة. */
val RecordData.pipelineValue: Double
    get() = openDeals.sumOf { it.number("Value") }

/** القيمة المرجَّحة باحتمال الإغلاق. */
val RecordData.weightedPipeline: Double
    get() = openDeals.sumOf { it.number("Value") * it.number("Probability") / 100.0 }

/** إجمالي الصفقات المربوحة (إيراد متحقق). */
val RecordData.wonValue: Double
    get() = rows("MktDeals").filter { it.get("Stage") == "won" }.sumOf { it.number("Value") }

/** نسبة الربح: صفقات ربح ÷ صفقات مغلقة (ربح + خسارة). */
val RecordData.winRate: Double
    get() {
        // Only deals in the won or lost stage count as closed; deals in any other stage are left
        // out of both the numerator and the denominator.
        val closed = rows("MktDeals").filter { it.get("Stage") == "won" || it.get("Stage") == "lost" }
        // With no closed deals the result is 0.0, which avoids dividing by zero and returning NaN.
        if (closed.isEmpty()) return 0.0
        // The result is a percentage, not a fraction: 3 won and 1 lost give 3 * 100.0 / 4 = 75.0.
        return closed.count { it.get("Stage") == "won" } * 100.0 / closed.size
    }

/** أنشطة متأخرة أو مستحقة اليوم ولم تُنفَّذ. */
val RecordData.dueActivities: List<SyncedRecord>
    get() {
        // LocalDate.toString gives a fixed-width yyyy-MM-dd string, so plain string comparison
        // below follows date order. The filter keeps only the first ten characters of DueAt, so a
        // due time later today still counts as due. Activities with a blank DueAt or with Done set
        // are never returned.
        val todayCutoff = LocalDate.now().toString() // "yyyy-MM-dd"
        return rows("MktActivities").filter { a ->
            !a.bool("Done") && a.get("DueAt").take(10).let { from -> from.isNotBlank() && from <= todayCutoff }
        }
    }

/** ربط الحملة بأداء مبيعاتها: عدد العملاء + عدد الصفقات المربوحة + قيمتها. */
fun RecordData.campaignResults(key: String): Triple<Int, Int, Double> {
    // Counts every lead whose campaignKey equals the key, whatever its Status.
    val leads = rows("MktLeads").count { it.get("campaignKey") == key }
    // Matches deals only by their own campaignKey, so a deal whose lead came from the campaign but
    // which carries a different campaignKey is not counted.
    val wonDeals = rows("MktDeals").filter { it.get("campaignKey") == key && it.get("Stage") == "won" }
    // The Triple order is lead count, won deal count, then the summed Value of those won deals.
    return Triple(leads, wonDeals.size, wonDeals.sumOf { it.number("Value") })
}

/**
 * المحقق الحي للهدف: يُحسَب من السجلات المزامنة ضمن [StartDate..EndDate]
 * حسب نوع المؤشر. لا يكتب إلى الخادم ولا يعدّل الجدول.
 */
fun RecordData.objectiveActual(objective: SyncedRecord): Double? {
    // Only the date part of each bound is compared, and a blank bound leaves that side of the
    // period open.
    val from = objective.get("StartDate").take(10); val to = objective.get("EndDate").take(10)
    // Both bounds are inclusive, and the comparison is between strings, so stored dates must start
    // with yyyy-MM-dd to order correctly.
    fun inPeriod(date: String): Boolean {
        val d = date.take(10)
        // An undated record counts only when the objective has no bounds at all; once either bound
        // is set, undated records are excluded.
        if (d.isBlank()) return from.isBlank() && to.isBlank()
        // A date before StartDate is excluded; for example, "2023-12-31" is less than "2024-01-01"
        // as a string.
        if (from.isNotBlank() && d < from) return false
        // A date after EndDate is excluded; a date equal to EndDate passes, because the end bound
        // is inclusive.
        if (to.isNotBlank() && d > to) return false
        return true
    }
    // Leads are placed in the period by their CreatedAt value read from the synced record.
    val leads = rows("MktLeads").filter { inPeriod(it.get("CreatedAt")) }
    // Won deals are dated by ClosedAt, or by UpdatedAt when ClosedAt is blank, so editing a won
    // deal that has no ClosedAt can move it into or out of the period.
    val won = rows("MktDeals").filter { it.get("Stage") == "won" && inPeriod(it.get("ClosedAt").ifBlank { it.get("UpdatedAt") }) }
    // Dispatches on the Metric key. Conversion is the percentage of in-period leads whose Status
    // is "converted": 2 of 8 gives 25.0, and no leads gives 0.0. "custom" returns the stored
    // ManualActual unchanged, and any other Metric value yields null.
    return when (objective.get("Metric")) {
        "leads" -> leads.size.toDouble()
        "wonDeals" -> won.size.toDouble()
        "wonRevenue" -> won.sumOf { it.number("Value") }
        "conversion" -> if (leads.isEmpty()) 0.0
                        else leads.count { it.get("Status") == "converted" } * 100.0 / leads.size
        "custom" -> objective.number("ManualActual")
        else -> null
    }
}
