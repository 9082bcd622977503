/*
 * Builds Arabic-language forecast reports for sales, cash and inventory from a NativeErpSnapshot
 * and returns them as PelbevexAnalysisReport objects. Each public report method clamps the requested
 * horizon, then calls one or more private builders (salesProjection, cashProjection,
 * inventoryProjections) and formats their numbers with the money, qty and percent helpers. Every
 * projection depends only on the snapshot and LocalDate.now(), so the same snapshot can give
 * different results on different days. businessForecast runs all three builders and blends their
 * confidences into one score. dynamicSuggestions picks follow-up prompts based on which kinds of
 * records the snapshot holds, and nothing is stored between calls.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.FinancialManagementProjection
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Deterministic local forecasting for PELBEVEX.
 *
 * This engine is intentionally conservative: it creates an operational run-rate
 * forecast from the local ERP cache only. It does not invent future contracts,
 * invoices, seasonal events, payments, or inventory moves that are not present
 * in the current ERP snapshot.
 */
object PelbevexForecastingEngine {
    /**
     * Length of the history window in days, counted inclusively and ending today; it is used for
     * both sales totals and product demand.
     */
    private const val SALES_HISTORY_DAYS = 90
    /**
     * Recent window used for the 30-day trend, the collection and payment run rates and recent
     * demand. SALES_HISTORY_DAYS must be at least twice this value for previous30 to cover a full
     * block.
     */
    private const val RECENT_DAYS = 30
    /**
     * Window for the very-recent daily average, which gets the largest weight in the sales
     * baseline whenever it is non-zero.
     */
    private const val VERY_RECENT_DAYS = 7

    /**
     * Combines all three projections into one report. Each projection is computed once and shared
     * by the text sections and the combined confidence.
     */
    fun businessForecast(
        snapshot: NativeErpSnapshot,
        requestedHorizonDays: Int = 30,
        limit: Int = 8
    ): PelbevexAnalysisReport {
        // The horizon is clamped to 7..180 days, so 365 becomes 180 and 3 becomes 7.
        val horizon = requestedHorizonDays.coerceIn(7, 180)
        val sales = salesProjection(snapshot = snapshot, horizon = horizon)
        val cash = cashProjection(snapshot = snapshot, horizon = horizon)
        val inventory = inventoryProjections(snapshot = snapshot, horizon = horizon)
        // Only items whose stock coverage ends within the horizon count as at risk, and they are
        // sorted soonest first. Items with a null stockoutDays (no usable demand rate) are
        // excluded, which also lets the comparison smart-cast the value.
        val stockoutRisks = inventory
            .filter { it.stockoutDays != null && it.stockoutDays <= horizon.toDouble() }
            .sortedBy { it.stockoutDays }
        // The small tolerance keeps floating-point residue near zero from being counted as
        // negative stock.
        val negativeInventory = inventory
            .filter { it.projectedOnHand < -0.0001 }

        // Inventory confidence is the mean of the per-item confidences, or 0.20 when no item has
        // demand. weightedConfidence then blends the three values 40/35/25.
        val overallConfidence = weightedConfidence(
            sales.confidence,
            cash.confidence,
            inventoryConfidence(inventory)
        )

        val answer = buildString {
            appendLine("توقع PELBEVEX المتكامل خلال $horizon يومًا:")
            appendLine("1) المبيعات")
            // projected is clamped at zero, so this branch means there are no net sales in the
            // 90-day window; no range or trend is printed in that case.
            if (sales.projected <= 0.0) {
                appendLine("• لا توجد حركة مبيعات كافية لبناء توقع رقمي مفيد حتى الآن. ثقة تشغيلية ${percent(sales.confidence)}.")
            } else {
                appendLine("• المتوقع ${money(sales.projected)} ر.س، بنطاق تشغيلي من ${money(sales.lower)} إلى ${money(sales.upper)} ر.س.")
                // trendPct is null when the previous 30 days summed to almost nothing, because no
                // percentage can be formed from that base.
                val trendText = sales.trendPct?.let { signedPct(it) } ?: "غير محسوم لضعف قاعدة المقارنة"
                appendLine("• اتجاه آخر 30 يومًا مقابل الثلاثين السابقة: $trendText. ثقة تشغيلية ${percent(sales.confidence)}.")
            }
            appendLine("2) السيولة")
            appendLine("• النقدية/البنوك الحالية ${money(cash.openingCash)} ر.س؛ تحصيل متوقع ${money(cash.expectedCollections)} ر.س؛ مدفوعات موردين متوقعة ${money(cash.expectedPayments)} ر.س؛ رواتب أساسية محسوبة ${money(cash.salaryScenario)} ر.س.")
            appendLine("• الرصيد السيناريوي بنهاية المدة ${money(cash.projectedCash)} ر.س. ثقة تشغيلية ${percent(cash.confidence)}.")
            appendLine("3) المخزون")
            appendLine("• أصناف مرشحة للنفاد قبل نهاية المدة: ${stockoutRisks.size} من ${inventory.size} صنفًا له إشارة طلب؛ أصناف تنتهي بسالب في السيناريو: ${negativeInventory.size}.")
            // The number of listed items is clamped to 3..12 whatever limit is passed. Fewer rows
            // print when fewer items are at risk.
            stockoutRisks.take(limit.coerceIn(3, 12)).forEachIndexed { index, item ->
                append("${index + 1}. ")
                append(productName(item.product)).append(" — ")
                append(stockoutText(item.stockoutDays))
                append(" — رصيد متوقع ").append(qty(item.projectedOnHand)).append(' ').append(item.product.unit)
                append(" — ثقة ").append(percent(item.confidence))
                appendLine(".")
            }
            appendLine("• الثقة التشغيلية المجمعة: ${percent(overallConfidence)}. وهي تقيس كفاية وتناسق البيانات المحلية، وليست ضمانًا إحصائيًا للنتيجة.")
            appendLine("الافتراضات: استمرار نمط الحركة المسجل مع وزن أكبر للأيام الأحدث، واحتساب أوامر الشراء المفتوحة في المخزون. لا أختلق مواسم أو عقود أو مصروفات مستقبلية غير مسجلة في ERP.")
        }.trim()

        // The source labels and follow-up prompts are fixed strings and do not depend on the
        // snapshot.
        return PelbevexAnalysisReport(
            message = answer,
            tools = listOf(
                "forecasting-stage962",
                "erp-local-cache",
                "weighted-sales-run-rate",
                "cash-due-date-coverage",
                "inventory-consumption-forecast",
                "open-po-netting"
            ),
            suggestions = listOf(
                "توقع المبيعات 30 يوم",
                "توقع السيولة 30 يوم",
                "متى ستنفد الأصناف خلال 30 يومًا؟"
            )
        )
    }

    /**
     * Unlike the other reports, this one accepts a horizon as short as 1 day (clamped to 1..180),
     * so the division on the daily-average line never divides by zero.
     */
    fun salesForecast(snapshot: NativeErpSnapshot, requestedHorizonDays: Int = 30): PelbevexAnalysisReport {
        val horizon = requestedHorizonDays.coerceIn(1, 180)
        val projection = salesProjection(snapshot = snapshot, horizon = horizon)
        val answer = buildString {
            appendLine("توقع المبيعات خلال $horizon يومًا:")
            appendLine("• مبيعات آخر 30 يومًا ${money(projection.recent30)} ر.س، والثلاثون السابقة ${money(projection.previous30)} ر.س.")
            // projected is never negative, so this branch is the no-history case.
            if (projection.projected <= 0) {
                appendLine("• لا توجد قاعدة تاريخية كافية لتوقع رقمي مفيد بعد.")
            } else {
                // projected / horizon gives back the trend-adjusted daily baseline. For example,
                // 30,000 over 30 days shows 1,000 per day.
                appendLine("• التوقع الأساسي ${money(projection.projected)} ر.س (متوسط يومي متوقع ${money(projection.projected / horizon)} ر.س).")
                appendLine("• النطاق التشغيلي من ${money(projection.lower)} إلى ${money(projection.upper)} ر.س؛ اتساعه يتكيف مع تذبذب المبيعات الفعلي.")
            }
            val trendText = projection.trendPct?.let { signedPct(it) } ?: "غير محسوم"
            appendLine("• اتجاه آخر 30 يومًا: $trendText؛ أيام البيع الفعلية في التاريخ المستخدم ${projection.activeSalesDays} يومًا.")
            // Stability is shown as 1 − volatility, where salesProjection has already scaled
            // volatility into 0..1.
            appendLine("• الثقة التشغيلية ${percent(projection.confidence)} بناءً على طول التاريخ، كثافة الحركة، والتذبذب (${percent(1.0 - projection.volatility.coerceIn(0.0, 1.0))} استقرار نسبي).")
            appendLine("لا يشمل التوقع حملة أو موسمًا أو عقدًا مستقبليًا غير مسجل في ERP.")
        }.trim()
        return PelbevexAnalysisReport(
            message = answer,
            tools = listOf("forecasting-stage962", "erp-local-cache", "weighted-sales-run-rate", "volatility-band"),
            suggestions = listOf(
                "توقع المبيعات والسيولة والمخزون 30 يوم",
                "إذا انخفضت المبيعات 10% ماذا يحدث؟",
                "توقع السيولة 30 يوم"
            )
        )
    }

    /**
     * Produces a cash report over a 7..180 day horizon from cashProjection.
     */
    fun cashForecast(snapshot: NativeErpSnapshot, requestedHorizonDays: Int = 30): PelbevexAnalysisReport {
        val horizon = requestedHorizonDays.coerceIn(7, 180)
        val projection = cashProjection(snapshot = snapshot, horizon = horizon)
        // The risk tiers are tested in order: a negative end balance first, then a balance below
        // half the salary scenario. For example, a 20,000 salary scenario with 8,000 projected
        // cash hits the second tier. When salaryScenario is zero, a non-negative balance always
        // falls through to the last tier.
        val risk = when {
            projection.projectedCash < 0 -> "خطر مرتفع: السيناريو ينتهي بعجز ${money(abs(projection.projectedCash))} ر.س قبل البنود غير المسجلة."
            projection.projectedCash < projection.salaryScenario * 0.5 -> "هامش السيولة المتوقع محدود مقارنة بالرواتب الأساسية المستخدمة في السيناريو."
            else -> "لا يظهر عجز مباشر ضمن البنود المسجلة، مع بقاء أثر المصروفات والضرائب والاستحقاقات غير المسجلة خارج الحساب."
        }
        val answer = buildString {
            appendLine("توقع السيولة خلال $horizon يومًا:")
            appendLine("• بداية نقدية/بنوك ${money(projection.openingCash)} ر.س.")
            appendLine("• تحصيل متوقع ${money(projection.expectedCollections)} ر.س؛ تغطية تواريخ استحقاق الذمم ${percent(projection.receivableDueCoverage)}.")
            appendLine("• مدفوعات موردين متوقعة ${money(projection.expectedPayments)} ر.س؛ تغطية تواريخ استحقاق الدائنين ${percent(projection.payableDueCoverage)}.")
            appendLine("• رواتب أساسية محسوبة للفترة ${money(projection.salaryScenario)} ر.س.")
            appendLine("• الرصيد السيناريوي ${money(projection.projectedCash)} ر.س.")
            appendLine("• $risk")
            appendLine("• الثقة التشغيلية ${percent(projection.confidence)}؛ ترتفع كلما زادت تغطية تواريخ الاستحقاق وحركة التحصيل/السداد المحلية.")
            appendLine("هذا Forecast تشغيلي مقروء فقط ولا يضيف التزامات غير موجودة في ERP.")
        }.trim()
        return PelbevexAnalysisReport(
            message = answer,
            tools = listOf("forecasting-stage962", "financial-projection", "due-date-cash-forecast", "collection-payment-run-rate"),
            suggestions = listOf("ما التحصيلات المستحقة خلال 7 أيام؟", "توقع المبيعات والسيولة والمخزون 30 يوم", "هل سأواجه عجزًا نقديًا خلال 30 يومًا؟")
        )
    }

    /**
     * Lists inventory items ordered by soonest stockout over a 7..180 day horizon.
     */
    fun inventoryForecast(snapshot: NativeErpSnapshot, requestedHorizonDays: Int = 30, limit: Int = 10): PelbevexAnalysisReport {
        val horizon = requestedHorizonDays.coerceIn(7, 180)
        val all = inventoryProjections(snapshot = snapshot, horizon = horizon)
        // The list is empty when no inventory-tracked product has net demand in the last 90 days.
        // In that case a fixed message replaces the report.
        if (all.isEmpty()) {
            return PelbevexAnalysisReport(
                message = "لا توجد حركة مبيعات كافية للأصناف المتتبعة كي أبني توقع نفاد مخزون موثوقًا حاليًا.",
                tools = listOf("inventory-forecast-stage962", "erp-local-cache"),
                suggestions = listOf("اعمل لي خطة شراء ذكية", "حلّل مخاطر المخزون")
            )
        }
        // Items without a stockout estimate sort last through Double.MAX_VALUE. Ties, including
        // all of those items, are ordered by the lowest projected end balance.
        val rows = all
            .sortedWith(compareBy<InventoryProjection> { it.stockoutDays ?: Double.MAX_VALUE }.thenBy { it.projectedOnHand })
        // atRisk only feeds the count line. The numbered rows below take from the full sorted
        // list, so they can include items that are not at risk.
        val atRisk = rows.filter { it.stockoutDays != null && it.stockoutDays <= horizon.toDouble() }
        val answer = buildString {
            appendLine("توقع المخزون خلال $horizon يومًا:")
            appendLine("• ${atRisk.size} صنفًا مرشحًا للنفاد خلال المدة من ${all.size} صنفًا له طلب قابل للقياس.")
            // Up to limit rows are printed, with limit clamped to 3..20.
            rows.take(limit.coerceIn(3, 20)).forEachIndexed { index, item ->
                append("${index + 1}. ")
                append(productName(item.product)).append(" — ")
                // Shows the raw on-hand quantity, which can be negative. stockoutDays uses this
                // quantity floored at zero.
                append("الحالي ").append(qty(item.product.quantity)).append(' ').append(item.product.unit).append("، ")
                append("طلب يومي متوقع ").append(qty(item.averageDailyDemand))
                append(item.trendPct?.let { "، اتجاه الطلب ${signedPct(it)}" }.orEmpty()).append("، ")
                append("أوامر شراء مفتوحة ").append(qty(item.openPurchaseQty)).append("، ")
                append(stockoutText(item.stockoutDays)).append("، ")
                append("رصيد نهاية السيناريو ").append(qty(item.projectedOnHand)).append("، ")
                append("ثقة ").append(percent(item.confidence))
                appendLine(".")
            }
            appendLine("التوقع يخص الاستهلاك/البيع التشغيلي فقط؛ تاريخ وصول أمر الشراء المفتوح غير مضمون إن لم يكن له موعد توريد موثوق في البيانات.")
        }.trim()
        return PelbevexAnalysisReport(
            message = answer,
            tools = listOf("inventory-forecast-stage962", "erp-local-cache", "30d-90d-demand", "open-po-netting", "stockout-estimator"),
            suggestions = listOf("اعمل لي خطة شراء ذكية", "ما الكمية المناسبة للشراء؟", "توقع المبيعات والسيولة والمخزون 30 يوم")
        )
    }

    /**
     * Builds a forecast for one product, found by a case-insensitive code match.
     */
    fun productInventoryForecast(
        snapshot: NativeErpSnapshot,
        productCode: String,
        requestedHorizonDays: Int = 30
    ): PelbevexAnalysisReport {
        val horizon = requestedHorizonDays.coerceIn(7, 180)
        // If several products share a code that differs only in case, the first one in snapshot
        // order wins.
        val product = snapshot.products.firstOrNull { it.code.equals(productCode, ignoreCase = true) }
        if (product == null) {
            return PelbevexAnalysisReport(
                message = "تعذر العثور على الصنف المقصود في بيانات المخزون المحلية.",
                tools = listOf("inventory-forecast-stage978", "erp-local-cache", "product-context"),
                suggestions = listOf("افتح الأصناف", "متى ستنفد الأصناف خلال 30 يومًا؟")
            )
        }
        val name = productName(product)
        // Recomputes projections for all products and keeps this one. The result is null when the
        // product is not inventory-tracked or had no net demand in the last 90 days.
        val projected = inventoryProjections(snapshot = snapshot, horizon = horizon)
            .firstOrNull { it.product.code.equals(product.code, ignoreCase = true) }
        if (projected == null) {
            return PelbevexAnalysisReport(
                message = "الصنف $name رصيده الحالي ${qty(product.quantity)} ${product.unit}. لا توجد حركة مبيعات كافية خلال نافذة التوقع لبناء موعد نفاد موثوق لهذا الصنف؛ لذلك لن أخمّن تاريخًا غير مدعوم.",
                tools = listOf("inventory-forecast-stage978", "erp-local-cache", "product-stockout-estimator"),
                suggestions = listOf("اعرض حركة مبيعات هذا الصنف", "ما الأصناف التي تحتاج إعادة طلب؟", "افتح هذا الصنف")
            )
        }
        // An approximate date is shown only for finite coverage within 0..3650 days, and
        // fractional days round up. For example, 4.2 days becomes today plus 5.
        val stockoutDate = projected.stockoutDays
            ?.takeIf { it.isFinite() && it >= 0.0 && it <= 3650.0 }
            ?.let { LocalDate.now().plusDays(ceil(it).toLong().coerceAtLeast(0)) }
        val dateText = stockoutDate?.let { "، والتاريخ التقريبي $it" }.orEmpty()
        val trend = projected.trendPct?.let { "، واتجاه الطلب ${signedPct(it)}" }.orEmpty()
        val answer = buildString {
            appendLine("توقع نفاد الصنف $name:")
            appendLine("• الرصيد الحالي ${qty(product.quantity)} ${product.unit}.")
            appendLine("• الطلب اليومي المتوقع ${qty(projected.averageDailyDemand)} ${product.unit}$trend.")
            appendLine("• أوامر الشراء المفتوحة ${qty(projected.openPurchaseQty)} ${product.unit}.")
            appendLine("• ${stockoutText(projected.stockoutDays)}$dateText.")
            appendLine("• الرصيد المتوقع بعد $horizon يومًا ${qty(projected.projectedOnHand)} ${product.unit}، وثقة تشغيلية ${percent(projected.confidence)}.")
            appendLine("التقدير مبني على حركة المبيعات المحلية لآخر 30/90 يومًا ويأخذ أوامر الشراء المفتوحة في الحسبان؛ موعد وصولها ليس مضمونًا ما لم يكن مسجلًا بوضوح.")
        }.trim()
        return PelbevexAnalysisReport(
            message = answer,
            tools = listOf("inventory-forecast-stage978", "erp-local-cache", "30d-90d-demand", "open-po-netting", "product-stockout-estimator"),
            suggestions = listOf("ما الكمية المناسبة للشراء؟", "متى أعيد الطلب؟", "افتح هذا الصنف")
        )
    }

    /**
     * Adds a prompt only when the snapshot holds the matching data: any sales invoices, any open
     * balance, or any inventory-tracked product.
     */
    fun dynamicSuggestions(snapshot: NativeErpSnapshot): List<String> {
        val suggestions = mutableListOf<String>()
        if (snapshot.salesInvoices.isNotEmpty()) suggestions += "توقع المبيعات 30 يوم"
        // The 0.005 threshold keeps rounding residue from counting as an open balance.
        val openDue = snapshot.salesInvoices.any { it.remainingAmount > 0.005 } ||
            snapshot.purchaseInvoices.any { it.remainingAmount > 0.005 }
        if (openDue) suggestions += "توقع السيولة 30 يوم"
        if (snapshot.products.any { it.trackInventory }) suggestions += "متى ستنفد الأصناف خلال 30 يومًا؟"
        // The combined prompt goes first only when at least two specific prompts apply. distinct
        // and take(4) cap the list, which holds at most four entries here.
        if (suggestions.size >= 2) suggestions.add(0, "توقع المبيعات والسيولة والمخزون 30 يوم")
        return suggestions.distinct().take(4)
    }

    /**
     * Builds a 90-day daily net-sales series ending today. From it, it derives a weighted daily
     * baseline, a trend multiplier, an uncertainty band and a confidence score.
     */
    private fun salesProjection(snapshot: NativeErpSnapshot, horizon: Int): SalesProjection {
        val today = LocalDate.now()
        // start is 89 days back, so start..today covers exactly 90 calendar days and lines up with
        // the indices of daily.
        val start = today.minusDays((SALES_HISTORY_DAYS - 1).toLong())
        val byDay = mutableMapOf<LocalDate, Double>()
        snapshot.salesInvoices.forEach { invoice ->
            val date = dateOf(invoice.invoiceDate) ?: return@forEach
            if (date.isBefore(start) || date.isAfter(today)) return@forEach
            // Negative invoice totals count as zero, and invoices on the same day add together.
            byDay.merge(date, invoice.total.coerceAtLeast(0.0)) { left, right -> left + right }
        }
        snapshot.salesReturns.forEach { salesReturn ->
            val date = dateOf(salesReturn.returnDate) ?: return@forEach
            if (date.isBefore(start) || date.isAfter(today)) return@forEach
            // Returns subtract from the sales on their own day. A day where returns exceed sales
            // is floored to zero in daily, so the excess does not reduce other days.
            byDay.merge(date, -salesReturn.total.coerceAtLeast(0.0)) { left, right -> left + right }
        }
        // Index 0 is start and index 89 is today. Days with no records are zero.
        val daily = (0 until SALES_HISTORY_DAYS).map { offset ->
            (byDay[start.plusDays(offset.toLong())] ?: 0.0).coerceAtLeast(0.0)
        }
        val lastSeven = daily.averageOrZero(VERY_RECENT_DAYS)
        val recentThirty = daily.takeLast(RECENT_DAYS)
        val recent30 = recentThirty.sum()
        // Drops the recent 30 days and takes the 30 before them, which are days 31..60 back.
        val previous30 = daily.dropLast(RECENT_DAYS).takeLast(RECENT_DAYS).sum()
        val recentDaily = recent30 / RECENT_DAYS.toDouble()
        val historyDaily = daily.average()
        // Example: lastSeven 1,200, recentDaily 1,000 and historyDaily 800 give 540 + 350 + 160 =
        // 1,050 per day. When the last week had no sales, its term is dropped and the weights
        // shift to 0.65/0.35.
        val baseline = when {
            recent30 <= 0.0 && daily.sum() <= 0.0 -> 0.0
            lastSeven <= 0.0 -> recentDaily * 0.65 + historyDaily * 0.35
            else -> lastSeven * 0.45 + recentDaily * 0.35 + historyDaily * 0.20
        }
        val trend = changePct(recent30, previous30)
        // The trend is clamped to ±35% and only 30% of it is applied, so the multiplier stays
        // within 0.895..1.105. A 20% trend gives 1.06.
        val trendMultiplier = 1.0 + ((trend ?: 0.0).coerceIn(-35.0, 35.0) / 100.0) * 0.30
        // Example: a baseline of 1,050 over 30 days with a multiplier of 1.06 gives 33,390.
        val projected = (baseline * horizon * trendMultiplier).coerceAtLeast(0.0)
        // The coefficient of variation of the last 30 days is capped at 2 and halved into 0..1. A
        // period with no sales gives a CV of 1.0, and therefore a volatility of 0.5.
        val volatility = coefficientOfVariation(recentThirty).coerceIn(0.0, 2.0) / 2.0
        val volatilityBand = volatility * 0.22 + 0.10
        val trendBand = ((trend ?: 0.0) / 300.0).absoluteValue.coerceAtMost(0.10)
        // This is the half-width of the band as a fraction: a volatility part of 0.10..0.32 plus a
        // trend part of up to 0.10, clamped to 0.10..0.35. Example: volatility 0.4 and a 15% trend
        // give 0.188 + 0.05 = 0.238, so lower is 76.2% and upper is 123.8% of projected.
        val bandPct = (volatilityBand + trendBand).coerceIn(0.10, 0.35)
        val activeDays = daily.count { it > 0.005 }
        // byDay only holds in-window dates, so observedDays counts from the earliest recorded day
        // to today inclusive (1..90). It is 0 when nothing was recorded.
        val observedDays = byDay.keys.minOrNull()?.let { first -> ChronoUnit.DAYS.between(first, today).toInt().coerceIn(0, SALES_HISTORY_DAYS - 1) + 1 } ?: 0
        val historyScore = (observedDays / 60.0).coerceIn(0.0, 1.0)
        val activityScore = (activeDays / 25.0).coerceIn(0.0, 1.0)
        val stabilityScore = (1.0 - volatility).coerceIn(0.0, 1.0)
        // Confidence is a 0.15 base plus history (full at 60 days), activity (full at 25 selling
        // days) and stability. Example: 45 days, 10 active days and volatility 0.3 give 0.15 +
        // 0.2625 + 0.12 + 0.14 ≈ 0.67.
        val confidence = (0.15 + historyScore * 0.35 + activityScore * 0.30 + stabilityScore * 0.20).coerceIn(0.10, 0.95)
        return SalesProjection(
            horizonDays = horizon,
            projected = projected,
            lower = projected * (1.0 - bandPct),
            upper = projected * (1.0 + bandPct),
            dailyBaseline = baseline,
            recent30 = recent30,
            previous30 = previous30,
            trendPct = trend,
            confidence = confidence,
            historyDays = observedDays,
            activeSalesDays = activeDays,
            volatility = volatility
        )
    }

    /**
     * Projects an end-of-horizon cash balance. It takes opening cash, adds due and run-rate
     * collections, subtracts due and run-rate supplier payments, and subtracts scaled basic
     * salaries.
     */
    private fun cashProjection(snapshot: NativeErpSnapshot, horizon: Int): CashProjection {
        val today = LocalDate.now()
        // The window is today..today+horizon with both ends inclusive, so it spans horizon + 1
        // calendar days.
        val end = today.plusDays(horizon.toLong())
        val dashboard = FinancialManagementProjection.dashboard(snapshot)
        val openReceivables = snapshot.salesInvoices.filter { it.remainingAmount > 0.005 }
        val openPayables = snapshot.purchaseInvoices.filter { it.remainingAmount > 0.005 }
        // An open invoice counts as dated only if its due date parses. Blank or unparseable dates
        // fall into the undated remainder.
        val datedReceivables = openReceivables.filter { dateOf(it.dueDate) != null }
        val datedPayables = openPayables.filter { dateOf(it.dueDate) != null }
        // Only dated invoices due inside the window are summed. Overdue dated invoices (due before
        // today) appear in neither the due sums nor the undated remainder.
        val dueReceivables = datedReceivables
            .filter { invoice -> dateIsInWindow(today, end, invoice.dueDate) }
            .sumOf { it.remainingAmount.coerceAtLeast(0.0) }
        val duePayables = datedPayables
            .filter { invoice -> dateIsInWindow(today, end, invoice.dueDate) }
            .sumOf { it.remainingAmount.coerceAtLeast(0.0) }
        // The recent window is the last 30 days, including today.
        val recentSales = snapshot.salesInvoices.filter { invoice ->
            val date = dateOf(invoice.invoiceDate) ?: return@filter false
            !date.isBefore(today.minusDays((RECENT_DAYS - 1).toLong())) && !date.isAfter(today)
        }
        val recentPurchases = snapshot.purchaseInvoices.filter { invoice ->
            val date = dateOf(invoice.invoiceDate) ?: return@filter false
            !date.isBefore(today.minusDays((RECENT_DAYS - 1).toLong())) && !date.isAfter(today)
        }
        val collectionBase = recentSales.sumOf { it.paidAmount.coerceAtLeast(0.0) }
        val salesBase = recentSales.sumOf { it.total.coerceAtLeast(0.0) }
        // This is the share of recent sales value already paid, clamped to 0..1, or 0 when there
        // were no recent sales.
        val collectionRunRate = ratio01(collectionBase, salesBase) ?: 0.0
        val paymentBase = recentPurchases.sumOf { it.paidAmount.coerceAtLeast(0.0) }
        val purchaseBase = recentPurchases.sumOf { it.total.coerceAtLeast(0.0) }
        val paymentRunRate = ratio01(paymentBase, purchaseBase) ?: 0.0
        // Scales the 30-day run rates and the salary total to the horizon; for example, 45 days
        // gives 1.5.
        val periodMultiplier = horizon / RECENT_DAYS.toDouble()
        val receivableDueCoverage = ratio01(
            datedReceivables.sumOf { it.remainingAmount.coerceAtLeast(0.0) },
            openReceivables.sumOf { it.remainingAmount.coerceAtLeast(0.0) }
        ) ?: 0.0
        val payableDueCoverage = ratio01(
            datedPayables.sumOf { it.remainingAmount.coerceAtLeast(0.0) },
            openPayables.sumOf { it.remainingAmount.coerceAtLeast(0.0) }
        ) ?: 0.0
        // The undated open balance is the total open balance minus the dated part, floored at
        // zero.
        val undatedReceivable = (openReceivables.sumOf { it.remainingAmount.coerceAtLeast(0.0) } -
            datedReceivables.sumOf { it.remainingAmount.coerceAtLeast(0.0) }).coerceAtLeast(0.0)
        val undatedPayable = (openPayables.sumOf { it.remainingAmount.coerceAtLeast(0.0) } -
            datedPayables.sumOf { it.remainingAmount.coerceAtLeast(0.0) }).coerceAtLeast(0.0)
        // Invoices without due dates receive only a bounded run-rate adjustment instead of being assumed due now.
        val undatedCollections = minOf(undatedReceivable, undatedReceivable * collectionRunRate * periodMultiplier)
        // Example: undated payables of 10,000, a payment rate of 0.6 and a multiplier of 1.5 give
        // 9,000. At a multiplier of 2, the product of 12,000 is capped at 10,000.
        val undatedPayments = minOf(undatedPayable, undatedPayable * paymentRunRate * periodMultiplier)
        val expectedCollections = dueReceivables + undatedCollections
        val expectedPayments = duePayables + undatedPayments
        // Employees count as active when their status contains the first listed marker without the
        // Arabic negation word, or equals "active", ignoring case.
        val activeEmployees = snapshot.employees.filter { employee ->
            (employee.status.contains("نشط", ignoreCase = true) && !employee.status.contains("غير")) || employee.status.equals("active", ignoreCase = true)
        }
        val monthlySalaries = activeEmployees.sumOf { it.basicSalary.coerceAtLeast(0.0) }
        val salaryScenario = monthlySalaries * periodMultiplier
        // No expenses, taxes or other commitments beyond these four terms enter the balance.
        val projectedCash = dashboard.cashAndBank + expectedCollections - expectedPayments - salaryScenario
        val activityScore = ((recentSales.size + recentPurchases.size) / 20.0).coerceIn(0.0, 1.0)
        val dueCoverageScore = ((receivableDueCoverage + payableDueCoverage) / 2.0).coerceIn(0.0, 1.0)
        // Confidence is a 0.20 base, plus up to 0.50 for due-date coverage, plus up to 0.30 for
        // activity (full at 20 recent invoices). Example: coverage 0.8 and 10 invoices give 0.20 +
        // 0.40 + 0.15 = 0.75.
        val confidence = (0.20 + dueCoverageScore * 0.50 + activityScore * 0.30).coerceIn(0.15, 0.95)
        return CashProjection(
            horizonDays = horizon,
            openingCash = dashboard.cashAndBank,
            expectedCollections = expectedCollections,
            expectedPayments = expectedPayments,
            salaryScenario = salaryScenario,
            projectedCash = projectedCash,
            receivableDueCoverage = receivableDueCoverage,
            payableDueCoverage = payableDueCoverage,
            confidence = confidence
        )
    }

    /**
     * Builds per-product demand from sales minus returns over 30 and 90 days and nets in open
     * purchase-order quantities. It returns one projection for each tracked product that has
     * demand.
     */
    private fun inventoryProjections(snapshot: NativeErpSnapshot, horizon: Int): List<InventoryProjection> {
        val today = LocalDate.now()
        val start90 = today.minusDays((SALES_HISTORY_DAYS - 1).toLong())
        val start30 = today.minusDays((RECENT_DAYS - 1).toLong())
        val sold90 = mutableMapOf<String, Double>()
        val sold30 = mutableMapOf<String, Double>()
        val returned90 = mutableMapOf<String, Double>()
        val returned30 = mutableMapOf<String, Double>()
        val activeDays = mutableMapOf<String, MutableSet<LocalDate>>()
        snapshot.salesInvoices.forEach { invoice ->
            val date = dateOf(invoice.invoiceDate) ?: return@forEach
            if (date.isBefore(start90) || date.isAfter(today)) return@forEach
            invoice.lines.forEach { line ->
                val key = line.productCode.trim().lowercase()
                if (key.isBlank()) return@forEach
                sold90.merge(key, line.quantity.coerceAtLeast(0.0)) { a, b -> a + b }
                if (!date.isBefore(start30)) sold30.merge(key, line.quantity.coerceAtLeast(0.0)) { a, b -> a + b }
                // Tracks the distinct sale dates per product for the activity score. Returns do
                // not add days.
                activeDays.getOrPut(key) { mutableSetOf() }.add(date)
            }
        }
        snapshot.salesReturns.forEach { salesReturn ->
            val date = dateOf(salesReturn.returnDate) ?: return@forEach
            if (date.isBefore(start90) || date.isAfter(today)) return@forEach
            salesReturn.lines.forEach { line ->
                val key = line.productCode.trim().lowercase()
                if (key.isBlank()) return@forEach
                returned90.merge(key, line.quantity.coerceAtLeast(0.0)) { a, b -> a + b }
                if (!date.isBefore(start30)) returned30.merge(key, line.quantity.coerceAtLeast(0.0)) { a, b -> a + b }
            }
        }
        val openPo = mutableMapOf<String, Double>()
        // A purchase order counts as open unless its status contains any of the three listed
        // markers, matched case-insensitively as substrings.
        snapshot.purchaseOrders
            .filter { po ->
                val status = po.status
                !status.contains("مغلق", ignoreCase = true) &&
                    !status.contains("ملغ", ignoreCase = true) &&
                    !status.contains("مكتمل", ignoreCase = true)
            }
            .flatMap { it.lines }
            .forEach { line ->
                val key = line.productCode.trim().lowercase()
                if (key.isBlank()) return@forEach
                openPo.merge(key, line.quantity.coerceAtLeast(0.0)) { a, b -> a + b }
            }
        return snapshot.products
            .asSequence()
            .filter { it.trackInventory }
            .mapNotNull { product ->
                val key = product.code.trim().lowercase()
                // Net demand is floored at zero, so returns that exceed sales do not produce
                // negative demand.
                val demand90 = ((sold90[key] ?: 0.0) - (returned90[key] ?: 0.0)).coerceAtLeast(0.0)
                val demand30 = ((sold30[key] ?: 0.0) - (returned30[key] ?: 0.0)).coerceAtLeast(0.0)
                // Products with no net demand in either window are dropped. This is why callers
                // only ever see items with a demand signal.
                if (demand90 <= 0.0001 && demand30 <= 0.0001) return@mapNotNull null
                val avg90 = demand90 / SALES_HISTORY_DAYS.toDouble()
                val avg30 = demand30 / RECENT_DAYS.toDouble()
                val baseline = (avg30 * 0.65 + avg90 * 0.35).coerceAtLeast(0.0)
                // This is the average daily demand over the 60 days before the recent 30.
                val prior30 = (demand90 - demand30).coerceAtLeast(0.0) / 60.0
                val trend = changePct(avg30, prior30)
                // Demand is adjusted only by a conservative ±10% trend effect; it never invents seasonality.
                val trendAdjusted = baseline * (1.0 + ((trend ?: 0.0).coerceIn(-40.0, 40.0) / 100.0) * 0.25)
                val incomingQty = openPo[key] ?: 0.0
                // The projected end balance may go negative. The full open purchase-order quantity
                // is added as though it arrives within the horizon.
                val projectedOnHand = product.quantity + incomingQty - trendAdjusted * horizon
                // Uses on-hand stock floored at zero plus incoming stock. Example: 50 on hand plus
                // 20 incoming at 1.97 per day gives about 35.5 days.
                val stockoutDays = if (trendAdjusted <= 0.000001) null else (product.quantity.coerceAtLeast(0.0) + incomingQty) / trendAdjusted
                val activityScore = ((activeDays[key]?.size ?: 0) / 18.0).coerceIn(0.0, 1.0)
                val volumeScore = (demand90 / 25.0).coerceIn(0.0, 1.0)
                val minimumOrderBonus = if (product.reorderLevel > 0.0) 0.05 else 0.0
                // Confidence is a 0.20 base, plus activity (full at 18 selling days), plus volume
                // (full at 25 units over 90 days), plus 0.05 when a reorder level is set, clamped
                // to 0.15..0.95.
                val confidence = (0.20 + activityScore * 0.45 + volumeScore * 0.30 + minimumOrderBonus).coerceIn(0.15, 0.95)
                InventoryProjection(product, trendAdjusted, avg30, trend, incomingQty, projectedOnHand, stockoutDays, confidence)
            }
            .toList()
    }

    /**
     * Computes the population coefficient of variation. It returns 1.0 for an empty list or a
     * near-zero mean rather than dividing by zero.
     */
    private fun coefficientOfVariation(values: List<Double>): Double {
        if (values.isEmpty()) return 1.0
        val mean = values.average()
        if (mean <= 0.0001) return 1.0
        val variance = values.sumOf { (it - mean) * (it - mean) } / values.size.toDouble()
        return sqrt(variance) / mean
    }

    private fun inventoryConfidence(rows: List<InventoryProjection>): Double =
        if (rows.isEmpty()) 0.20 else rows.map { it.confidence }.average().coerceIn(0.10, 0.95)

    /**
     * The weights sum to 1, so three inputs already within 0.10..0.95 stay in that range before
     * the clamp.
     */
    private fun weightedConfidence(sales: Double, cash: Double, inventory: Double): Double =
        (sales * 0.40 + cash * 0.35 + inventory * 0.25).coerceIn(0.10, 0.95)

    /**
     * Returns the mean of the last `take` entries, or zero for an empty list.
     */
    private fun List<Double>.averageOrZero(take: Int): Double =
        takeLast(take).let { values -> if (values.isEmpty()) 0.0 else values.average() }

    /**
     * The window includes both ends. An unparseable date returns false.
     */
    private fun dateIsInWindow(today: LocalDate, end: LocalDate, raw: String): Boolean {
        val date = dateOf(raw) ?: return false
        return !date.isBefore(today) && !date.isAfter(end)
    }

    /**
     * Keeps only the first 10 characters, so an ISO date-time string reduces to its date part. Any
     * parse failure returns null, and callers then skip the record.
     */
    private fun dateOf(raw: String): LocalDate? = try { LocalDate.parse(raw.trim().take(10)) } catch (e: Throwable) { null }

    /**
     * The percent change is measured against abs(previous); for example, 1,200 versus 1,000 gives
     * 20.0. It is null when previous is near zero.
     */
    private fun changePct(current: Double, previous: Double): Double? =
        if (abs(previous) < 0.0001) null else (current - previous) / abs(previous) * 100.0

    /**
     * Returns a ratio clamped to 0..1, or null when the denominator is near zero. Callers
     * substitute 0.0 for null.
     */
    private fun ratio01(n: Double, d: Double): Double? =
        if (d <= 0.0001) null else (n / d).coerceIn(0.0, 1.0)

    /**
     * The display name falls back from the Arabic name to the English name to the code, skipping
     * blank values.
     */
    private fun productName(product: Product): String =
        product.arabicName.ifBlank { product.englishName.ifBlank { product.code } }

    /**
     * Thresholds: at most 0.1 days means out now, under 1 day is its own message, up to 180 days
     * shows one decimal place, and anything longer is reported as over 180 days.
     */
    private fun stockoutText(days: Double?): String = when {
        days == null -> "لا يوجد تاريخ طلب كافٍ لتوقيت النفاد"
        days <= 0.1 -> "نافد الآن"
        days < 1.0 -> "مرشح للنفاد خلال أقل من يوم"
        days <= 180.0 -> "مرشح للنفاد خلال ${one(days)} يوم"
        else -> "تغطية تتجاوز 180 يومًا"
    }

    private fun money(v: Double): String = String.format(Locale.US, "%,.2f", v)

    /**
     * Whole numbers print without decimals; for example, 12.0 prints as "12" and 12.345 prints as
     * "12.35".
     */
    private fun qty(v: Double): String =
        if (abs(v - v.toLong()) < 0.0001) v.toLong().toString() else String.format(Locale.US, "%.2f", v)

    private fun one(v: Double): String = String.format(Locale.US, "%.1f", v)

    /**
     * Takes a 0..1 fraction and clamps it first; for example, 0.4 prints as "40.0%" and 1.3 prints
     * as "100.0%".
     */
    private fun percent(v: Double): String = one(v.coerceIn(0.0, 1.0) * 100.0) + "%"

    /**
     * Changes within ±0.05 percentage points are labeled as stable.
     */
    private fun signedPct(v: Double): String = when {
        v > 0.05 -> "ارتفاع ${one(v)}%"
        v < -0.05 -> "انخفاض ${one(abs(v))}%"
        else -> "استقرار ${one(abs(v))}%"
    }

    /**
     * Result of salesProjection. lower and upper are projected scaled by 1 ∓ bandPct, and
     * volatility lies in 0..1.
     */
    private data class SalesProjection(
        val horizonDays: Int,
        val projected: Double,
        val lower: Double,
        val upper: Double,
        val dailyBaseline: Double,
        val recent30: Double,
        val previous30: Double,
        val trendPct: Double?,
        val confidence: Double,
        val historyDays: Int,
        val activeSalesDays: Int,
        val volatility: Double
    )

    /**
     * Result of cashProjection. Both due-coverage values are fractions in 0..1 of the open balance
     * that has a parseable due date.
     */
    private data class CashProjection(
        val horizonDays: Int,
        val openingCash: Double,
        val expectedCollections: Double,
        val expectedPayments: Double,
        val salaryScenario: Double,
        val projectedCash: Double,
        val receivableDueCoverage: Double,
        val payableDueCoverage: Double,
        val confidence: Double
    )

    /**
     * Per-product result. averageDailyDemand holds the trend-adjusted rate used for stockout
     * timing, while recentDailyDemand is the plain 30-day average.
     */
    internal data class InventoryProjection(
        val product: Product,
        val averageDailyDemand: Double,
        val recentDailyDemand: Double,
        val trendPct: Double?,
        val openPurchaseQty: Double,
        val projectedOnHand: Double,
        val stockoutDays: Double?,
        val confidence: Double
    )
}
