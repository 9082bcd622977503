/*
 * Turns an ERP snapshot into branch scopes, per-product purchase recommendations and supplier
 * scorecards. branchScopes merges branch names from HR, warehouses, products and sales into alias
 * groups. purchasePlan builds daily demand series from sales invoices, sales returns and stock
 * movements, and adds open purchase orders and pending requisitions to stock on hand. It ranks
 * suppliers per product with offersFor, which draws on deliveries and returnRates, then derives
 * safety stock, reorder point, quantity and status, and finally shares the month's remaining
 * budget down the sorted list. suppliers reuses deliveries for a separate 100-point rating, and
 * all product and supplier keys are trimmed and lowercased so lookups match across documents.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Product types that never hold stock; a product whose trimmed type is in this set is left out of
 * the plan at the stockable filter.
 */
private val nonStockTypes = setOf("خدمي", "خدمة", "رقمي / اشتراك", "أصل ثابت", "مؤجر")

/**
 * Groups every spelling of a branch (code, Arabic and English names, free-text branch fields) into
 * one scope and attaches the codes and names of the warehouses that belong to it.
 */
fun ProcurementInventoryProjection.branchScopes(snapshot: NativeErpSnapshot): List<BranchScope> {
    // Local class with identity equality, so the distinct() call below removes repeated references
    // to the same group rather than comparing contents.
    class Acc(val label: String, val keys: MutableSet<String>)

    // Every lowercase alias points at its group's shared Acc, so one group appears under many
    // keys; insertion order keeps the first-added groups first.
    val labelByKey = linkedMapOf<String, Acc>()
    // When any alias already belongs to a group, all new aliases join that first-found group and
    // keep its original label; otherwise a new group is labelled with this call's trimmed label.
    fun add(label: String, vararg identifiers: String) {
        val clean = label.trim()
        /**
         * Blank labels are ignored entirely, so warehouses, products or invoices with an empty
         * branch field create no group.
         */
        if (clean.isEmpty()) return
        val keys = (identifiers.toList() + clean)
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
        val existingGroup = keys.firstNotNullOfOrNull { key -> labelByKey[key] }
        val group = existingGroup ?: Acc(clean, linkedSetOf())
        group.keys += keys
        keys.forEach { key -> labelByKey[key] = group }
    }

    // Active HR branches are added first, so their Arabic name (or English name, or code) becomes
    // the label that later free-text matches merge into.
    snapshot.hrBranches.filter { it.isActive }.forEach { add(it.arabicName.ifBlank { it.englishName.ifBlank { it.branchCode } }, it.branchCode, it.arabicName, it.englishName) }
    snapshot.warehouses.forEach { warehouse -> add(warehouse.branch) }
    snapshot.products.forEach { product -> add(product.branch.orEmpty()) }
    snapshot.salesInvoices.forEach { invoice -> add(invoice.branch) }

    val distinctGroups = labelByKey.values.distinct()
    // The main branch is the first group with an alias containing one of these words; if none
    // matches, index 0 (the first group added) is marked main.
    val mainIndex = distinctGroups.indexOfFirst { group ->
        group.keys.any { key -> "رئيس" in key || "main" in key || "head" in key }
    }.let { if (it >= 0) it else 0 }

    // isMain is fixed from the insertion-order index before the result is re-sorted by label, so
    // sorting does not move the main flag.
    return distinctGroups.mapIndexed { index, group ->
        val warehouses = snapshot.warehouses.filter { it.branch.trim().lowercase() in group.keys }
        val warehouseIdentifiers = warehouses.flatMap { listOf(it.code, it.name) }
            .mapNotNull { it.trim().ifBlank { null }?.lowercase() }
            .toSet()
        BranchScope(
            group.label,
            group.keys.toSet(),
            warehouseIdentifiers,
            index == mainIndex,
        )
    }.sortedBy { it.label }
}

// ══════════════════════════════════════════════════════════════════════════════════════
// 4) محرّك التخطيط الذكي
// ══════════════════════════════════════════════════════════════════════════════════════

private data class Buy(val supplier: String, val name: String, val date: LocalDate?, val qty: Double, val price: Double)

/**
 * Reads only the first ten characters as an ISO date, so a value with a time part still parses;
 * anything unparsable gives null and the record is skipped by callers.
 */
private fun dateOf(raw: String): LocalDate? = runCatching { LocalDate.parse(raw.trim().take(10)) }.getOrNull()
/**
 * Case-insensitive substring test, so any status containing one of these fragments counts as no
 * longer open, whether cancelled, received, rejected or converted.
 */
private fun closed(status: String): Boolean = listOf(
    "ملغ", "مغلق", "مكتمل", "مستلم", "مرفوض", "محول", "مُحوّل", "cancel", "closed", "complete", "received", "reject", "converted"
).any { status.contains(it, ignoreCase = true) }
/**
 * Narrower than closed: only cancellation removes a document from demand, delivery and purchase
 * figures.
 */
private fun cancelled(status: String): Boolean = "ملغ" in status || status.contains("cancel", true)

/** أثر الحركة على مخزون الفرع: الصادر يُطرح والوارد يُضاف. */
private fun stockDelta(type: String, rawQuantity: Double): Double {
    // A quantity already stored as negative is returned unchanged, so its sign is trusted instead
    // of being flipped a second time.
    if (rawQuantity < 0.0) return rawQuantity
    val value = type.trim()
    // Sales count as outgoing except sales returns, which come back into stock; issues, purchase
    // returns, damage, waste and any type containing "out" reduce branch stock.
    val outgoing = ("بيع" in value && "مرتجع مبيعات" !in value) || "صرف" in value ||
        "مرتجع مشتريات" in value || "تالف" in value || "هالك" in value ||
        "صادر" in value || value.contains("out", ignoreCase = true)
    return if (outgoing) -rawQuantity else rawQuantity
}

/** يحدد إشارة الطلب/البيع في المستند دون الخلط بين المرتجع والإلغاء. */
private fun demandSign(type: String): Int {
    val value = type.trim()
    // The cancelled-sales-return case must be tested first because its text also contains the
    // sales-return phrase, which would otherwise give -1.
    return when {
        "إلغاء مرتجع مبيعات" in value -> 1
        "مرتجع مبيعات" in value || "إلغاء فاتورة مبيعات" in value -> -1
        "مرتجع مشتريات" in value || "تحويل" in value -> 0
        "مبيعات" in value || "نقطة بيع" in value || "بيع" in value || "صرف" in value ||
            value.contains("sale", ignoreCase = true) || value.contains("pos", ignoreCase = true) -> 1
        else -> 0
    }
}

private fun zScore(cls: Char): Double = when (cls) { 'A' -> 2.05; 'B' -> 1.65; else -> 1.28 }      // مستوى الخدمة 98 / 95 / 90 %

// الكسر لخانتين للأصناف الموزونة، والتقريب للأعلى للأصناف العددية.
private fun roundQty(q: Double, product: Product): Double =
    if (q <= 0.0) 0.0
    else if (product.isScaleItem) kotlin.math.round(q * 100.0) / 100.0
    else kotlin.math.ceil(q - 1e-9)

/**
 * Returns 0.0 for an empty list so averages over products or suppliers with no samples stay
 * finite.
 */
private fun mean(v: List<Double>) = if (v.isEmpty()) 0.0 else v.sum() / v.size
/**
 * Sample standard deviation (divides by n - 1); zero for fewer than two values, so one data point
 * adds no variability.
 */
private fun standardDeviation(v: List<Double>): Double { if (v.size < 2) return 0.0; val m = mean(v); return sqrt(v.sumOf { (it - m) * (it - m) } / (v.size - 1)) }

/**
 * Per supplier code, matches each non-cancelled purchase order to the earliest purchase invoice
 * from that supplier dated on or up to 120 days after the order date, giving measured lead times
 * and an on-time rate.
 */
private fun deliveries(snapshot: NativeErpSnapshot): Map<String, SupplierDelivery> {
    val invoicesByCode = snapshot.purchaseInvoices.groupBy { it.supplierCode.trim().lowercase() }
    // Invoice dates are sorted ascending so firstOrNull below picks the earliest qualifying
    // receipt; the same invoice date can match several orders.
    val invDates = invoicesByCode.mapValues { (_, inv) -> inv.mapNotNull { dateOf(it.invoiceDate) }.sorted() }
    return snapshot.purchaseOrders.filterNot { cancelled(it.status) }.groupBy { it.supplierCode.trim().lowercase() }
        .mapValues { (code, orders) ->
            val receipts = invDates[code].orEmpty()
            val actualLeads = mutableListOf<Double>()
            var onTime = 0; var known = 0
            orders.forEach { order ->
                val ordered = dateOf(order.orderDate) ?: return@forEach
                val received = receipts.firstOrNull { !it.isBefore(ordered) &&
                    java.time.temporal.ChronoUnit.DAYS.between(ordered, it) <= 120 } ?: return@forEach
                actualLeads += java.time.temporal.ChronoUnit.DAYS.between(ordered, received).toDouble()
                // On-time is counted only for orders that also carry an expected date; a receipt
                // on the promised day counts as on time.
                dateOf(order.expectedDate)?.let { promised ->
                    known++; if (!received.isAfter(promised)) onTime++
                }
            }
            // Promised lead times (expected minus order date) are kept as a fallback for suppliers
            // whose orders never matched an invoice; expected dates before the order date are
            // dropped.
            val promised = orders.mapNotNull {
                val ordered = dateOf(it.orderDate); val expected = dateOf(it.expectedDate)
                if (ordered != null && expected != null && !expected.isBefore(ordered))
                    java.time.temporal.ChronoUnit.DAYS.between(ordered, expected).toDouble() else null
            }
            // Measured leads take priority over promised ones; a supplier with neither gets null
            // and the caller falls back to the default lead time.
            val leadDays = when { actualLeads.isNotEmpty() -> mean(actualLeads); promised.isEmpty() -> null; else -> mean(promised) }
            SupplierDelivery(
                leadDays = leadDays,
                leadStd = standardDeviation(actualLeads),
                onTimeRate = if (known > 0) onTime.toDouble() / known else null,
                samples = actualLeads.size,
            )
        }
}

/** نسبة المرتجعات إلى المشتريات لكل مورد. */
private fun returnRates(snapshot: NativeErpSnapshot): Map<String, Double> {
    // Ratio uses subtotals on both sides; a supplier with no positive purchase value gets 0.0, and
    // suppliers with returns but no invoices are absent from the map.
    val bought = snapshot.purchaseInvoices.groupBy { it.supplierCode.trim().lowercase() }
        .mapValues { (_, rows) -> rows.sumOf { it.subtotal } }
    val returned = snapshot.purchaseReturns.filterNot { cancelled(it.status) }.groupBy { it.supplierCode.trim().lowercase() }
        .mapValues { (_, rows) -> rows.sumOf { it.subtotal } }
    return bought.mapValues { (code, value) -> if (value <= 0.0) 0.0 else ((returned[code] ?: 0.0) / value).coerceIn(0.0, 1.0) }
}

/**
 * محرك التخطيط الذكي: يبني الاقتراح من سلوك الفترة الفعلي.
 *
 * الطلب اليومي يُحسب على مدار كل أيام المدة (الأيام الراكدة تُخفضه)، ويُرجَّح بآخر 30 يومًا
 * عندما تبلغ المدة 60 يومًا. الرصيد المعتمد يشمل أوامر الشراء المفتوحة وطلبات الشراء القائمة.
 * مخزون الأمان: z × √(مدة الانتظار × تباين الطلب + متوسط الطلب² × تباين المدة).
 */
fun ProcurementInventoryProjection.purchasePlan(
    snapshot: NativeErpSnapshot,
    settings: PurchasePlanSettings = PurchasePlanSettings(),
    asOf: LocalDate = LocalDate.now(),
): List<SmartPurchaseRecommendation> {
    // Window length is clamped to 14..730 days; start is chosen so the window holds exactly
    // lookback days ending on asOf, e.g. lookback 30 gives day indexes 0 to 29 with asOf at 29.
    val lookback = settings.lookbackDays.coerceIn(14, 730)
    val start = asOf.minusDays(lookback - 1L)
    val selectedBranch = settings.branch

    // Product key to daily net sales series for the selected branch (or all branches), one slot
    // per window day.
    val invoices = mutableMapOf<String, DoubleArray>()
    val movementDemand = mutableMapOf<String, DoubleArray>()
    // Latest date each product had a positive sale or a positive-demand movement, tracked outside
    // the window too; used for idle days and confidence.
    val lastBranchActivity = mutableMapOf<String, LocalDate>()
    // تغطي نافذة الأداء فقط
    val companyDemand = mutableMapOf<String, Double>()
    // Lets sales returns, which carry only the original invoice number, be placed in the branch of
    // that invoice.
    val invoiceBranch = snapshot.salesInvoices.associate { it.invoiceNo.trim().lowercase() to it.branch }

    // Only called after inWindow has passed, so the index always falls inside 0 until lookback -
    // 1.
    fun idx(date: LocalDate) = ChronoUnit.DAYS.between(start, date).toInt()
    fun inWindow(date: LocalDate) = !date.isBefore(start) && !date.isAfter(asOf)

    snapshot.salesInvoices.filterNot { cancelled(it.status) }.forEach { invoice ->
        val date = dateOf(invoice.invoiceDate) ?: return@forEach
        // الطلب الموسمي/التجاري يبقى مستقلًا عن فرع واحد، بينما تبقى الحركات المكملة أدناه
        // مقيدة بنطاق الفرع المختار.
        if (inWindow(date)) invoice.lines.forEach { line ->
            companyDemand.merge(line.productCode.trim().lowercase(), line.quantity, Double::plus)
        }
        // Invoices outside the selected branch stop here after feeding company-wide demand, so
        // companyDemand always covers every branch.
        if (selectedBranch != null && !selectedBranch.has(invoice.branch)) return@forEach
        invoice.lines.forEach { line ->
            val key = line.productCode.trim().lowercase()
            if (line.quantity > 0) lastBranchActivity.merge(key, date) { a, b -> if (a.isAfter(b)) a else b }
            if (inWindow(date)) invoices.getOrPut(key) { DoubleArray(lookback) } [idx(date)] += line.quantity
        }
    }
    snapshot.salesReturns.filterNot { cancelled(it.status) }.forEach { ret ->
        val date = dateOf(ret.returnDate) ?: return@forEach
        if (!inWindow(date)) return@forEach
        // A return whose original invoice is not found passes a null branch to has, so its
        // inclusion depends on that function.
        if (selectedBranch != null && !selectedBranch.has(invoiceBranch[ret.originalInvoiceNo.trim().lowercase()])) return@forEach
        // Returns subtract from the same daily series, so a day can go negative; negative days are
        // clamped to zero only when computing sd and active days.
        ret.lines.forEach { line -> invoices.getOrPut(line.productCode.trim().lowercase()) { DoubleArray(lookback) } [idx(date)] -= line.quantity }
    }
    val branchStockAdjustments = mutableMapOf<String, Double>()
    // With a branch selected, branch stock is rebuilt only from movements in that branch's
    // warehouses; without one, movements still feed demand but stock comes from the product card.
    snapshot.inventoryMovements.filterNot { cancelled(it.status) }.forEach { movement ->
        val key = movement.productCode.trim().lowercase()
        if (selectedBranch != null && !selectedBranch.hasWarehouse(movement.warehouse)) return@forEach
        // رصيد الفرع يُبنى من حركات مخازنه بإشارتها
        if (selectedBranch != null) branchStockAdjustments.merge(key, stockDelta(movement.movementType, movement.quantity), Double::plus)
        val sign = demandSign(movement.movementType)
        // Transfers, purchase returns and unrecognised types change branch stock above but add no
        // demand and no activity date.
        if (sign == 0) return@forEach
        val date = dateOf(movement.movementDate) ?: return@forEach
        if (sign > 0) lastBranchActivity.merge(key, date) { a, b -> if (a.isAfter(b)) a else b }
        // The movement's own sign is discarded here; demandSign alone decides direction, so a
        // sales return of 5 always subtracts 5.
        if (inWindow(date)) movementDemand.getOrPut(key) { DoubleArray(lookback) } [idx(date)] += sign * abs(movement.quantity)
    }

    // Only open, non-draft orders count as stock already coming; each line adds to onOrder and the
    // earliest expected date per product is kept as the arrival date.
    val purchaseOrders = snapshot.purchaseOrders.filterNot { closed(it.status) || "مسودة" in it.status || it.status.contains("draft", true) }
    val onOrder = mutableMapOf<String, Double>(); val poExpected = mutableMapOf<String, LocalDate>()
    purchaseOrders.forEach { po -> po.lines.forEach { line ->
        val key = line.productCode.trim().lowercase()
        onOrder.merge(key, line.quantity, Double::plus)
        dateOf(po.expectedDate)?.let { date -> poExpected.merge(key, date) { a, b -> if (a.isBefore(b)) a else b } }
    } }
    // Requisitions already referenced by any purchase order are left out so their quantities are
    // not counted both here and in onOrder.
    val openedPurchaseOrders = snapshot.purchaseOrders.map { it.sourceRequisitionNo.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
    val pendingRequests = mutableMapOf<String, Double>()
    snapshot.purchaseRequisitions.filter { !closed(it.status) && it.requestNo.trim().lowercase() !in openedPurchaseOrders }.forEach { req ->
        req.lines.forEach { line -> pendingRequests.merge(line.productCode.trim().lowercase(), line.quantity, Double::plus) }
    }

    val performance = deliveries(snapshot)
    val returnRate = returnRates(snapshot)
    val supplierBuys = mutableMapOf<String, MutableList<Buy>>()
    // Positive purchase lines from non-cancelled invoices, per product, feed the supplier offers,
    // the usual order quantity and the last purchase date.
    snapshot.purchaseInvoices.filterNot { cancelled(it.status) }.forEach { invoice ->
        val date = dateOf(invoice.invoiceDate)
        invoice.lines.filter { it.quantity > 0 }.forEach { line ->
            supplierBuys.getOrPut(line.productCode.trim().lowercase()) { mutableListOf() }
                .add(Buy(invoice.supplierCode.trim(), invoice.supplierName.trim(), date, line.quantity, line.unitCost))
        }
    }
    val supplierCatalog = buildMap {
        snapshot.suppliers.forEach { supplier ->
            put(supplier.code.trim().lowercase(), supplier.arabicName.ifBlank { supplier.englishName })
        }
    }
    val annualOrders = snapshot.purchaseInvoices.filter { dateOf(it.invoiceDate)?.let { date -> !date.isBefore(asOf.minusDays(365)) } == true }
    // Mean positive expense total over the last 365 days becomes the per-order cost; fewer than
    // three such invoices falls back to the fixed 50.0.
    val orderCost = annualOrders.map { it.expensesTotal }.filter { it > 0 }.let { if (it.size >= 3) mean(it) else 50.0 }
    // The budget period is matched as four-digit year, dash, two-digit month; when several budgets
    // match, the largest total is used.
    val budget = snapshot.purchaseBudgets.filter { it.period == "%04d-%02d".format(asOf.year, asOf.monthValue) && !cancelled(it.status) }.maxByOrNull { it.totalBudget }
    val monthlySpent = snapshot.purchaseInvoices.filter { (dateOf(it.invoiceDate)?.year == asOf.year) && (dateOf(it.invoiceDate)?.monthValue == asOf.monthValue) }.sumOf { it.subtotal + it.expensesTotal }
    // Null when no budget exists, which turns off both the per-item check and the running
    // allocation at the end.
    val baseBudgetRemaining = budget?.let { (it.totalBudget - monthlySpent).coerceAtLeast(0.0) }

    val stockable = snapshot.products.filter { it.trackInventory && it.productType.orEmpty().trim() !in nonStockTypes && it.code.isNotBlank() }

    data class Base(val product: Product, val key: String, val series: DoubleArray?, val demandSource: String, val available: Double, val avg: Double, val sd: Double, val trend: Double, val movingDays: Int, val offers: List<SupplierOffer>, val stockEstimated: Boolean)
    val bases = stockable.mapNotNull { product ->
        val key = product.code.trim().lowercase()
        val salesSeries = invoices[key]; val movementSeries = movementDemand[key]
        /**
         * With both sources present, the one with the larger window total is used, so stock
         * movements can replace invoices when they record more demand.
         */
        val (series, source) = when {
            salesSeries == null && movementSeries == null -> null to ""
            movementSeries == null -> salesSeries to "فواتير البيع"
            salesSeries == null -> movementSeries to "حركات المخزون (بيع ونقطة بيع وصرف)"
            movementSeries.sum() > salesSeries.sum() -> movementSeries to "حركات المخزون (بيع ونقطة بيع وصرف)"
            else -> salesSeries to "فواتير البيع"
        }
        val windowCompanySales = salesSeries?.sum() ?: 0.0
        /**
         * Branch share of company sales in the window, e.g. branch 30 units of company 120 gives
         * 0.25; a product card quantity of 40 is then estimated as 10 available.
         */
        val companyShare = (companyDemand[key] ?: 0.0).let { companyTotal -> if (companyTotal > 0) (windowCompanySales / companyTotal).coerceIn(0.0, 1.0) else 0.0 }
        /**
         * Without a branch filter the card quantity is used; with one, movement-built balances
         * win, then full card quantity for products the branch owns, then the share estimate.
         */
        val available = when {
            selectedBranch == null -> product.quantity
            key in branchStockAdjustments -> branchStockAdjustments.getValue(key)
            selectedBranch.ownsProduct(product) -> product.quantity
            // بلا رصيد مسجل للفرع: يُقدَّر بحصة الفرع من مبيعات الشركة
            else -> product.quantity * companyShare
        }
        val estimated = selectedBranch != null && key !in branchStockAdjustments && !selectedBranch.ownsProduct(product)
        /**
         * With a branch selected, a product with no demand, no branch movements and no ownership
         * is dropped from the plan entirely.
         */
        if (selectedBranch != null && series == null && key !in branchStockAdjustments && !selectedBranch.ownsProduct(product)) return@mapNotNull null
        val points = series?.map { it.coerceAtLeast(0.0) } ?: emptyList()
        val active = points.count { it > 0 }
        /**
         * Average divides by every day of the window, so quiet days pull it down: 60 units over a
         * 30-day window is 2.0 per day whether sold on 5 days or 30.
         */
        val avg = (series?.sum()?.coerceAtLeast(0.0) ?: 0.0) / lookback
        // الاتجاه: متوسط آخر 30 يومًا إلى متوسط الفترة كلها
        val trend = if (series == null || lookback < 60 || avg <= 0.0) 1.0 else {
            val trendDays = 30.coerceAtMost(lookback)
            val recentAvg = series.takeLast(trendDays).sum().coerceAtLeast(0.0) / trendDays
            (recentAvg / avg).coerceIn(0.5, 2.0)
        }
        val effectiveAvg = when {
            // For windows of 60 days or more, demand blends 60% of the last-30-day rate with 40%
            // of the window rate, e.g. 90-day window totalling 90 with 60 in the last 30 days
            // gives 0.6 × 2 + 0.4 × 1 = 1.6.
            lookback >= 60 -> 0.6 * ((series?.takeLast(30)?.sum()?.coerceAtLeast(0.0) ?: 0.0) / 30) + 0.4 * avg
            else -> avg
        }
        val sd = standardDeviation(points)
        Base(product, key, series, source, available, effectiveAvg, sd, trend, active, offersFor(supplierBuys, performance, returnRate, asOf, supplierCatalog, key), estimated)
    }

    // تصنيف ABC بالقيمة السنوية المتراكمة: حتى 80% فئة A، حتى 95% فئة B
    val valued = bases.map { it to it.avg * 365 * max(it.product.cost, it.offers.firstOrNull()?.lastPrice ?: 0.0) }.sortedByDescending { it.second }
    val total = valued.sumOf { it.second }
    var running = 0.0
    val abcClass = hashMapOf<String, Char>()
    valued.forEach { (base, amount) ->
        running += amount
        abcClass[base.key] = when {
            amount <= 0.0 || total <= 0.0 -> 'C'
            // Cumulative share decides the class: values 700, 200, 100 give running shares 0.7,
            // 0.9 and 1.0, so A, B, C; the isEmpty test makes the top item A even when it alone
            // exceeds 80%.
            running / total <= 0.8 || abcClass.isEmpty() -> 'A'
            running / total <= 0.95 -> 'B'
            else -> 'C'
        }
    }

    val plans = bases.map { item ->
        val product = item.product; val cls = abcClass[item.key] ?: 'C'
        // main is the highest-scored offer, cheapest the lowest last price; they differ when
        // delivery, returns or age outweigh price in the score.
        val main = item.offers.firstOrNull(); val cheapest = item.offers.minByOrNull { it.lastPrice }
        val selectedKey = main?.code.orEmpty(); val supplierName = main?.name ?: product.supplier.orEmpty()
        val delivery = performance[selectedKey.lowercase()]
        // مورد عليه سجل تسليم فعلي أدق من الموعد المكتوب على الأمر
        val (leadDays, leadSource) = when {
            // Lead days are rounded and kept at least 1; measured leads are preferred, promised
            // leads next, then the settings default.
            delivery?.leadDays != null && delivery.samples > 0 -> kotlin.math.round(delivery.leadDays).toInt().coerceAtLeast(1) to "مقاس من أوامر المورد"
            delivery?.leadDays != null -> kotlin.math.round(delivery.leadDays).toInt().coerceAtLeast(1) to "من تواريخ التسليم المتوقعة"
            else -> settings.defaultLeadDays to "افتراضي"
        }
        val unitCost = main?.lastPrice ?: product.cost.coerceAtLeast(0.0)

        val demand = item.avg
        // Safety stock example: lead 4, sd 2, demand 3, lead sd 1, class B (z 1.65): √(4·4 + 9·1)
        // = 5, safety 8.25, reorder point 4·3 + 8.25 = 20.25.
        val leadVarianceDemand = leadDays * item.sd * item.sd
        val effectiveLeadVariance = leadVarianceDemand + demand * demand * (delivery?.leadStd ?: 0.0) * (delivery?.leadStd ?: 0.0)
        val safety = if (demand <= 0.0) 0.0 else sqrt(effectiveLeadVariance) * zScore(cls)
        var rop = leadDays * demand + safety
        val holding = unitCost * settings.holdingRate
        // Classic economic order quantity on annual demand; e.g. demand 3/day, order cost 50, unit
        // cost 10, holding rate 0.25 gives √(2·1095·50/2.5) ≈ 209.3.
        val eoq = if (demand <= 0.0 || holding <= 0.0) 0.0 else sqrt(2.0 * demand * 365.0 * orderCost / holding)
        // Coverage takes the larger of EOQ and one review period of demand, capped at max(60,
        // reviewDays) days; with demand 3 and reviewDays up to 60, 209.3 is capped to 180, so
        // target = 20.25 + 180.
        val coverage = if (demand <= 0.0) 0.0 else max(eoq, settings.reviewDays * demand).coerceAtMost(max(60, settings.reviewDays) * demand)
        var targetStock = if (demand <= 0.0) 0.0 else rop + coverage
        // reorderBase applies only with zero demand and a card reorder level, so the card limits
        // then set the target directly.
        val reorderBase = demand <= 0.0 && product.reorderLevel > 0.0; val cap = product.maximumStock
        // حد الطلب من بطاقة الصنف حد أدنى للنقطة، والحد الأعلى يوقف الشراء عند السقف
        if (product.reorderLevel > rop) rop = product.reorderLevel
        if (reorderBase) targetStock = if (cap > product.reorderLevel) cap else product.reorderLevel * 2
        // The card maximum caps the target only when it sits above the reorder point.
        if (cap > rop && targetStock > cap) targetStock = cap
        // Keeps the target above the reorder point after the caps, adding at least one unit so an
        // order always lifts stock past it.
        if (targetStock < rop) targetStock = rop + max(settings.reviewDays * demand, 1.0)
        val onOrderQty = onOrder[item.key] ?: 0.0; val requestQty = pendingRequests[item.key] ?: 0.0
        // Stock position counts pending requisitions as well as open orders, so already-requested
        // quantities are subtracted from the suggestion.
        val position = item.available + onOrderQty + requestQty
        val lastSale = lastBranchActivity[item.key]
        val traded = lastSale != null || item.key in supplierBuys
        val lastBought = supplierBuys[item.key].orEmpty().mapNotNull { it.date }.maxOrNull()
        // Days since the last sale activity, or else since the last purchase; null when the
        // product has neither.
        val idleDays = when { lastSale != null -> java.time.temporal.ChronoUnit.DAYS.between(lastSale, asOf).toInt(); lastBought != null -> java.time.temporal.ChronoUnit.DAYS.between(lastBought, asOf).toInt(); else -> null }

        // الحالة تُحدَّد قبل كمية الشراء
        val status = when {
            // Branches are tested in order, so the first true one wins: zero-demand items first,
            // then stock-out, critical, order and soon. With available 10, position 10, safety
            // 8.25 and reorder point 20.25 the result is order.
            demand <= 0.0 && rop <= 0.0 -> if (item.available <= 0.0 && traded) "out" else if (item.available > 0.0) "idle" else "nodata"
            item.available <= 0.0 -> "out"
            safety > 0 && position <= safety -> "critical"
            position <= rop -> "order"
            // Soon means fewer than eight days of demand remain before position reaches the
            // reorder point.
            demand > 0 && (position - rop) / demand <= 7 -> "soon"
            demand > 0 && item.available > targetStock * 1.5 && item.available - targetStock > demand * 30 -> "excess"
            demand <= 0 && item.available > 0 && (idleDays ?: 0) > lookback -> "idle"
            else -> "ok"
        }

        // الكمية المعتادة: وسيط كميات آخر ثلاث مشتريات
        val recentPurchases = supplierBuys[item.key].orEmpty().sortedByDescending { it.date ?: LocalDate.MIN }.take(3).map { it.qty }.sorted()
        // Middle element of the up to three most recent quantities sorted ascending; with exactly
        // two it picks the larger.
        val recentQuantity = if (recentPurchases.isEmpty()) 0.0 else recentPurchases[recentPurchases.size / 2]
        val coverOrder = when {
            // A stock-out with no demand history is refilled up to the usual purchase quantity
            // rather than a computed target.
            status == "out" && demand <= 0.0 && rop <= 0.0 -> recentQuantity - position
            status in setOf("out", "critical", "order", "soon") -> targetStock - position
            else -> 0.0
        }
        // Negative or zero shortfalls become 0; weighed items round to two decimals, others round
        // up, with the small epsilon keeping an exact 3.0 at 3 instead of 4.
        val quantity = roundQty(coverOrder, product)
        val total = quantity * unitCost

        val saving = if (cheapest != null && main != null && cheapest.code != main.code) max(0.0, (main.lastPrice - cheapest.lastPrice) * quantity) else 0.0
        // موعد الطلب: قبل أن ينزل الرصيد إلى نقطة الطلب
        val orderByDate: LocalDate? = if (demand > 0) asOf.plusDays(min(3650.0, max(0.0, position - rop) / demand).toLong()) else if (PurchaseStatus.needsOrder(status)) asOf else null
        val stockOutDate: LocalDate? = if (demand > 0) asOf.plusDays(min(3650.0, max(0.0, item.available) / demand).toLong()) else null

        // مبيعات تُفقد بين نفاد الرصيد ووصول الشحنة: تُقدَّر بسعر البيع أو التكلفة أيهما أعلى
        val risk = if (demand > 0) {
            val coveredDays = max(0.0, item.available) / demand
            val arrivalDays = poExpected[item.key]?.let { java.time.temporal.ChronoUnit.DAYS.between(asOf, it).toDouble().coerceAtLeast(0.0) }
            // An open order's expected arrival shortens the horizon only when it is sooner than
            // the lead time; past expected dates count as zero days.
            val horizon = min(leadDays.toDouble(), arrivalDays ?: leadDays.toDouble())
            if (coveredDays < horizon) product.retailPrice.coerceAtLeast(unitCost) * ((horizon - coveredDays) * demand) else 0.0
        } else 0.0
        // الفائض رأس مال مجمّد يُقيَّم بالتكلفة
        val excessQty = when (status) { "excess" -> max(0.0, item.available - targetStock); "idle" -> max(0.0, item.available); else -> 0.0 }
        val excessValue = excessQty * max(product.cost, 0.0)

        val variability = if (demand > 0) item.sd / demand else 0.0
        var confidence = 0.3
        // Confidence starts at 0.3 and gains for active selling days, recent sales, repeat
        // purchases from the main supplier, measured deliveries and a budget, loses 0.15 for very
        // variable demand, and is clamped to 0.1..0.97.
        confidence += when { item.movingDays >= 10 -> .25; item.movingDays >= 3 -> .15; reorderBase -> .1; else -> 0.0 }
        if (item.series != null && lastSale != null && java.time.temporal.ChronoUnit.DAYS.between(lastSale, asOf) <= 30) confidence += .05
        confidence += if ((main?.purchases ?: 0) >= 2) .15 else if (main != null) .08 else 0.0
        if (delivery?.samples ?: 0 > 0) confidence += .1
        if (baseBudgetRemaining != null) confidence += .05
        if (variability > 1.5) confidence -= .15
        confidence = confidence.coerceIn(0.1, 0.97)

        // Per-item check against the whole remaining budget; when a budget exists, the allocation
        // after sorting replaces it for items that need an order.
        val withinBudget = quantity <= 0 || baseBudgetRemaining == null || total <= baseBudgetRemaining + .0001

        val reasons = buildList {
            if (demand > 0) {
                add("الطلب ${demand.fmt()} ${product.unit}/يوم من ${item.demandSource} خلال $lookback يومًا (${item.movingDays} يوم بيع)")
                if (abs(item.trend - 1) >= .15) add(if (item.trend > 1) "الطلب يتسارع ${pct(item.trend - 1)} في آخر 30 يومًا" else "الطلب يتباطأ ${pct(1 - item.trend)} في آخر 30 يومًا")
                add("مخزون أمان ${safety.fmt()} لمستوى خدمة ${when(cls){'A'->"98%";'B'->"95%";else->"90%"}} (فئة $cls)")
                add("نقطة الطلب ${rop.fmt()} = طلب ${leadDays} يوم توريد + الأمان")
                if (eoq > 0) add("الكمية الاقتصادية ${eoq.fmt()} بتكلفة طلبية ${orderCost.fmt()}")
            } else if (product.reorderLevel > 0) add("لا مبيعات في الفترة؛ اعتُمد حد الطلب ${product.reorderLevel.fmt()} والحد الأعلى من بطاقة الصنف")
            else if (status == "out") add("نفد الصنف وله تاريخ تداول؛ الكمية المقترحة = كمية الشراء المعتادة")
            else if (status == "idle") add("لا بيع منذ ${idleDays ?: lookback} يومًا؛ لا تشترِ قبل تصريف المتاح")
            else if (status == "nodata") add("لا مبيعات ولا مشتريات ولا حد طلب في البطاقة؛ حدّد حد الطلب ليدخل الخطة")
            if (item.stockEstimated) add("المخزون غير مسجل لكل فرع؛ قُدّر متاح الفرع ${item.available.fmt()} بحصته من المبيعات")
            if (onOrderQty > 0) add("في أوامر شراء مفتوحة ${onOrderQty.fmt()}${poExpected[item.key]?.let { " تصل $it" }.orEmpty()}")
            if (requestQty > 0) add("في طلبات شراء قائمة ${requestQty.fmt()}؛ خُصمت من الاقتراح")
            if (risk > 0) add("ينفد قبل وصول التوريد؛ مبيعات معرضة للضياع ${risk.fmt()}")
            if (main != null) add("المورد ${main.name}: أفضل درجة (سعر ${main.lastPrice.fmt()}${main.onTimeRate?.let{"، التزام ${pct(it)}"}.orEmpty()}${if (main.returnRate>0) "، مرتجعات ${pct(main.returnRate)}" else ""})")
            else if (product.supplier.orEmpty().isNotBlank()) add("مورد بطاقة الصنف؛ لا فواتير شراء سابقة للصنف")
            if (saving > 0 && cheapest != null) add("بديل أرخص: ${cheapest.name} بـ ${cheapest.lastPrice.fmt()} (يوفر ${saving.fmt()})")
            if (status == "excess") add("فائض ${excessQty.fmt()} فوق الحد الأعلى ${targetStock.fmt()}")
            if (variability > 1.5) add("طلب متقلب؛ راجع الكمية يدويًا")
            if (quantity > 0 && baseBudgetRemaining != null) add(if (withinBudget) "ضمن المتبقي من موازنة الشهر" else "يتجاوز المتبقي من موازنة الشهر")
        }

        SmartPurchaseRecommendation(product.code, product.arabicName.ifBlank { product.englishName.ifBlank { product.code } }, product.unit, product.mainCategory, status, cls, item.available, demand, item.sd, item.trend, item.movingDays, item.demandSource, onOrderQty, requestQty, poExpected[item.key], leadDays, leadSource, safety, rop, eoq, targetStock, quantity, selectedKey, supplierName, unitCost, total, cheapest?.takeIf { it.code != selectedKey }, saving, orderByDate, stockOutDate, risk, excessQty, excessValue, lastSale, idleDays, confidence, baseBudgetRemaining, withinBudget, reasons)
    }.sortedWith(compareBy<SmartPurchaseRecommendation> { PurchaseStatus.order.indexOf(it.status) }.thenBy { it.abc }.thenBy { it.orderBy ?: LocalDate.MAX }.thenByDescending { it.salesAtRisk + it.estimatedTotal })
    // No monthly budget means the sorted plans are returned with the per-item flags above.
    val remaining = baseBudgetRemaining ?: return plans
    var left = remaining
    // Greedy allocation in priority order: with 1000 left, orders of 600, 500 and 300 become fits,
    // does not fit (400 left), fits (100 left); an item that does not fit consumes nothing.
    return plans.map { item ->
        if (!item.needsOrder) return@map item
        val before = left
        val willFit = item.estimatedTotal <= before + 0.0001
        if (willFit) left = before - item.estimatedTotal
        item.copy(withinBudget = willFit, budgetRemaining = before)
    }
}

/**
 * Builds one offer per supplier for a product from its positive-price purchases and orders them by
 * a weighted score.
 */
private fun offersFor(buys: Map<String, List<Buy>>, perf: Map<String, SupplierDelivery>, rr: Map<String, Double>, asOf: LocalDate, names: Map<String, String>, key: String): List<SupplierOffer> {
    val rows = buys[key].orEmpty().filter { it.price > 0 }
    if (rows.isEmpty()) return emptyList()
    // Suppliers are grouped by their code, or by name when the code is empty; delivery and return
    // lookups then use that same key.
    return rows.groupBy { it.supplier.lowercase().ifEmpty { it.name.lowercase() } }
        .map { (code, group) ->
            val ordered = group.sortedBy { it.date ?: LocalDate.MIN }; val latest = ordered.last()
            // The average price is quantity-weighted, falling back to the latest price when the
            // quantities sum to zero.
            val quantity = group.sumOf { it.qty }; val average = if (quantity > 0) group.sumOf { it.qty * it.price } / quantity else latest.price
            Triple(code, ordered, average)
        }
        .let { range ->
            val cheapest = range.minOf { it.second.last().price }
            range.map { (code, ordered, average) ->
                val last = ordered.last(); val delivery = perf[code]; val returns = rr[code] ?: 0.0
                val age = last.date?.let { java.time.temporal.ChronoUnit.DAYS.between(it, asOf) } ?: 999L
                // Example: last price 10 against cheapest 8 gives 0.36, unknown on-time 0.8 gives
                // 0.16, returns 2% gives 0.18, and a purchase 30 days ago gives 0.15, total 0.85;
                // an undated purchase falls in the oldest age tier.
                val score = (cheapest / last.price).coerceIn(0.0, 1.0) * 0.45 +
                    (delivery?.onTimeRate ?: 0.8) * 0.2 +
                    (1 - min(1.0, returns * 5)) * 0.2 +
                    (if (age <= 90) 1.0 else if (age <= 365) 0.7 else 0.4) * 0.15
                SupplierOffer(last.supplier, last.name.ifBlank { names[code].orEmpty().ifBlank { last.supplier } }, last.price, average, last.date, ordered.size, delivery?.leadDays, delivery?.onTimeRate, returns, score)
            }.sortedByDescending { it.score }
        }
}

/** الأصناف المحتاجة شراءً فقط، مرتبة بالأولوية الشرائية. */
fun ProcurementInventoryProjection.smartRecommendations(
    snapshot: NativeErpSnapshot, settings: PurchasePlanSettings = PurchasePlanSettings(), asOf: LocalDate = LocalDate.now(),
): List<SmartPurchaseRecommendation> = purchasePlan(snapshot, settings, asOf).filter { it.needsOrder }

/**
 * Values within 0.005 of a whole number print without decimals, others with two; Locale.US keeps
 * ASCII digits and a dot separator.
 */
private fun Double.fmt(): String = if (kotlin.math.abs(this - kotlin.math.round(this)) < .005) "%.0f".format(Locale.US, this) else "%.2f".format(Locale.US, this)
private fun pct(value: Double): String = "%.0f%%".format(Locale.US, 100 * value)

// ══════════════════════════════════════════════════════════════════════════════════════
// 5) تحليل الموردين بالأداء
// ══════════════════════════════════════════════════════════════════════════════════════

/**
 * التقييم من 100: السعر 35، الالتزام بالمواعيد 25، المرتجعات 20، ثبات الأسعار 10، حداثة الشراء 10.
 * ما لا يُقاس يأخذ درجة افتراضية متوسطة.
 */
fun ProcurementInventoryProjection.suppliers(
    snapshot: NativeErpSnapshot,
    asOf: LocalDate = LocalDate.now(),
): List<SupplierAnalysis> {
    // With no live invoices there is nothing to score, so the list is empty.
    val live = snapshot.purchaseInvoices.filterNot { cancelled(it.status) }
    if (live.isEmpty()) return emptyList()
    val perf = deliveries(snapshot)
    // Unlike returnRates, this map sums return totals and keys by code or, when the code is empty,
    // by name.
    val rr = snapshot.purchaseReturns.filterNot { cancelled(it.status) }.groupBy { suppliersKey(it.supplierCode, it.supplierName) }
        .mapValues { (_, rows) -> rows.sumOf { it.total } }
    // Falls back to 1.0 so purchase-share divisions stay finite when all totals are zero or
    // negative.
    val totalPurchases = live.sumOf { it.total }.takeIf { it > 0 } ?: 1.0

    // سعر كل مورد لكل صنف، لحساب فرق سعره عن أرخص من يورد الصنف نفسه
    data class Price(val date: LocalDate?, val price: Double, val qty: Double)
    // Product key to supplier key to dated price and quantity rows, built only from lines with
    // positive quantity and cost.
    val priceTable = hashMapOf<String, HashMap<String, MutableList<Price>>>()
    live.forEach { invoice ->
        val supplier = suppliersKey(invoice.supplierCode, invoice.supplierName)
        invoice.lines.filter { it.quantity > 0 && it.unitCost > 0 }.forEach { line ->
            priceTable.getOrPut(line.productCode.trim().lowercase()) { hashMapOf() }
                .getOrPut(supplier) { mutableListOf() }.add(Price(dateOf(invoice.invoiceDate), line.unitCost, line.quantity))
        }
    }
    val names = snapshot.suppliers.associate { it.code.trim().lowercase() to it.arabicName.ifBlank { it.englishName } }

    return live.groupBy { suppliersKey(it.supplierCode, it.supplierName) }.map { (key, invoices) ->
        val value = invoices.sumOf { it.total }
        // Only products this supplier has sold are kept, so the lookups of its own rows and
        // quantity below are never empty.
        val items = priceTable.filterValues { it.containsKey(key) }

        var premiumNumerator = 0.0; var premiumDenominator = 0.0
        var movementNumerator = 0.0; var movementDenominator = 0.0
        var sole = 0
        items.values.forEach { lines ->
            val mine = lines[key].orEmpty()
            val quantity = mine.sumOf { it.qty }
            val unitPrice = mine.sumOf { it.price * it.qty } / quantity
            if (lines.size >= 2) {
                // The lowest quantity-weighted price includes this supplier's own, so the ratio is
                // at least 1, and exactly 1 means it is the cheapest.
                val marketLow = lines.values.minOf { rows -> rows.sumOf { it.price * it.qty } / rows.sumOf { it.qty } }
                if (marketLow > 0) {
                    // Premium is averaged across products weighted by spend: 5 units at 11 against
                    // a low of 10 adds a ratio of 1.1 with weight 55.
                    premiumNumerator += unitPrice / marketLow * unitPrice * quantity
                    premiumDenominator += unitPrice * quantity
                }
            } else sole++
            val ordered = mine.filter { it.date != null }.sortedBy { it.date }
            if (ordered.size >= 2 && ordered.first().price > 0) {
                // Price movement compares the supplier's last dated price with its first for each
                // product, spend-weighted, e.g. 10 to 12 is +0.2.
                movementNumerator += (ordered.last().price / ordered.first().price - 1) * unitPrice * quantity
                movementDenominator += unitPrice * quantity
            }
        }
        val premiumAll = if (premiumDenominator > 0) premiumNumerator / premiumDenominator else null
        val priceMove = if (movementDenominator > 0) movementNumerator / movementDenominator else null

        val d = perf[key]
        val returns = (rr[key] ?: 0.0).let { if (value > 0) it / value else 0.0 }
        val last = invoices.mapNotNull { dateOf(it.invoiceDate) }.maxOrNull()
        val age = if (last != null) java.time.temporal.ChronoUnit.DAYS.between(last, asOf) else 999L

        // A 20% premium or more drops the price score to 0: a 1.1 ratio gives 35 × (1 - 0.5) =
        // 17.5; unknown premium gets 25.
        val priceScore = premiumAll?.let { 35 * (1 - ((it - 1) / .2).coerceIn(0.0, 1.0)) } ?: 25.0
        val commitmentScore = d?.onTimeRate?.let { 25 * it } ?: 18.0
        // Returns of 10% or more of purchase value zero this part, e.g. 3% returns gives 20 × 0.7
        // = 14.
        val accuracyScore = 20 * (1 - (returns / .1).coerceIn(0.0, 1.0))
        // ثبات الأسعار: تغيّر بنسبة 20% فأكثر يُسقط الدرجة
        val stabilityScore = priceMove?.let { (1.0 - abs(it) / 0.2).coerceIn(0.0, 1.0) * 10.0 } ?: 7.0
        val freshScore = when { age <= 60 -> 10.0; age <= 180 -> 5.0; else -> 2.0 }
        // The sum is truncated to an integer and kept within 0..100.
        val score = (priceScore + commitmentScore + accuracyScore + stabilityScore + freshScore).toInt().coerceIn(0, 100)

        val open = invoices.sumOf { it.remainingAmount }
        val reasons = buildList {
            premiumAll?.let { if (it <= 1.01) add("الأرخص في أصنافه المشتركة") else add("أغلى من أرخص مورد بـ ${pct(it - 1)}") }
            priceMove?.let { if (it >= .05) add("أسعاره ارتفعت ${pct(it)}") else if (it <= -.05) add("أسعاره انخفضت ${pct(-it)}") }
            d?.onTimeRate?.let { add("الالتزام بالمواعيد ${pct(it)}") }
            d?.leadDays?.let { add("مدة توريد ${it.fmt()} يوم") }
            if (returns >= .03) add("مرتجعات مرتفعة ${pct(returns)}")
            if (sole > 0) add("مصدر وحيد لـ $sole صنف")
            if (value / totalPurchases >= .4) add("تركّز عالٍ: ${pct(value / totalPurchases)} من المشتريات")
            if (age > 180) add("لا شراء منذ $age يومًا")
        }
        // Code and name come from the supplier's first invoice, with the supplier catalogue name
        // filling a blank invoice name.
        SupplierAnalysis(invoices.first().supplierCode, invoices.first().supplierName.ifBlank { names[key].orEmpty() }, invoices.size,
            value, open, invoices.sumOf { it.lines.sumOf { l -> l.quantity } }, rr[key] ?: 0.0, invoices.sumOf { it.expensesTotal },
            items.size, value / totalPurchases, premiumAll, priceMove, d?.onTimeRate, d?.leadDays, last, sole, score, reasons)
    }.sortedByDescending { it.purchasedValue }
}

/**
 * Code is the primary key; an empty code falls back to the name, so name-only invoices still group
 * by supplier.
 */
private fun suppliersKey(code: String, name: String): String = code.trim().lowercase().ifEmpty { name.trim().lowercase() }
