/*
 * Builds read-only sales, purchase, cash and scenario plans from a NativeErpSnapshot and returns
 * each one as Arabic report text in an PelbevexAnalysisReport. Every public entry point first calls
 * buildCorePlan. It clamps the horizon, forecasts sales from weighted 7/30-day averages, projects
 * collections, supplier payments and payroll, and then sets a cash reserve and a safe purchase
 * capacity. stockNeeds turns per-product stock levels and 30-day unit sales into reorder
 * quantities and costs, which both the core plan and the reports use. Nothing is cached between
 * calls, and every window is anchored on LocalDate.now() at the time of the call.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.FinancialManagementProjection
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.SalesInvoice
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/** Read-only sales, purchase and cash plans built from the local ERP snapshot. */
internal object PelbevexFinancialOperationalPlanningEngine {

    /**
     * Divisor that turns 30-day totals into daily rates; the matching windows run from
     * minusDays(29) to today inclusive, which is exactly 30 calendar days.
     */
    private const val HISTORY_DAYS = 30
    /**
     * Divisor for the two 7-day windows, which run from minusDays(6) to today and from
     * minusDays(13) to minusDays(7).
     */
    private const val RECENT_DAYS = 7
    /**
     * Extra days of cover added to the horizon when sizing target stock for products that sold in
     * the last 30 days.
     */
    private const val SAFETY_DAYS = 7

    /**
     * Recomputes stockNeeds with the clamped plan.horizonDays, so needBudget is built the same way
     * as plan.purchaseNeed inside buildCorePlan. It then compares that need with the safe capacity
     * to pick one funding sentence.
     */
    fun integratedPlan(snapshot: NativeErpSnapshot, requestedHorizonDays: Int): PelbevexAnalysisReport {
        val plan = buildCorePlan(snapshot, requestedHorizonDays)
        val needs = stockNeeds(snapshot, plan.horizonDays)
        val needBudget = needs.sumOf { it.cost }
        // Caps what can be funded at the smaller of need and capacity, floored at zero; for
        // example, need 10,000 and capacity 6,000 give 6,000, and the partial-funding branch is
        // chosen.
        val affordableBudget = minOf(needBudget, plan.affordablePurchaseCapacity).coerceAtLeast(0.0)
        // Branch order matters: zero need is reported first, then zero capacity, then partial
        // funding (with a one-cent tolerance), and otherwise full coverage.
        val purchaseLine = when {
            needBudget <= 0.005 -> "لا توجد حاليًا حاجة شراء محسوبة من حدود المخزون وحركة آخر 30 يومًا."
            plan.affordablePurchaseCapacity <= 0.005 -> "لا يظهر هامش نقدي آمن لتمويل الشراء المقترح ضمن الاحتياطي المحدد؛ أعطِ الأولوية للتحصيل أو إعادة الجدولة."
            affordableBudget + 0.01 < needBudget -> "يمكن تمويل نحو ${money(affordableBudget)} ر.س فقط من احتياج شراء ${money(needBudget)} ر.س ضمن هامش السيولة الحالي؛ رتّب الأصناف حسب خطر النفاد."
            else -> "السيولة السيناريوية تغطي احتياج الشراء المحسوب ${money(needBudget)} ر.س مع بقاء الاحتياطي المستهدف."
        }
        val reserveLine = money(plan.reserveTarget)
        // Item 7 exists only when the gap after purchase and reserve exceeds half a cent; it
        // begins with a newline so that it lands on its own line after item 6.
        val alerts = if (plan.fundingGap > 0.005) {
            "\n7) فجوة تمويل سيناريوية بعد الشراء والاحتياطي: ${money(plan.fundingGap)} ر.س."
        } else ""
        // The raw string is trimmed, so the leading and trailing blank lines from the
        // triple-quoted layout disappear while the inner line breaks stay.
        val answer = """
خطة PELBEVEX المالية والتشغيلية المتكاملة لمدة ${plan.horizonDays} يومًا:
1) موازنة المبيعات التشغيلية: ${money(plan.salesBudget)} ر.س، بنطاق تخطيط من ${money(plan.salesLow)} إلى ${money(plan.salesHigh)} ر.س.
2) احتياج المشتريات المحسوب من المخزون والحركة: ${money(needBudget)} ر.س؛ ومعدل المشتريات التاريخي المكافئ للفترة ${money(plan.purchaseRunRate)} ر.س.
3) التحصيل المتوقع من الذمم الحالية ${money(plan.expectedCollections)} ر.س، وسداد الموردين المتوقع ${money(plan.expectedSupplierPayments)} ر.س.
4) الرواتب الأساسية السيناريوية للفترة ${money(plan.payroll)} ر.س.
5) النقدية: افتتاحي ${money(plan.openingCash)} ر.س → قبل شراء المخزون ${money(plan.closingCashBeforePurchase)} ر.س → بعد كامل احتياج الشراء ${money(plan.closingCashAfterPurchase)} ر.س.
6) احتياطي نقدي مستهدف ${reserveLine} ر.س، والسعة الآمنة التقريبية لشراء المخزون ${money(plan.affordablePurchaseCapacity)} ر.س.$alerts
• ${purchaseLine}
هذه خطة تشغيلية قراءة فقط مبنية على بيانات ERP المحلية ومعدلات آخر 7/30 يومًا. لا تنشئ موازنة رسمية أو طلب شراء أو دفعة تلقائيًا.
        """.trim()
        return PelbevexAnalysisReport(
            message = answer,
            tools = listOf(
                "erp-local-cache",
                "financial-operational-planning-stage911",
                "inventory-liquidity-link",
                "cash-reserve-guard",
            ),
            suggestions = listOf(
                "اعرض سيناريو متحفظ وأساسي ومتفائل",
                "كم أستطيع أن أشتري دون ضغط على السيولة؟",
                "اعرض موازنة المبيعات 30 يوم",
            ),
        )
    }

    /**
     * Shows the raw 30-day and 7-day sales totals next to the plan's base, low and high figures;
     * the windows are the same ones that buildCorePlan uses.
     */
    fun salesBudget(snapshot: NativeErpSnapshot, requestedHorizonDays: Int): PelbevexAnalysisReport {
        val plan = buildCorePlan(snapshot, requestedHorizonDays)
        val today = LocalDate.now()
        val previous30 = salesBetween(snapshot, today.minusDays(29L), today).sumOf { it.total }
        val recent7 = salesBetween(snapshot, today.minusDays(6L), today).sumOf { it.total }
        // The margin suffix is empty when grossMarginPct is null, which happens when there is no
        // matched revenue; 23.46 becomes " (23.5%)".
        val margin = plan.grossMarginPct?.let { " (${pct(it)})" }.orEmpty()
        val answer = """
موازنة مبيعات تشغيلية لمدة ${plan.horizonDays} يومًا:
• آخر 30 يومًا ${money(previous30)} ر.س، وآخر 7 أيام ${money(recent7)} ر.س.
• الموازنة الأساسية ${money(plan.salesBudget)} ر.س.
• متحفظ ${money(plan.salesLow)} ر.س، متفائل ${money(plan.salesHigh)} ر.س.
• عند ثبات هامش مجمل الربح الحالي$margin، لا تُعامل هذه الأرقام كالتزام أو Forecast محاسبي معتمد.
الأساس: متوسط موزون 7/30 يومًا مع حد للتأثير الاتجاهي حتى لا يضخم تغيرًا قصيرًا.
        """.trim()
        return PelbevexAnalysisReport(
            answer,
            listOf("sales-budget-stage911", "erp-local-cache"),
            listOf("اعرض خطة المشتريات", "اعرض الاحتياج النقدي", "اعرض السيناريوهات"),
        )
    }

    /**
     * Lists the total reorder cost, the historical run rate, the safe capacity and the funded
     * amount, followed by the five highest-priority needs by priorityScore.
     */
    fun purchaseBudget(snapshot: NativeErpSnapshot, requestedHorizonDays: Int): PelbevexAnalysisReport {
        val plan = buildCorePlan(snapshot, requestedHorizonDays)
        val needs = stockNeeds(snapshot, plan.horizonDays)
        val budget = needs.sumOf { it.cost }
        val affordable = minOf(budget, plan.affordablePurchaseCapacity).coerceAtLeast(0.0)
        val body = buildString {
            appendLine("موازنة مشتريات تشغيلية لمدة ${plan.horizonDays} يومًا:")
            appendLine("• احتياج إعادة التغطية المحسوب ${money(budget)} ر.س.")
            appendLine("• معدل المشتريات التاريخي المكافئ للفترة ${money(plan.purchaseRunRate)} ر.س.")
            appendLine("• السعة الشرائية الآمنة بعد احتياطي السيولة ${money(plan.affordablePurchaseCapacity)} ر.س؛ المقترح تمويله الآن ${money(affordable)} ر.س.")
            if (needs.isNotEmpty()) {
                appendLine("أعلى أولويات الشراء:")
                // stockNeeds already returns this order, so re-sorting by the same score leaves
                // the list unchanged; take(5) keeps at most five lines.
                needs.sortedByDescending { priorityScore(it) }.take(5).forEachIndexed { index, need ->
                    val name = need.product.arabicName.ifBlank { need.product.code }
                    val qty = qty(need.suggestedQty)
                    // Uses purchaseUnit when it is present and non-blank, and otherwise the base
                    // unit.
                    val unit = need.product.purchaseUnit?.takeIf { it.isNotBlank() } ?: need.product.unit
                    appendLine("${index + 1}. $name — $qty $unit، تكلفة تقريبية ${money(need.cost)} ر.س.")
                }
            }
            append("الترتيب يوازن خطر النفاد مع السيولة؛ لا ينشئ أمر شراء ولا يتجاوز الحد الأقصى للمخزون المسجل.")
        }.trim()
        return PelbevexAnalysisReport(
            body,
            listOf("purchase-budget-stage911", "inventory-demand-30d", "liquidity-capacity"),
            listOf("كم أستطيع أن أشتري دون ضغط على السيولة؟", "حلّل مخاطر المخزون", "اعرض الخطة المتكاملة"),
        )
    }

    /**
     * Subtracts the full purchase need from the pre-purchase closing balance, so
     * closingAfterKnownItems and gap equal the plan's closingCashAfterPurchase and fundingGap. For
     * example, 50,000 before purchase, a 20,000 need and a 40,000 reserve give a closing of 30,000
     * and a gap of 10,000.
     */
    fun cashRequirement(snapshot: NativeErpSnapshot, requestedHorizonDays: Int): PelbevexAnalysisReport {
        val plan = buildCorePlan(snapshot, requestedHorizonDays)
        val purchaseNeed = stockNeeds(snapshot, plan.horizonDays).sumOf { it.cost }
        val closingAfterKnownItems = plan.closingCashBeforePurchase - purchaseNeed
        val gap = (plan.reserveTarget - closingAfterKnownItems).coerceAtLeast(0.0)
        val answer = """
خطة الاحتياج النقدي لمدة ${plan.horizonDays} يومًا:
• النقدية والبنوك الحالية ${money(plan.openingCash)} ر.س.
• تحصيل متوقع ${money(plan.expectedCollections)} ر.س.
• سداد موردين متوقع ${money(plan.expectedSupplierPayments)} ر.س.
• رواتب أساسية سيناريوية ${money(plan.payroll)} ر.س.
• مشتريات مخزون مطلوبة ${money(purchaseNeed)} ر.س.
• الرصيد السيناريوي بعد البنود ${money(closingAfterKnownItems)} ر.س مقابل احتياطي مستهدف ${money(plan.reserveTarget)} ر.س.
• الاحتياج النقدي/فجوة التمويل: ${money(gap)} ر.س.
هذا تقدير تشغيلي لا يشمل بنودًا مستقبلية غير مسجلة مثل ضرائب أو أقساط أو مصروفات استثنائية.
        """.trim()
        return PelbevexAnalysisReport(
            answer,
            listOf("cash-requirement-stage911", "collection-payment-run-rates", "payroll-scenario"),
            listOf("اعرض السيناريوهات", "حلّل التحصيل", "اعرض خطة المشتريات"),
        )
    }

    /**
     * Scales sales, collections and purchases per scenario while supplier payments and payroll
     * stay fixed. The sales figure is display-only and never enters the closing balance.
     */
    fun scenarioPlan(snapshot: NativeErpSnapshot, requestedHorizonDays: Int): PelbevexAnalysisReport {
        val plan = buildCorePlan(snapshot, requestedHorizonDays)
        val purchaseNeed = stockNeeds(snapshot, plan.horizonDays).sumOf { it.cost }
        data class Scenario(
            val name: String,
            val salesFactor: Double,
            val collectionFactor: Double,
            val purchaseFactor: Double,
        )
        // For the conservative case, collections of 10,000 become 8,500 and purchases of 20,000
        // become 18,000.
        val scenarios = listOf(
            Scenario("متحفظ", 0.85, 0.85, 0.90),
            Scenario("أساسي", 1.00, 1.00, 1.00),
            Scenario("متفائل", 1.15, 1.10, 1.05),
        )
        val text = buildString {
            appendLine("سيناريوهات الخطة لمدة ${plan.horizonDays} يومًا:")
            scenarios.forEach { s ->
                val sales = plan.salesBudget * s.salesFactor
                val collections = plan.expectedCollections * s.collectionFactor
                val purchases = purchaseNeed * s.purchaseFactor
                // Closing is rebuilt from opening cash, so the base scenario (all factors 1.0)
                // reproduces plan.closingCashAfterPurchase.
                val closing = plan.openingCash + collections - plan.expectedSupplierPayments - plan.payroll - purchases
                val gap = (plan.reserveTarget - closing).coerceAtLeast(0.0)
                val tail = if (gap > 0.005) "، فجوة ${money(gap)} ر.س" else "، دون فجوة مقابل الاحتياطي"
                appendLine("• ${s.name}: مبيعات ${money(sales)} ر.س، مشتريات ${money(purchases)} ر.س، إقفال نقدي ${money(closing)} ر.س$tail.")
            }
            append("المتحفظ/المتفائل نطاقا تخطيط داخليان وليسا احتمالات إحصائية. غيّر الفرضيات عند توفر عقود أو مواسم أو التزامات مستقبلية فعلية.")
        }.trim()
        return PelbevexAnalysisReport(
            text,
            listOf("planning-scenarios-stage911", "erp-local-cache"),
            listOf("اعرض الخطة المتكاملة", "اعرض الاحتياج النقدي", "اعرض موازنة المشتريات"),
        )
    }

    /**
     * Greedily spends the safe capacity on needs in priority order, buying whole units only. For
     * example, with 1,000 remaining and a unit cost of 300 for 5 suggested units, it funds
     * floor(3.33) = 3 units and leaves 100. A later item costing 150 is then skipped, but one
     * costing 80 can still get a unit.
     */
    fun purchaseLiquidityPlan(snapshot: NativeErpSnapshot, requestedHorizonDays: Int): PelbevexAnalysisReport {
        val plan = buildCorePlan(snapshot, requestedHorizonDays)
        val needs = stockNeeds(snapshot, plan.horizonDays)
            .sortedByDescending { priorityScore(it) }
        var remaining = plan.affordablePurchaseCapacity.coerceAtLeast(0.0)
        val funded = mutableListOf<Pair<StockNeed, Double>>()
        needs.forEach { need ->
            if (remaining <= 0.005) return@forEach
            val costPerUnit = need.product.cost.coerceAtLeast(0.0)
            // Items without a positive unit cost are never funded, which also avoids dividing by
            // zero in the floor below.
            if (costPerUnit <= 0.005) return@forEach
            // Because units are floored against the remaining capacity, remaining never goes
            // negative.
            val affordableUnits = minOf(need.suggestedQty, kotlin.math.floor(remaining / costPerUnit))
            if (affordableUnits > 0.0) {
                funded += need to affordableUnits
                remaining -= affordableUnits * costPerUnit
            }
        }
        // Sums the full funded list; only eight items are printed below, so the printed lines can
        // add up to less than this total.
        val fundedBudget = funded.sumOf { (need, qty) -> qty * need.product.cost.coerceAtLeast(0.0) }
        val totalNeed = needs.sumOf { it.cost }
        val text = buildString {
            appendLine("خطة شراء مرتبطة بالسيولة لمدة ${plan.horizonDays} يومًا:")
            appendLine("• احتياج الشراء الكلي ${money(totalNeed)} ر.س؛ السعة الآمنة ${money(plan.affordablePurchaseCapacity)} ر.س؛ المخصص وفق الأولوية ${money(fundedBudget)} ر.س.")
            if (funded.isEmpty()) {
                appendLine("• لا توجد كمية يمكن تمويلها ضمن احتياطي السيولة الحالي، أو لا توجد بيانات تكلفة صالحة للأصناف المرشحة.")
            } else {
                appendLine("الأصناف الممكن تمويلها ضمن السقف:")
                funded.take(8).forEachIndexed { index, (need, qty) ->
                    val name = need.product.arabicName.ifBlank { need.product.code }
                    val unit = need.product.purchaseUnit?.takeIf { it.isNotBlank() } ?: need.product.unit
                    appendLine("${index + 1}. $name — ${qty(qty)} $unit، ${money(qty * need.product.cost)} ر.س.")
                }
            }
            // The unfunded remainder line appears only when it exceeds one cent.
            if (totalNeed > fundedBudget + 0.01) {
                appendLine("• المتبقي غير الممول من الاحتياج ${money(totalNeed - fundedBudget)} ر.س؛ عالجه بالتحصيل أو التأجيل أو إعادة ترتيب الأولويات.")
            }
            append("الخطة قراءة فقط؛ التنفيذ يتطلب مسودة طلب شراء ثم صلاحية وموافقة صريحة وفق سياسات PELBEVEX.")
        }.trim()
        return PelbevexAnalysisReport(
            text,
            listOf("purchase-liquidity-plan-stage911", "cash-reserve-guard", "inventory-priority"),
            listOf("اعرض الخطة المتكاملة", "حلّل التحصيل", "اعرض موازنة المشتريات"),
        )
    }

    /**
     * Clamps the horizon to 7–180 days and derives every shared figure in one pass. The output
     * CorePlan is the single source that all report methods read.
     */
    private fun buildCorePlan(snapshot: NativeErpSnapshot, requestedHorizonDays: Int): CorePlan {
        val horizon = requestedHorizonDays.coerceIn(7, 180)
        val today = LocalDate.now()
        val dashboard = FinancialManagementProjection.dashboard(snapshot)
        val sales30 = salesBetween(snapshot, today.minusDays(29L), today)
        val sales7 = salesBetween(snapshot, today.minusDays(6L), today)
        // The week before the recent week, used only to measure sales momentum.
        val previous7 = salesBetween(snapshot, today.minusDays(13L), today.minusDays(7L))
        val historical30 = sales30.sumOf { it.total }
        val recentAverage = sales7.sumOf { it.total } / RECENT_DAYS.toDouble()
        val historicalAverage = historical30 / HISTORY_DAYS.toDouble()
        // Falls back to whichever average is non-zero; otherwise it weights recent sales 65% and
        // the 30-day average 35%. For example, 1,000 and 800 give 930 per day.
        val dailyBase = when {
            historical30 <= 0.0 && recentAverage <= 0.0 -> 0.0
            historical30 <= 0.0 -> recentAverage
            recentAverage <= 0.0 -> historicalAverage
            else -> recentAverage * 0.65 + historicalAverage * 0.35
        }
        // Percent change of the recent week over the prior week, clamped to ±25. It is 0 when the
        // prior week had almost no sales.
        val velocity = changePct(recentAverage, previous7.sumOf { it.total } / RECENT_DAYS.toDouble())?.coerceIn(-25.0, 25.0) ?: 0.0
        // Only 35% of the momentum is applied; for example, a daily base of 930 over 30 days with
        // +20% momentum gives 930 × 30 × 1.07 = 29,853.
        val forecast = (dailyBase * horizon * (1.0 + velocity / 100.0 * 0.35)).coerceAtLeast(0.0)
        // The band widens with momentum; +20 gives 0.12 + 0.05 = 17%. Because velocity is capped
        // at 25, the spread stays at or below 18.25%.
        val spread = (0.12 + min(0.13, abs(velocity) / 100.0 * 0.25)).coerceIn(0.12, 0.25)
        val purchase30 = snapshot.purchaseInvoices.filter { invoice ->
            val date = dateOf(invoice.invoiceDate); date != null && !date.isBefore(today.minusDays(29L)) && !date.isAfter(today)
        }.sumOf { it.total }
        // Scales the 30-day purchase total to the horizon; for example, 9,000 over a 60-day
        // horizon gives 18,000.
        val purchaseRunRate = purchase30 / HISTORY_DAYS.toDouble() * horizon
        // Share of the 30-day sales total that is already paid, kept between 0 and 1 and set to 0
        // when there were no sales.
        val salesCollectionRate = ratio01(sales30.sumOf { it.paidAmount }, sales30.sumOf { it.total }) ?: 0.0
        val purchasePaymentRate = ratio01(
            snapshot.purchaseInvoices.filter { val d = dateOf(it.invoiceDate); d != null && !d.isBefore(today.minusDays(29L)) && !d.isAfter(today) }.sumOf { inv -> inv.paidAmount },
            purchase30,
        ) ?: 0.0
        // Horizon measured in 30-day units; a 60-day horizon gives 2.0.
        val scenarioRatio = horizon / HISTORY_DAYS.toDouble()
        // Capped at current receivables, with negative receivables treated as 0; receivables of
        // 100,000, a rate of 0.6 and a ratio of 2 give 120,000, which is capped to 100,000.
        val expectedCollections = min(dashboard.receivables.coerceAtLeast(0.0), dashboard.receivables.coerceAtLeast(0.0) * salesCollectionRate * scenarioRatio)
        val expectedSupplierPayments = min(dashboard.payables.coerceAtLeast(0.0), dashboard.payables.coerceAtLeast(0.0) * purchasePaymentRate * scenarioRatio)
        // An employee counts as active when the status is blank, contains the Arabic active word
        // without the Arabic negation word, or equals "active" in any case.
        val activeEmployees = snapshot.employees.filter {
            it.status.isBlank() || (it.status.contains("نشط", ignoreCase = true) && !it.status.contains("غير")) || it.status.equals("active", ignoreCase = true)
        }
        // Basic salaries are summed as a monthly figure and then prorated by scenarioRatio.
        val monthlyPayroll = activeEmployees.sumOf { it.basicSalary.coerceAtLeast(0.0) }
        val payroll = monthlyPayroll * scenarioRatio
        val purchaseNeed = stockNeeds(snapshot, horizon).sumOf { it.cost }
        val closingBeforePurchase = dashboard.cashAndBank + expectedCollections - expectedSupplierPayments - payroll
        val closingAfterPurchase = closingBeforePurchase - purchaseNeed
        // The reserve is the larger of half the monthly payroll and a quarter of the supplier
        // payments per 30 days. The divisor is floored at 1, so horizons under 30 days do not
        // scale the payments up. For example, payroll of 40,000 gives 20,000, and payments of
        // 60,000 over 60 days give 7,500, so the reserve is 20,000.
        val reserveTarget = max(monthlyPayroll * 0.50, expectedSupplierPayments / max(1.0, scenarioRatio) * 0.25).coerceAtLeast(0.0)
        val fundingGap = (reserveTarget - closingAfterPurchase).coerceAtLeast(0.0)
        // Capacity is whatever pre-purchase cash stays above the reserve, floored at zero, so a
        // reserve shortfall yields zero capacity.
        val affordableCapacity = (closingBeforePurchase - reserveTarget).coerceAtLeast(0.0)
        return CorePlan(
            horizonDays = horizon,
            salesBudget = forecast,
            salesLow = forecast * (1.0 - spread),
            salesHigh = forecast * (1.0 + spread),
            purchaseNeed = purchaseNeed,
            purchaseRunRate = purchaseRunRate,
            expectedCollections = expectedCollections,
            expectedSupplierPayments = expectedSupplierPayments,
            payroll = payroll,
            openingCash = dashboard.cashAndBank,
            closingCashBeforePurchase = closingBeforePurchase,
            closingCashAfterPurchase = closingAfterPurchase,
            reserveTarget = reserveTarget,
            fundingGap = fundingGap,
            affordablePurchaseCapacity = affordableCapacity,
            collectionRate = salesCollectionRate,
            paymentRate = purchasePaymentRate,
            grossMarginPct = estimatedGrossMargin(snapshot, sales30),
        )
    }

    /**
     * sold30 is the number of units sold in the last 30 days, suggestedQty is a whole-unit
     * reorder, and cost is suggestedQty times the unit cost floored at zero.
     */
    internal data class StockNeed(val product: Product, val sold30: Double, val suggestedQty: Double, val cost: Double)

    /**
     * Matches sales lines to products by trimmed, lower-cased codes and skips products that do not
     * track inventory. It returns only positive reorders, sorted by priorityScore.
     */
    private fun stockNeeds(snapshot: NativeErpSnapshot, horizonDays: Int): List<StockNeed> {
        val today = LocalDate.now()
        val sold = mutableMapOf<String, Double>()
        salesBetween(snapshot, today.minusDays(29L), today).flatMap { it.lines }.forEach { line ->
            val code = line.productCode.trim().lowercase(Locale.ROOT)
            // Blank codes are ignored and negative line quantities count as zero, so returns
            // cannot reduce demand.
            if (code.isNotBlank()) sold[code] = (sold[code] ?: 0.0) + line.quantity.coerceAtLeast(0.0)
        }
        return snapshot.products.asSequence().filter { it.trackInventory }.mapNotNull { p ->
            val velocity = (sold[p.code.trim().lowercase(Locale.ROOT)] ?: 0.0) / HISTORY_DAYS.toDouble()
            // Products that sold cover the horizon plus safety days, never less than their reorder
            // level. For example, 60 units in 30 days is 2 per day, which over 30 + 7 days gives
            // 74.
            val targetQty = when {
                velocity > 0.0 -> max(velocity * (horizonDays + SAFETY_DAYS), p.reorderLevel)
                p.maximumStock > 0.0 -> p.maximumStock
                p.reorderLevel > 0.0 -> p.reorderLevel * 2.0
                else -> p.quantity
            }
            // The target never exceeds a positive maximum stock; in the example above, a maximum
            // of 60 turns 74 into 60, and with 20 on hand the suggestion is 40.
            val maxTarget = if (p.maximumStock > 0.0) min(targetQty, p.maximumStock) else targetQty
            // Rounds fractional shortfalls up to whole units; a shortfall of 3.2 becomes 4.
            val suggested = ceil((maxTarget - p.quantity).coerceAtLeast(0.0))
            if (suggested <= 0.0) null else StockNeed(p, sold[p.code.trim().lowercase(Locale.ROOT)] ?: 0.0, suggested, suggested * p.cost.coerceAtLeast(0.0))
        }.sortedByDescending { priorityScore(it) }.toList()
    }

    /**
     * Weights the shortfall below the reorder level heavily and adds a large fixed boost for stock
     * at or below zero. For example, a reorder level of 50 with 0 on hand and 60 units sold scores
     * 50,000 + 600 + 100,000 = 150,600.
     */
    internal fun priorityScore(row: StockNeed): Double {
        val gap = (row.product.reorderLevel - row.product.quantity).coerceAtLeast(0.0)
        val outOfStock = if (row.product.quantity <= 0.0) 100_000.0 else 0.0
        return gap * 1_000.0 + row.sold30 * 10.0 + outOfStock
    }

    /**
     * Both ends of the window are inclusive, and invoices whose dates do not parse are excluded.
     */
    private fun salesBetween(snapshot: NativeErpSnapshot, from: LocalDate, to: LocalDate): List<SalesInvoice> = snapshot.salesInvoices.filter { invoice ->
        val date = dateOf(invoice.invoiceDate); date != null && !date.isBefore(from) && !date.isAfter(to)
    }

    /**
     * Counts only lines with a known product and a positive line total, computing the margin as
     * (total − quantity × cost) ÷ total. For example, a total of 1,000 for 10 units at a cost of
     * 70 gives 30%. The result is clamped to ±100, and it is null when revenue is half a cent or
     * less.
     */
    private fun estimatedGrossMargin(snapshot: NativeErpSnapshot, rows: List<SalesInvoice>): Double? {
        val index = snapshot.products.associateBy { it.code.trim().lowercase(Locale.ROOT) }
        var revenue = 0.0
        var gross = 0.0
        rows.flatMap { it.lines }.forEach { line ->
            val value = line.lineTotal.coerceAtLeast(0.0)
            val product = index[line.productCode.trim().lowercase(Locale.ROOT)] ?: return@forEach
            if (value <= 0.0) return@forEach
            revenue += value
            gross += value - line.quantity.coerceAtLeast(0.0) * product.cost.coerceAtLeast(0.0)
        }
        return if (revenue > 0.005) (gross / revenue * 100.0).coerceIn(-100.0, 100.0) else null
    }

    /**
     * Parses only the first ten characters as an ISO date, so a trailing time part is ignored;
     * anything unparseable yields null.
     */
    private fun dateOf(raw: String): LocalDate? = runCatching { LocalDate.parse(raw.trim().take(10)) }.getOrNull()
    /**
     * Returns null when the denominator is near zero; otherwise it returns the ratio clamped to
     * 0–1.
     */
    private fun ratio01(n: Double, d: Double): Double? = if (d <= 0.0001) null else (n / d).coerceIn(0.0, 1.0)
    /**
     * For example, current 120 and previous 100 give 20; the result is null when previous is near
     * zero.
     */
    private fun changePct(current: Double, previous: Double): Double? = if (abs(previous) < 0.0001) null else (current - previous) / abs(previous) * 100.0
    /**
     * Uses comma grouping and two decimals with US symbols regardless of device locale, so 1234.5
     * becomes "1,234.50".
     */
    private fun money(value: Double): String = String.format(Locale.US, "%,.2f", value)
    private fun pct(value: Double): String = String.format(Locale.US, "%.1f%%", value)
    /**
     * Prints whole numbers without decimals and other values with two, so 40.0 prints as "40" and
     * 2.5 as "2.50".
     */
    private fun qty(value: Double): String = if (abs(value - value.toLong()) < 0.0001) value.toLong().toString() else String.format(Locale.US, "%.2f", value)

    /**
     * All money fields cover the clamped horizon. affordablePurchaseCapacity and fundingGap are
     * floored at zero, while the closing balances can be negative.
     */
    private data class CorePlan(
        val horizonDays: Int,
        val salesBudget: Double,
        val salesLow: Double,
        val salesHigh: Double,
        val purchaseNeed: Double,
        val purchaseRunRate: Double,
        val expectedCollections: Double,
        val expectedSupplierPayments: Double,
        val payroll: Double,
        val openingCash: Double,
        val closingCashBeforePurchase: Double,
        val closingCashAfterPurchase: Double,
        val reserveTarget: Double,
        val fundingGap: Double,
        val affordablePurchaseCapacity: Double,
        val collectionRate: Double,
        val paymentRate: Double,
        val grossMarginPct: Double?,
    )
}
