/*
 * Turns one free-text business question, in Arabic or English, into a ParsedQuery. The ParsedQuery
 * holds an intent key, period keys, a result limit, a sort metric, a forecast horizon and a
 * scenario percent. parse normalizes the text once and gets raw signals from detectIntent,
 * detectPeriods, isFollowUp and the extract helpers. It then rewrites intent and periods from the
 * previous turn's PelbevexConversationMemory.State when the text reads as a follow-up or a
 * comparison. Every phrase test goes through hasAny on normalized substrings, so alef, yeh and teh
 * marbuta spellings collapse to one form. The class keeps no state between calls, and context
 * arrives only through the previous argument.
 */
package com.pelbevex.erp.ai

import java.text.Normalizer
import java.util.Locale

class PelbevexArabicBusinessNlu {
    /**
     * Result of parse. intent is null when neither the text nor the previous state supplies one.
     * period and comparePeriod are keys such as this_month or last_7_days, and comparePeriod is
     * null unless the query went through the comparison path. The extract helpers keep limit in
     * 1..20, horizonDays in 1..180 and scenarioPercent, when present, in -90..300.
     */
    data class ParsedQuery(
        val normalized: String,
        val intent: String?,
        val period: String,
        val comparePeriod: String?,
        val limit: Int,
        val followUp: Boolean,
        val requestedNames: Boolean,
        val sortMetric: String? = null,
        val horizonDays: Int = 30,
        val scenarioPercent: Double? = null
    )

    /**
     * Steps run in a fixed order, and each later step may overwrite intent: detected intent,
     * follow-up overrides tied to the previous intent or entity, inheritance of the previous
     * intent, the comparison mapping, and last the period choice, which reads the final intent.
     * Reordering the blocks changes which rule wins; for example, the comparison mapping must see
     * an intent already inherited from the previous turn.
     */
    fun parse(raw: String, previous: PelbevexConversationMemory.State? = null): ParsedQuery {
        /**
         * q is the normalized text used by every phrase test below, and it is returned as
         * ParsedQuery.normalized.
         */
        val q = normalize(raw)
        /**
         * Horizon and scenario read the raw text, not q, because normalize replaces '%', '-' and
         * '.' with spaces. That would lose the percent marker, the minus sign and the decimal
         * point that their regexes look for.
         */
        val horizon = extractHorizonDays(raw)
        val scenario = extractScenarioPercent(raw)
        /**
         * Comparison is only keyword presence anywhere in the text and does not need two period
         * mentions.
         */
        val comparison = hasAny(
            q,
            "قارن", "مقارنه", "مقارنة", "مقابل", "بالنسبه", "بالنسبة", "compare", "versus", "vs"
        )
        val followUp = isFollowUp(q)
        val periods = detectPeriods(q)
        /**
         * var because the blocks below rewrite it; detectIntent itself never looks at the previous
         * turn.
         */
        var intent = detectIntent(q)

        /**
         * Only a follow-up to a highest_product_price answer can become
         * second_highest_product_price; detectIntent never returns that key.
         */
        if (
            previous != null &&
            followUp &&
            previous.intent == "highest_product_price" &&
            hasAny(q, "اللي بعده", "الذي بعده", "الثاني", "ثاني اغلى", "ثاني أغلى", "next one", "second one")
        ) {
            intent = "second_highest_product_price"
        }

        /**
         * The three product blocks apply only when the previous turn was about a product entity,
         * so 'كم باقي منه' is read as stock of that product. They run one after another, so a text
         * matching phrases of several blocks keeps the last match, and purchase_quantity wins over
         * the other two.
         */
        if (
            previous?.entityType == "product" &&
            followUp &&
            hasAny(
                q,
                "كم باقي منه",
                "كم باقي منها",
                "كم عندي منه",
                "كم عندي منها",
                "كم الكميه",
                "كم الكمية",
                "كم موجود منه",
                "كم موجود منها",
                "كم متبقي منه",
                "كم متبقي منها",
                "وش الكميه",
                "وش الكمية",
                "how many left",
                "how much stock"
            )
        ) {
            intent = "inventory_summary"
        }

        if (
            previous?.entityType == "product" &&
            followUp &&
            hasAny(
                q,
                "متى يخلص",
                "متى تخلص",
                "متى ينفد",
                "متى تنفد",
                "متى يخلص منه",
                "متى بيخلص",
                "متى بتخلص",
                "متى راح يخلص",
                "متى راح تخلص",
                "متى ينتهي المخزون",
                "when will it run out"
            )
        ) {
            intent = "product_stockout_forecast"
        }

        /**
         * 'تكفي شهر' does not set the horizon here; with no number in the text, extractHorizonDays
         * falls back to 30 anyway.
         */
        if (
            previous?.entityType == "product" &&
            followUp &&
            hasAny(
                q,
                "كم اطلب",
                "كم أطلب",
                "كم اشتري",
                "كم أشتري",
                "اطلب لي",
                "أطلب لي",
                "خل الكميه تكفي شهر",
                "خلي الكميه تكفي شهر",
                "تكفي شهر",
                "تكفيني شهر",
                "تكفي اسبوع",
                "تكفي أسبوع"
            )
        ) {
            intent = "purchase_quantity"
        }

        /**
         * A bare customers or suppliers intent after a sales or purchases answer is upgraded to
         * the ranking intent. For example, previous sales_summary followed by 'والعملاء' gives
         * top_customers_sales, since the leading و makes it a follow-up.
         */
        if (intent == "customers" && followUp && previous?.intent in setOf("top_products_sales", "sales_summary", "sales_comparison")) {
            intent = "top_customers_sales"
        }

        if (intent == "suppliers" && followUp && previous?.intent in setOf("purchases_summary", "purchases_comparison")) {
            intent = "top_suppliers_purchases"
        }

        /**
         * Words meaning 'remaining' switch to receivables after a sales answer and to payables
         * after a purchases answer. After any other previous intent, the intent found so far is
         * kept.
         */
        if (
            previous != null &&
            followUp &&
            hasAny(q, "المتبقي", "الباقي", "كم باقي", "وش باقي", "كم المتبقي")
        ) {
            intent = when (previous.intent) {
                "sales_summary", "sales_comparison", "receivables" -> "receivables"
                "purchases_summary", "purchases_comparison", "payables" -> "payables"
                else -> intent
            }
        }

        /**
         * Continuation words reuse the previous intent even when isFollowUp is false, but only if
         * nothing was detected.
         */
        if (intent == null && previous != null && hasAny(q, "كمل", "اكمل", "أكمل", "تابع", "نفس التحليل", "نفسها", "نفسه", "زيد التفاصيل", "تفصيل اكثر", "تفصيل أكثر")) {
            intent = previous.intent
        }
        /**
         * Second fallback: a follow-up or comparison with no intent of its own inherits the
         * previous one. So 'قارنها بالشهر الماضي' keeps the topic of the last answer.
         */
        if (intent == null && previous != null && (followUp || comparison)) {
            intent = previous.intent
        }
        /**
         * Summary intents become their comparison counterparts. Any other intent, null included,
         * passes through unchanged, e.g. receivables stays receivables.
         */
        val comparisonIntent = if (comparison) {
            when (intent ?: previous?.intent) {
                "sales_summary", "sales_comparison" -> "sales_comparison"
                "purchases_summary", "purchases_comparison" -> "purchases_comparison"
                "sales_vs_purchases" -> "sales_vs_purchases"
                else -> intent
            }
        } else {
            null
        }
        /**
         * Only comparison queries take the mapped value; all others keep the intent settled above.
         */
        if (comparison) {
            intent = comparisonIntent
        }

        /**
         * sales_vs_purchases compares two modules over one period, so it takes the non-comparison
         * path and gets no comparePeriod.
         */
        val period: String
        val compare: String?
        if (comparison && intent != "sales_vs_purchases") {
            // With two or more mentions, the earliest becomes the target and the latest the
            // comparison, and middle mentions are ignored. For example, 'قارن هذا الشهر مع الشهر
            // الماضي' gives this_month against last_month.
            if (periods.size >= 2) {
                period = periods.first().second
                compare = periods.last().second
            } else if (periods.size == 1) {
                val selected = periods.first().second
                if (followUp && previous != null) {
                    // Preserve the prior target: "مقارنه مع الشهر الماضي" means
                    // compare the current/latest value with last month.
                    period = previous.period
                    compare = selected
                } else {
                    // A lone historical period is paired with its current counterpart: 'قارن الشهر
                    // الماضي' gives period this_month and compare last_month. A lone current or
                    // rolling period instead gets its default predecessor: 'قارن هذا الاسبوع'
                    // gives this_week against last_week, and 'last 7 days' gives last_7_days
                    // against previous_7_days.
                    val current = currentPairForHistorical(selected)
                    period = current ?: selected
                    compare = if (current != null) selected else defaultComparisonFor(selected)
                }
            } else {
                // With no period mentioned, the previous period is reused unless it was the
                // placeholder current, in which case this_month is used. The comparison is that
                // period's default predecessor, which is null for keys such as last_week that have
                // none.
                period = previous?.period?.takeUnless { it == "current" } ?: "this_month"
                compare = defaultComparisonFor(period)
            }
        } else {
            // Non-comparison queries take the earliest mentioned period. Without one, a follow-up
            // keeps the previous period and a fresh question gets the placeholder current.
            period = periods.firstOrNull()?.second ?: if (followUp && previous != null) previous.period else "current"
            compare = null
        }
        /**
         * Set whenever the text asks who or asks for names, whatever the intent is.
         */
        val requestedNames = hasAny(q, "مين", "من هم", "من هي", "الاسماء", "الأسماء", "اسماء", "أسماء", "names", "who")
        /**
         * Reads the normalized text, so a number that survived normalization is the one counted.
         */
        val limit = extractLimit(q)
        /**
         * The first matching group wins, and balance terms are checked before quantity and value.
         * So 'قيمة الرصيد' sorts by balance.
         */
        val sortMetric = when {
            hasAny(q, "مديوني", "متبقي", "ذمم", "رصيد", "outstanding", "balance", "receivable", "payable") -> "balance"
            hasAny(q, "كميه", "كمية", "quantity", "units") -> "quantity"
            hasAny(q, "قيمه", "قيمة", "value", "amount") -> "value"
            else -> null
        }
        /**
         * For these analysis and scenario intents, the placeholder current is replaced by
         * this_month. A period named in the text or carried over from the previous turn is kept as
         * is.
         */
        val resolvedPeriod = if (period == "current" && intent in setOf("business_analysis", "collection_analysis", "what_if_sales", "hr_intelligence", "hr_attendance_risk")) "this_month" else period
        return ParsedQuery(q, intent, resolvedPeriod, compare, limit, followUp, requestedNames, sortMetric, horizon, scenario)
    }

    /**
     * Tests phrase groups in a fixed priority and returns on the first hit, so earlier, more
     * specific groups shadow later broad ones. Groups above the explanation test win even for
     * why-questions. Below it, a question asking to explain a number returns explain_metric
     * instead of any topic intent. null means no group matched.
     */
    private fun detectIntent(q: String): String? {
        if (hasAny(q, "حلل المبيعات والمشتريات", "حلّل المبيعات والمشتريات", "تحليل المبيعات والمشتريات", "قارن المبيعات والمشتريات", "analyze sales and purchases", "sales and purchases analysis")) return "sales_vs_purchases"
        if (hasAny(q, "اهم مؤشرات الاداء", "أهم مؤشرات الأداء", "اهم مؤشرات الأداء", "مؤشرات الاداء التي يجب", "مؤشرات الأداء التي يجب", "مؤشرات الشركه", "مؤشرات الشركة", "key performance indicators", "business kpi", "business kpis")) return "executive_copilot"
        if (hasAny(q, "افضل خطوة تشغيليه", "أفضل خطوة تشغيلية", "افضل خطوه تشغيليه", "أفضل خطوه تشغيليه", "الخطوة التشغيلية الآن", "الخطوه التشغيليه الان", "best operational step", "next operational step")) return "decision_support"
        if (hasAny(q, "اعمل لي خطة اليوم", "اعطني خطة اليوم", "أعطني خطة اليوم", "خطة اليوم", "خطه اليوم", "رتب يومي", "رتّب يومي", "رتب لي يومي", "رتّب لي يومي", "ماذا افعل اليوم", "ماذا أفعل اليوم", "وش اسوي اليوم", "وش أسوي اليوم", "مهام اليوم", "اولويات اليوم", "أولويات اليوم", "daily action plan", "plan my day", "today action plan")) return "daily_action_plan"
        // Runs after the four named planning phrases but before digital_cfo and the anomaly
        // groups. So a broad multi-module request reaches executive_copilot before any
        // single-topic match.
        if (isExecutiveCrossModule(q)) return "executive_copilot"
        if (hasAny(q, "المدير المالي الذكي", "المدير المالي", "digital cfo", "cfo", "هل استطيع شراء", "هل أستطيع شراء", "هل اقدر اشتري", "هل أقدر أشتري", "هل يمكنني شراء", "هل السيوله تكفي لشراء", "هل السيوله تكفي لشراء", "لو اشتريت", "إذا اشتريت", "اذا اشتريت", "قرار شراء", "قدرة الشراء", "القدره على الشراء", "كم استطيع الالتزام", "كم أستطيع الالتزام", "كم اقدر التزم", "كم أقدر ألتزم", "كم استطيع شراء", "كم أستطيع شراء", "الحد الاقصى للشراء", "الحد الأقصى للشراء", "قارن لي الشراء الآن", "قارن سيناريوهات الشراء", "تقسيم الطلب", "قسم الطلب", "قسّم الطلب", "لو قسمت الطلب", "ماذا لو قسمت الطلب", "التقسيط والتأجيل", "purchase affordability", "can i afford", "can we afford", "purchase decision", "cash decision")) return "digital_cfo"
        if (hasAny(q, "هل هناك شيء غير طبيعي", "هل يوجد شيء غير طبيعي", "شيء غير طبيعي", "شي غير طبيعي", "راقب اعمالي", "راقب أعمالي", "راقب الشركه", "راقب الشركة", "تنبيهات الاعمال", "تنبيهات الأعمال", "تنبيهات الشركه", "تنبيهات الشركة", "افحص الشذوذ", "اكتشف الشذوذ", "اكتشاف الشذوذ", "مراقب الشذوذ", "مخاطر غير طبيعيه", "مخاطر غير طبيعية", "حركات غير معتاده", "حركات غير معتادة", "انحرافات غير طبيعيه", "انحرافات غير طبيعية", "business anomalies", "anomaly detection", "business alerts", "unusual business activity", "detect anomalies")) return "business_anomalies"
        if (hasAny(q, "هل الحسابات جاهزة للاقفال", "هل الحسابات جاهزة للإقفال", "جاهز للاقفال", "جاهز للإقفال", "اقفال الشهر", "إقفال الشهر", "مساعد الاقفال", "مساعد الإقفال", "month end close", "close readiness", "month-end close")) return "month_end_close"
        if (hasAny(q, "فواتير مكرره", "فواتير مكررة", "الفواتير المكرره", "الفواتير المكررة", "فواتير غير طبيعيه", "فواتير غير طبيعية", "الفواتير غير الطبيعيه", "الفواتير غير الطبيعية", "فواتير شاذه", "فواتير شاذة", "duplicate invoices", "invoice anomalies", "unusual invoices")) return "invoice_anomalies"
        if (hasAny(q, "قيود تحتاج مراجعه", "قيود تحتاج مراجعة", "القيود التي تحتاج مراجعه", "القيود التي تحتاج مراجعة", "راجع القيود", "مراجعه القيود", "مراجعة القيود", "مشاكل القيود", "journal review", "review journals")) return "journal_review"
        if (hasAny(q, "العملاء المتاخرون عن السداد", "العملاء المتأخرون عن السداد", "ذمم متاخره", "ذمم متأخرة", "الذمم المتاخره", "الذمم المتأخرة", "فواتير متاخره", "فواتير متأخرة", "overdue receivables", "overdue customers")) return "overdue_receivables_monitor"
        // The explanation test is either an explicit 'explain this number' phrase, or a why-word
        // together with a metric word such as مبيعات or ربح. If either holds, every group inside
        // the block is skipped and explain_metric is returned. For example, 'لماذا انخفضت
        // المبيعات' gives explain_metric, not sales_summary.
        if (!hasAny(q, "لماذا ظهر هذا الرقم", "من اين جاء هذا الرقم", "من أين جاء هذا الرقم", "فسر هذا الرقم", "فسّر هذا الرقم", "اشرح هذا الرقم", "كيف تم حساب", "كيف حسبت", "ما مصدر الرقم", "why this number", "where did this number come from", "explain this number") && !(hasAny(q, "لماذا", "why") && hasAny(q, "مبيعات", "مشتريات", "ذمم", "مخزون", "نقد", "سيوله", "سيولة", "صافي", "ربح", "مصروف", "هامش"))) {
            if (hasAny(q, "المراقب المالي", "المراقب المحاسبي", "راقب الحسابات", "راجع الحسابات", "افحص الحسابات", "افحص الاخطاء الماليه", "افحص الأخطاء المالية", "مخاطر محاسبيه", "مخاطر محاسبية", "اخطر مشكله ماليه", "أخطر مشكلة مالية", "ما اخطر مشكله ماليه", "ما أخطر مشكلة مالية", "financial watchdog", "accounting watchdog", "financial anomalies")) return "financial_watchdog"
            // && binds tighter than ||, so this reads as (cash-flow term and due-date term) or
            // (cash-in and cash-out terms) or a direct plan phrase. 'متى تدخل الاموال' without an
            // outflow word fails here and falls through to due_collections next.
            if (hasAny(q, "تدفق نقدي", "التدفق النقدي", "للتدفق النقدي", "قراءة سريعة للتدفق النقدي", "خطة السيوله", "خطه السيوله", "cash flow", "cash plan") && hasAny(q, "استحقاق", "استحقاقات", "مستحق", "المستحقات", "due date", "maturity") || hasAny(q, "متى تدخل الاموال", "متى تدخل الأموال", "cash in") && hasAny(q, "تخرج", "خروج", "cash out") || hasAny(q, "خطة الاستحقاقات", "خطه الاستحقاقات", "cash maturity plan", "maturity cash flow", "due date cash plan")) return "cash_maturity_plan"
            if (hasAny(q, "التحصيلات المستحقة", "تحصيلات مستحقة", "تحصيل مستحقات", "متابعة التحصيل", "اولوية للتحصيل", "أولوية للتحصيل", "متى تدخل الاموال", "متى تدخل الأموال", "المبالغ الداخلة", "الذمم المستحقة", "due collections", "collections due", "receivables due")) return "due_collections"
            if (hasAny(q, "المدفوعات المستحقة", "مدفوعات مستحقة", "متى تخرج الاموال", "متى تخرج الأموال", "مستحقات الموردين القادمة", "due payments", "payments due", "payables due")) return "due_payments"
            if (hasAny(q, "ايام العجز", "أيام العجز", "يوم العجز", "متى يحصل عجز", "متى سيحدث عجز", "هل سأواجه عجز", "هل ساجد عجز", "cash gap days", "cash deficit days", "funding gap calendar")) return "cash_gap_calendar"
            if (hasAny(q, "رتب الموردين حسب اولوية السداد", "رتّب الموردين حسب أولوية السداد", "اولوية سداد الموردين", "أولوية سداد الموردين", "اولوية سداد المورد", "أولوية سداد المورد", "من اسدد اولا", "من أسدد أولاً", "supplier payment priority", "which supplier to pay first")) return "supplier_payment_priority"
            if (hasAny(q, "جدولة التحصيل والشراء", "جدول التحصيل والشراء", "متى اشتري حسب السيوله", "متى أشتري حسب السيولة", "متى يمكنني الشراء بأمان", "شراء نواقص المخزون بأمان", "شراء نواقص المخزون بامان", "collection purchase schedule", "schedule collections and purchases")) return "collection_purchase_schedule"
            if (hasAny(q, "قارن الاداء بالخطه", "قارن الأداء بالخطة", "فعلي مقابل الخطه", "فعلي مقابل الخطة", "الانحراف عن الخطه", "الانحراف عن الخطة", "انحرافات الموازنه", "انحرافات الموازنة", "budget variance", "actual vs budget", "plan vs actual")) return "budget_variance_monitor"
            if (hasAny(q, "حدث التوقع", "حدّث التوقع", "اعاده التوقع", "إعادة التوقع", "توقع متحرك", "توقع متجدد", "باقي الشهر", "rolling forecast", "rolling reforecast", "update forecast", "reforecast")) return "rolling_reforecast"
            if (hasAny(q, "تنبيهات الخطه", "تنبيهات الخطة", "تجاوزات الخطه", "تجاوزات الخطة", "هل خرجنا عن الخطه", "هل خرجنا عن الخطة", "راقب الخطه", "راقب الخطة", "planning alerts", "plan alerts", "budget alerts")) return "planning_alerts"
            if (hasAny(q, "خطة ماليه وتشغيليه", "خطة مالية وتشغيلية", "التخطيط المالي والتشغيلي", "خطه ماليه وتشغيليه", "خطة متكامله", "خطة متكاملة", "financial operational plan", "integrated business plan")) return "financial_operational_plan"
            if (hasAny(q, "موازنة المبيعات", "ميزانية المبيعات", "خطه المبيعات", "خطة المبيعات", "sales budget", "sales plan")) return "sales_budget_plan"
            if (hasAny(q, "موازنة المشتريات", "ميزانية المشتريات", "خطه المشتريات", "خطة المشتريات", "purchase budget", "purchasing plan")) return "purchase_budget_plan"
            if (hasAny(q, "الاحتياج النقدي", "احتياج نقدي", "فجوة التمويل", "فجوه التمويل", "كم احتاج سيوله", "كم أحتاج سيولة", "cash requirement", "funding gap")) return "cash_requirement_plan"
            if (hasAny(q, "سيناريو متحفظ", "سيناريو اساسي", "سيناريو أساسي", "سيناريو متفائل", "افضل واسوا", "أفضل وأسوأ", "متحفظ واساسي ومتفائل", "متحفظ وأساسي ومتفائل", "planning scenarios", "best base worst")) return "planning_scenarios"
            if (hasAny(q, "اشتري دون ضغط", "أشتري دون ضغط", "شراء بدون ضغط", "ربط الشراء بالسيوله", "ربط الشراء بالسيولة", "الشراء والسيوله", "الشراء والسيولة", "purchase liquidity", "affordable purchasing")) return "purchase_liquidity_plan"
            if (hasAny(q, "ما الاولويه", "ما الأولوية", "وش الاولويه", "وش الأولوية", "وش اهم شي", "وش أهم شي", "ما اهم شيء", "ما أهم شيء", "رتب اولوياتي", "رتّب أولوياتي", "وش يحتاج تدخل", "ما الذي يحتاج تدخل", "ما القرار", "وش اسوي", "وش أسوي", "وش اسوي الحين", "وش أسوي الآن", "ماذا تنصح", "مساعد قرار", "اشرح لي اعلى خطر", "اشرح لي أعلى خطر", "ما اخطر مشكله الان", "ما أخطر مشكلة الآن", "اخطر خطر", "أخطر خطر", "decision support", "what should i do", "priority now", "top risk")) return "decision_support"
            if (hasAny(q, "توقع الاعمال", "توقع الأعمال", "توقع شامل", "التوقع الشامل", "توقع المبيعات والسيوله والمخزون", "توقع المبيعات والسيولة والمخزون", "وش بيصير خلال", "ماذا سيحدث خلال", "business forecast", "integrated forecast", "forecast sales cash inventory", "forecast business")) return "business_forecast"
            // These phrases refer to a single item, while the inventory_forecast group below uses
            // module-wide wording.
            if (hasAny(
                    q,
                    "متى يتوقع نفادها",
                    "متى يتوقع نفاده",
                    "متى يتوقع نفاد هذا الصنف",
                    "متى يتوقع نفاد هذا المنتج",
                    "متى ينفد هذا الصنف",
                    "متى ينفد هذا المنتج",
                    "متى تنفد هذه السلعة",
                    "متى يخلص هذا الصنف",
                    "متى يخلص هذا المنتج",
                    "متى تخلص هذه السلعة",
                    "when will it run out",
                    "when will this item run out",
                    "when will this product run out"
                )
            ) return "product_stockout_forecast"
            if (hasAny(q, "توقع المخزون", "تنبؤ المخزون", "متى ينفد المخزون", "متى سينفد المخزون", "متى تنفد الاصناف", "متى ستنفد الاصناف", "متى ستنفد الأصناف", "الاصناف التي ستنفد", "الأصناف التي ستنفد", "inventory forecast", "stock forecast", "stockout forecast", "predict inventory")) return "inventory_forecast"
            if (hasAny(q, "توقع المبيعات", "تنبؤ المبيعات", "كم ستكون المبيعات", "كم بتكون المبيعات", "المبيعات القادمه", "المبيعات القادمة", "sales forecast", "forecast sales", "predict sales")) return "sales_forecast"
            // Only classifies the query as a scenario; the percent itself comes from
            // extractScenarioPercent in parse.
            if (hasAny(q, "ماذا لو", "اذا زادت المبيعات", "إذا زادت المبيعات", "اذا انخفضت المبيعات", "إذا انخفضت المبيعات", "لو زادت المبيعات", "لو انخفضت المبيعات", "what if sales", "sales scenario")) return "what_if_sales"
            if (hasAny(q, "مستشار المشتريات", "مستشار الشراء", "توصيات الشراء الذكيه", "توصيات الشراء الذكية", "خطة شراء ذكية", "خطه شراء ذكيه", "اعمل خطة شراء", "أعمل خطة شراء", "اعمل لي خطة شراء", "ماذا اشتري", "ماذا أشتري", "وش اشتري", "وش أشتري", "ما الذي اشتري", "ما الذي أشتري", "smart procurement", "procurement advisor", "smart purchasing", "what should i buy")) return "procurement_advisor"
            if (hasAny(q, "من اي مورد اشتري", "من أي مورد أشتري", "من اي مورد اطلب", "من أي مورد أطلب", "المورد الانسب", "المورد الأنسب", "افضل مورد للصنف", "أفضل مورد للصنف", "قارن الموردين للصنف", "قارن الموردين لهذا الصنف", "which supplier should i buy from", "best supplier for this item", "compare suppliers for this item")) return "supplier_purchase_choice"
            if (hasAny(q, "متى اشتري", "متى أشتري", "متى اطلب", "متى أطلب", "متى اعيد الطلب", "متى أعيد الطلب", "توقيت اعاده الطلب", "توقيت إعادة الطلب", "وقت اعادة الطلب", "وقت إعادة الطلب", "when should i order", "reorder timing", "when to buy")) return "reorder_timing"
            if (hasAny(q, "كم اطلب", "كم أطلب", "كم اشتري", "كم أشتري", "الكميه المناسبه للشراء", "الكمية المناسبة للشراء", "كميه الشراء", "كمية الشراء", "اقتراح كميه", "اقتراح كمية", "purchase quantity", "how much should i order", "order quantity")) return "purchase_quantity"
            if (hasAny(q, "توقع السيوله", "توقع السيولة", "السيوله القادمه", "السيولة القادمة", "هل تكفي السيوله", "هل تكفي السيولة", "النقديه القادمه", "النقدية القادمة", "cash outlook", "liquidity outlook", "cash forecast")) return "liquidity_outlook"
            if (hasAny(q, "حلل اعمالي", "حلل أعمالي", "حلل البزنس", "حلل البزنس", "حلل الشركه", "حلل الشركة", "كيف وضع الشركه", "كيف وضع الشركة", "وش المشاكل", "ما المشاكل", "اعطني توصيات", "أعطني توصيات", "business analysis", "business health", "business recommendations")) return "business_analysis"
            if (hasAny(q, "تحليل مالي", "حلل الوضع المالي", "حلل وضعي المالي", "النسب الماليه", "النسب المالية", "الصحه المالية", "الصحة المالية", "financial analysis", "financial health", "financial ratios")) return "financial_analysis"
            if (hasAny(q, "حلل الربحيه", "حلل الربحية", "تحليل الربحيه", "تحليل الربحية", "هامش الربح", "هامش صافي الربح", "profitability", "profit margin")) return "profitability_analysis"
            if (hasAny(q, "حلل السيوله", "حلل السيولة", "تحليل السيوله", "تحليل السيولة", "نسبه التداول", "نسبة التداول", "راس المال العامل", "رأس المال العامل", "liquidity", "current ratio", "working capital")) return "liquidity_analysis"
            if (hasAny(q, "حلل التحصيل", "تحليل التحصيل", "مخاطر التحصيل", "مخاطر العملاء", "تعثر التحصيل", "collection analysis", "receivables risk", "collection risk")) return "collection_analysis"
            if (hasAny(q, "حلل مخاطر المخزون", "تحليل مخاطر المخزون", "مشكله مخزون", "مشكلة مخزون", "مخاطر المخزون", "inventory risk", "stock risk")) return "inventory_risk_analysis"
            if (hasAny(q, "اكثر الموظفين غياب", "أكثر الموظفين غياب", "اكثر الموظفين تأخير", "أكثر الموظفين تأخير", "من الاكثر غياب", "من الأكثر غياب", "من الاكثر تأخير", "من الأكثر تأخير", "سلوك الحضور", "نمط الغياب", "نمط التأخير", "attendance risk", "absence pattern", "lateness pattern")) return "hr_attendance_risk"
            if (hasAny(q, "تكلفة الرواتب حسب القسم", "تكلفه الرواتب حسب القسم", "تكلفة الرواتب حسب الفرع", "تكلفه الرواتب حسب الفرع", "تكلفة الرواتب حسب الوظيفة", "تكلفه الرواتب حسب الوظيفه", "رواتب حسب القسم", "رواتب حسب الفرع", "رواتب حسب الوظيفة", "payroll cost by department", "payroll cost by branch", "payroll cost by position")) return "hr_payroll_cost"
            if (hasAny(q, "هل زادت تكلفة الرواتب", "هل زادت تكلفه الرواتب", "اتجاه الرواتب", "تغير الرواتب", "تغيّر الرواتب", "قارن الرواتب", "مقارنة الرواتب", "payroll trend", "payroll change", "compare payroll")) return "hr_payroll_trend"
            if (hasAny(q, "اجازات قد تؤثر", "إجازات قد تؤثر", "تداخل الاجازات", "تداخل الإجازات", "ضغط الاجازات", "ضغط الإجازات", "من لديه اجازات معلقة", "من لديه إجازات معلقة", "تغطيه الاجازات", "تغطية الإجازات", "leave coverage", "leave overlap", "pending leave impact")) return "hr_leave_risk"
            if (hasAny(q, "عقود تنتهي", "العقود التي تنتهي", "وثائق تنتهي", "الوثائق التي تنتهي", "مستندات تنتهي", "ستنتهي قريبا", "ستنتهي قريبًا", "قرب انتهاء", "انتهاء المستندات", "انتهاء الوثائق", "document expiry", "contracts expiring", "documents expiring")) return "hr_document_expiry"
            if (hasAny(q, "توزيع الموظفين", "توزيع القوى العاملة", "توزيع الموظفين حسب الفرع والقسم", "القوى العاملة حسب", "workforce distribution", "employee distribution")) return "hr_workforce_distribution"
            if (hasAny(q, "ضغط الموظفين", "ضغط القوى العاملة", "نقص الموظفين", "زيادة الموظفين", "نقص تغطية", "نقص التغطيه", "ضغط التغطية", "ضغط التغطيه", "قسم لديه ضغط", "قسم عنده ضغط", "staffing pressure", "staff shortage", "coverage risk")) return "hr_staffing_pressure"
            if (hasAny(q, "حلل الموارد البشريه", "حلل الموارد البشرية", "تحليل الموارد البشريه", "تحليل الموارد البشرية", "ذكاء الموارد البشرية", "وضع الموارد البشرية", "حلل الحضور", "تحليل الحضور", "hr analysis", "workforce analysis", "hr intelligence")) return "hr_intelligence"
            if (hasAny(q, "اعلى سعر لمنتج", "أعلى سعر لمنتج", "اعلى سعر منتج", "أعلى سعر منتج", "اعلى سعر لصنف", "أعلى سعر لصنف", "اعلى سعر صنف", "أعلى سعر صنف", "اغلى منتج", "أغلى منتج", "اغلى صنف", "أغلى صنف", "اعلى سعر بيع", "أعلى سعر بيع", "highest product price", "highest item price", "highest selling price", "most expensive product", "most expensive item")) return "highest_product_price"
            // Needs an item word, a ranking word and a sales word together. Because matching is by
            // substring, 'بيع' is also found inside 'مبيعات'.
            if (hasAny(q, "صنف", "اصناف", "أصناف", "منتج", "products", "items") && hasAny(q, "اكثر", "أكثر", "اعلى", "أعلى", "افضل", "أفضل", "top", "best") && hasAny(q, "مبيع", "بيع", "sales", "selling")) return "top_products_sales"
            if (hasAny(q, "عميل", "عملاء", "customer", "customers") && hasAny(q, "اكثر", "أكثر", "اعلى", "أعلى", "افضل", "أفضل", "top", "best")) return "top_customers_sales"
            if (hasAny(q, "مورد", "موردين", "supplier", "suppliers", "vendor", "vendors") && hasAny(q, "اكثر", "أكثر", "اعلى", "أعلى", "افضل", "أفضل", "top", "best")) return "top_suppliers_purchases"
            // In this final block, an explicit sales-versus-purchases phrase returns
            // sales_vs_purchases. Otherwise the when tries topic keywords from narrow to broad and
            // yields null if none fits. Its order settles mixed queries: مخزون is checked before
            // مشتريات and مبيعات, so 'مخزون ومشتريات' gives inventory_summary.
            if (!hasAny(q, "قارن المبيعات بالمشتريات", "قارن المبيعات و المشتريات", "مقارنه المبيعات بالمشتريات", "مقارنة المبيعات بالمشتريات", "sales vs purchases", "compare sales and purchases")) return when {
                hasAny(q, "اكثر الاصناف مبيعا", "اكثر صنف مبيعا", "الأكثر مبيعا", "الاكثر مبيعا", "افضل الاصناف", "أفضل الأصناف", "top products", "top selling", "best selling") -> "top_products_sales"
                hasAny(q, "اكثر العملاء", "افضل العملاء", "أفضل العملاء", "اعلى العملاء", "أعلى العملاء", "top customers", "best customers") -> "top_customers_sales"
                hasAny(q, "اكثر الموردين", "افضل الموردين", "أفضل الموردين", "اعلى الموردين", "أعلى الموردين", "top suppliers", "top vendors") -> "top_suppliers_purchases"
                hasAny(q, "اعلى مخزون", "أعلى مخزون", "اعلى قيمه مخزون", "أعلى قيمة مخزون", "اغلى المخزون", "inventory value ranking", "top inventory") -> "top_inventory_value"
                hasAny(q, "الاقسام الاكبر", "الأقسام الأكبر", "اكبر قسم", "أكبر قسم", "توزيع الموظفين حسب القسم", "employees by department", "hr departments") -> "hr_departments"
                hasAny(q, "الفروع الاكبر", "الفروع الأكبر", "اكبر فرع", "أكبر فرع", "توزيع الموظفين حسب الفرع", "employees by branch", "hr branches") -> "hr_branches"
                hasAny(q, "المتاخرين", "المتأخرين", "تاخير", "تأخير", "late employees", "late attendance") -> "attendance_late"
                hasAny(q, "الغائبين", "غياب اليوم", "من غاب", "absent employees", "who is absent") -> "attendance_absent"
                hasAny(q, "غير متزن", "غير متوازن", "unbalanced") -> "unbalanced_journal"
                hasAny(q, "اعاده طلب", "إعادة طلب", "اعادة طلب", "نواقص المخزون", "منخفضه المخزون", "منخفضة المخزون", "reorder", "low stock") -> "reorder"
                hasAny(q, "الذمم المدينه", "الذمم المدينة", "التحصيل", "receivable") -> "receivables"
                hasAny(q, "الذمم الدائنه", "الذمم الدائنة", "للموردين", "payable") -> "payables"
                hasAny(q, "رواتب", "راتب", "payroll", "salary") -> "payroll"
                hasAny(q, "حضور", "غياب", "attendance", "absent") -> "attendance"
                hasAny(q, "اجازه", "إجازة", "اجاز", "إجاز", "leave") -> "leave"
                // Bare customer or supplier mentions land here only after the ranking and
                // receivable/payable checks. parse may still upgrade them to ranking intents on a
                // follow-up.
                hasAny(q, "عميل", "عملاء", "customer") -> "customers"
                hasAny(q, "مورد", "موردين", "supplier", "vendor") -> "suppliers"
                hasAny(q, "مخزون", "inventory", "stock") -> "inventory_summary"
                hasAny(q, "مشتريات", "شراء", "purchase") -> "purchases_summary"
                hasAny(q, "مبيعات", "بيع", "sales", "revenue", "ايراد", "إيراد") -> "sales_summary"
                hasAny(q, "محاسبه", "محاسبة", "قيود", "قيد", "accounting", "journal", "ledger") -> "accounting_summary"
                hasAny(q, "موظف", "الموظفين", "الموظفون", "موارد بشريه", "موارد بشرية", "human resources", "employee") || " $q ".contains(" hr ") -> "hr_summary"
                hasAny(
                    q,
                    "ملخص الاعمال",
                    "ملخص الأعمال",
                    "ملخص تنفيذي",
                    "موجز الاعمال",
                    "موجز الأعمال",
                    "ملخص اليوم",
                    "وش عندي اليوم",
                    "وش عندي",
                    "كيف الوضع",
                    "كيف وضعي",
                    "وش وضعي",
                    "عطني الزبده",
                    "عطني الزبدة",
                    "اعطني الزبده",
                    "أعطني الزبدة",
                    "حاله اعمالي",
                    "حالة أعمالي",
                    "وضع الشركه",
                    "وضع الشركة",
                    "business summary",
                    "executive summary",
                    "daily brief"
                ) -> "business_summary"
                else -> null
            } else return "sales_vs_purchases"
        }
        // Reached only when the explanation test above matched.
        return "explain_metric"
    }

    /**
     * True for an explicit cockpit phrase, or when at least three of the six module groups appear
     * together with an overview verb. For example, 'حلل المبيعات والمخزون والسيولة' hits sales,
     * inventory and cash (three modules) plus 'حلل'.
     */
    private fun isExecutiveCrossModule(q: String): Boolean {
        val executiveCockpit = hasAny(
            q,
            "الصوره الكامله", "الصورة الكاملة", "الصوره التنفيذيه", "الصورة التنفيذية",
            "الصوره التنفيذيه الكامله", "الصورة التنفيذية الكاملة", "نظره شامله",
            "نظرة شاملة", "لوحه قرار", "لوحة قرار", "حلل كل شيء", "حلّل كل شيء",
            "مؤشرات الشركه كامله", "مؤشرات الشركة كاملة", "executive cockpit",
            "executive overview", "full business picture"
        )
        if (executiveCockpit) return true
        // Each group counts at most once however many of its words appear, so several sales words
        // still add only one module.
        val moduleCount = listOf(
            hasAny(q, "مبيعات", "بيع", "ايراد", "إيراد", "sales", "revenue"),
            hasAny(q, "مشتريات", "شراء", "مورد", "purchase", "purchases", "supplier"),
            hasAny(q, "مخزون", "اصناف", "أصناف", "inventory", "stock"),
            hasAny(q, "سيوله", "سيولة", "تحصيل", "ذمم", "نقد", "cash", "receivable", "payable"),
            hasAny(q, "موظف", "موارد بشريه", "موارد بشرية", "حضور", "hr", "employee", "attendance"),
            hasAny(q, "محاسبه", "محاسبة", "حسابات", "قيود", "مالي", "accounting", "financial", "journal")
        ).count { it }
        val asksForOverview = hasAny(
            q,
            "حلل", "حلّل", "لخص", "لخّص", "قارن", "الوضع", "الصوره", "الصورة",
            "مؤشرات", "شامل", "كامله", "كاملة", "analyze", "summary", "overview", "compare"
        )
        // Both conditions are needed; three modules without an overview verb give false.
        return moduleCount >= 3 && asksForOverview
    }

    /**
     * Returns the key of the earliest-positioned period, or null when the text names none.
     */
    private fun detectPeriod(q: String): String? = detectPeriods(q).firstOrNull()?.second

    /**
     * Finds every occurrence of every period phrase and returns (position, key) pairs ordered by
     * position in the text. parse relies on that order to tell the target period from the
     * comparison period.
     */
    private fun detectPeriods(q: String): List<Pair<Int, String>> {
        val ordered = listOf(
            "day_before_yesterday" to listOf("قبل امس", "قبل أمس", "day before yesterday"),
            "yesterday" to listOf("امس", "أمس", "البارح", "yesterday"),
            "today" to listOf("اليوم", "today"),
            "last_week" to listOf("الاسبوع الماضي", "الأسبوع الماضي", "الاسبوع السابق", "الأسبوع السابق", "last week", "previous week"),
            "this_week" to listOf("هذا الاسبوع", "هذا الأسبوع", "الاسبوع الحالي", "الأسبوع الحالي", "this week"),
            "last_month" to listOf("الشهر الماضي", "الشهر السابق", "last month", "previous month"),
            "this_month" to listOf("هذا الشهر", "الشهر الحالي", "this month"),
            "last_year" to listOf("السنه الماضيه", "السنة الماضية", "السنه السابقه", "السنة السابقة", "last year", "previous year"),
            "this_year" to listOf("هذه السنه", "هذه السنة", "السنه الحاليه", "السنة الحالية", "this year"),
            "last_7_days" to listOf("اخر 7 ايام", "آخر 7 أيام", "اخر سبعه ايام", "آخر سبعة أيام", "last 7 days"),
            "last_30_days" to listOf("اخر 30 يوم", "آخر 30 يوم", "last 30 days")
        )
        val matches = mutableListOf<Pair<Int, String>>()
        // Digits are mapped to ASCII so rolling-window phrases match any digit script; positions
        // stay the same because each character maps to one character.
        val text = normalizeDigits(q)
        // Spans already matched; a later match starting inside one, such as 'امس' inside
        // 'قبل امس', is skipped.
        val covered = mutableListOf<IntRange>()
        for ((period, variants) in ordered) {
            for (variant in variants) {
                // Variants are normalized the same way as q, so 'امس' and 'أمس' become one needle.
                // The second finds its spans already covered and adds nothing.
                val needle = normalize(variant)
                var start = text.indexOf(needle)
                while (start >= 0) {
                    if (covered.none { start in it }) {
                        matches += start to period
                        covered += start until start + needle.length
                    }
                    // The search resumes after the whole match, so each repeated mention is
                    // recorded once, and the loop ends when indexOf returns -1.
                    start = text.indexOf(needle, start + needle.length)
                }
            }
        }
        // sortedBy is stable, so two keys found at the same position keep the order of the list
        // above.
        return matches.sortedBy { it.first }.distinct()
    }

    /**
     * Maps a past period to the current one it is compared against; current keys and rolling
     * windows give null.
     */
    private fun currentPairForHistorical(period: String): String? = when (period) {
        "yesterday", "day_before_yesterday" -> "today"
        "last_week" -> "this_week"
        "last_month" -> "this_month"
        "last_year" -> "this_year"
        else -> null
    }

    /**
     * Default predecessor for a target period. previous_7_days and previous_30_days are produced
     * only here, never by detectPeriods. last_week, last_month, last_year and day_before_yesterday
     * give null.
     */
    private fun defaultComparisonFor(period: String): String? = when (period) {
        "today" -> "yesterday"
        "yesterday" -> "day_before_yesterday"
        "this_week" -> "last_week"
        "this_month" -> "last_month"
        "this_year" -> "last_year"
        "last_7_days" -> "previous_7_days"
        "last_30_days" -> "previous_30_days"
        else -> null
    }

    /**
     * There are two tests: an opening connective or continuation word, or a short text with a
     * reference or why cue. q is already normalized to single spaces, so splitting on ' ' counts
     * words.
     */
    private fun isFollowUp(q: String): Boolean {
        if (q.isBlank()) return false
        // startsWith compares characters, not words, so any text whose first letter is و, such as
        // 'وش عندي', counts as a follow-up.
        if (q.startsWith("و") || q.startsWith("طيب") || q.startsWith("ثم") || q.startsWith("طب") || q.startsWith("تمام") || q.startsWith("كمل") || q.startsWith("اكمل") || q.startsWith("أكمل")) return true
        // The limit of seven words keeps longer standalone questions that merely contain 'لماذا'
        // or 'الثاني' from counting as follow-ups.
        return q.split(' ').size <= 7 && hasAny(q, "المتبقي", "الباقي", "كم باقي", "وش باقي", "نفسها", "نفسه", "ونفس", "اللي بعده", "الذي بعده", "الثاني", "والعملاء", "والموردين", "والمخزون", "وماذا عن", "وش عن", "قارنها", "قارنه", "زيد التفاصيل", "تفصيل اكثر", "تفصيل أكثر", "ليش", "لماذا", "وش السبب", "ما السبب", "نفادها", "نفاده", "تنفد", "ينفد", "تخلص", "يخلص", "بيخلص", "بتخلص", "راح يخلص", "راح تخلص", "متى يتوقع نفادها", "متى يتوقع نفاده", "وضح", "وضّح", "اشرح اكثر", "اشرح أكثر", "كيف وصلت", "كيف حسبت")
    }

    /**
     * Forecast horizon in days, taken from the first number followed by a day, week or month unit.
     * Weeks count 7 days and months 30, and the result is clamped to 1..180. For example, '3 اشهر'
     * gives 90, '8 months' gives 180, '0 يوم' gives 1, and text with no number or named period
     * gives 30.
     */
    private fun extractHorizonDays(q: String): Int {
        val normalizedDigits = normalizeDigits(q)
        // Days are tried first, so text with both '2 weeks' and '10 days' yields 10.
        Regex("""(\d{1,3})\s*(?:يوم|ايام|أيام|day|days)""").find(normalizedDigits)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { return it.coerceIn(1, 180) }
        Regex("""(\d{1,2})\s*(?:اسبوع|أسبوع|اسابيع|أسابيع|week|weeks)""").find(normalizedDigits)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { return (it * 7).coerceIn(1, 180) }
        Regex("""(\d{1,2})\s*(?:شهر|اشهر|أشهر|month|months)""").find(normalizedDigits)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { return (it * 30).coerceIn(1, 180) }
        // Named next-week or next-month phrases apply only when no number with a unit was found.
        if (hasAny(normalize(q), "الاسبوع القادم", "الأسبوع القادم", "next week")) return 7
        if (hasAny(normalize(q), "الشهر القادم", "الشهر الجاي", "next month")) return 30
        return 30
    }

    /**
     * Scenario change in percent, taken from the first number followed by %, ٪ or a percent word.
     * A written minus sign is kept; otherwise a decrease word flips the sign. So 'اذا انخفضت
     * المبيعات 15%' gives -15.0 and 'increase 20%' gives 20.0. Results are clamped to -90..300,
     * and null means no percentage was written.
     */
    private fun extractScenarioPercent(q: String): Double? {
        val normalizedDigits = normalizeDigits(q)
        val percent = Regex("""(-?\d{1,3}(?:\.\d{1,2})?)\s*(?:%|٪|بالمئه|بالمئة|percent)""").find(normalizedDigits)
            ?.groupValues?.getOrNull(1)?.toDoubleOrNull() ?: return null
        // A number that is already negative is not flipped again, even when a decrease word is
        // present.
        if (percent < 0.0) return percent.coerceIn(-90.0, 300.0)
        val isDecrease = hasAny(normalize(q), "انخفض", "انخفاض", "تراجع", "نقص", "قلت", "قلّت", "decrease", "drop", "down")
        return (if (isDecrease) -percent else percent).coerceIn(-90.0, 300.0)
    }

    // Maps Arabic-Indic and extended Arabic-Indic digits to ASCII digits.
    private fun normalizeDigits(value: String): String {
        // Each digit is shifted by its offset from the first digit of its block: '٣' minus '٠' is
        // 3, and '0' plus 3 is '3'. All other characters are copied unchanged.
        val builder = StringBuilder(value.length)
        value.forEach { ch ->
            builder.append(
                when (ch) {
                    in '٠'..'٩' -> '0' + (ch - '٠')
                    in '۰'..'۹' -> '0' + (ch - '۰')
                    else -> ch
                }
            )
        }
        return builder.toString()
    }

    /**
     * Result count: a one- or two-digit number after a ranking word, else the first standalone
     * one- or two-digit number, else 5, clamped to 1..20. For example, 'top 3 customers' gives 3
     * and 'top 50' gives 20.
     */
    private fun extractLimit(q: String): Int {
        val normalizedDigits = normalizeDigits(q)
        val n = Regex("(?:اول|أول|اعلى|أعلى|اعلي|top|first)\\s*(\\d{1,2})").find(normalizedDigits)
            ?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?: Regex("\\b(\\d{1,2})\\b").find(normalizedDigits)?.groupValues?.getOrNull(1)?.toIntOrNull()
        return (n ?: 5).coerceIn(1, 20)
    }

    // Drops diacritics, unifies alef/yeh/teh marbuta forms and turns other symbols into single spaces.
    fun normalize(raw: String): String {
        // NFKC first folds compatibility forms, such as Arabic presentation forms and full-width
        // characters, into base code points, so the per-character rules below see standard
        // letters. lowercase() lets English terms match regardless of case.
        val nfkc = Normalizer.normalize(raw, Normalizer.Form.NFKC).lowercase()
        val sb = StringBuilder(nfkc.length)
        nfkc.forEach { ch ->
            when {
                // These ranges are combining marks such as harakat and the superscript alef. They
                // are dropped rather than turned into spaces, so the word stays joined.
                ch in '\u064B'..'\u065F' || ch == '\u0670' -> Unit
                ch == 'أ' || ch == 'إ' || ch == 'آ' -> sb.append('ا')
                ch == 'ى' -> sb.append('ي')
                ch == 'ة' -> sb.append('ه')
                // Letters and digits of any script are kept, Arabic-Indic digits included;
                // punctuation and every other symbol become a space.
                ch.isLetterOrDigit() || ch == '_' -> sb.append(ch)
                else -> sb.append(' ')
            }
        }
        // Trimming and collapsing whitespace leave exactly one space between words, which the word
        // count in isFollowUp depends on.
        return sb.toString().trim().replace(Regex("\\s+"), " ")
    }

    /**
     * A plain substring test after normalizing each term; value is used as given, so a match
     * depends on it being normalized the same way. Being substring-based, 'بيع' matches inside
     * 'مبيعات' and 'قارن' inside 'قارنها'.
     */
    private fun hasAny(value: String, vararg terms: String) = terms.any { value.contains(normalize(it)) }
}
