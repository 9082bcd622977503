/*
 * Builds ready-to-run decision cases for the Markov, Topsis, Inventory, Forecast and Simulation
 * methods from a synced ERP snapshot. fills maps a method name to labelled builders. Each builder
 * reads sales invoices, products, or the procurement projection's supplier rows and purchase plan,
 * and returns null when the data is too thin. The Forecast and Markov cases start from the
 * catalog's example case and replace some inputs, while the others are built directly. There is no
 * shared state: every call recomputes from the snapshot and the current date.
 */
package com.pelbevex.erp.feature.decision

import com.pelbevex.erp.data.ProcurementInventoryProjection
import com.pelbevex.erp.data.purchasePlan
import com.pelbevex.erp.data.suppliers
import com.pelbevex.erp.data.model.DecisionCase
import com.pelbevex.erp.data.model.DecisionCatalog
import com.pelbevex.erp.data.model.DecisionGrid
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import kotlin.math.round
import kotlin.math.sqrt

/**
 * «جلب من الشركة»: يبني حالة من سجلّات الشركة المُزامنة لتغذية
 * طريقة القرار. عند غياب البيانات الكافية تُعاد null.
 */
object DecisionCompanyData {

    /**
     * Only the first ten characters after trimming are parsed, so a date-time string keeps its
     * date part, and any parse failure becomes null instead of an exception.
     */
    private fun dateOf(s: String): LocalDate? =
        runCatching { LocalDate.parse(s.trim().take(10)) }.getOrNull()

    /**
     * All three invoice-based builders use this to drop invoices whose status contains the Arabic
     * fragment or "cancel" in any letter case.
     */
    private fun cancelled(s: String) = s.contains("ملغ") || s.contains("cancel", true)

    /**
     * Rounds to two decimals, e.g. 3.14159 → 314.159 → 314 → 3.14.
     */
    private fun r2(v: Double) = round(v * 100) / 100.0

    /** [خيارات] = (عنوان يُعرَض ، بناء الحالة عند الطلب). */
    fun fills(method: String, s: NativeErpSnapshot?): List<Pair<String, () -> DecisionCase?>> {
        // A null snapshot offers no options for any method.
        s ?: return emptyList()
        // The builders are lambdas, so a case is computed only when its option is picked. Unknown
        // method names get an empty list.
        return when (method) {
            "Markov" -> listOf("أعمار ذمم العملاء الحالية" to { receivables(s) })
            "Topsis" -> listOf("الموردون" to { suppliers(s) })
            "Inventory" ->
                planItems(s).map { (code, name) -> "«$name»" to { inventory(s, code) } }
            "Forecast" -> listOf("إجمالي المبيعات الشهرية" to { sales(s, null) }) +
                topSold(s).map { (code, name) -> "كمية «$name» شهريًا" to { sales(s, code) } }
            "Simulation" ->
                planItems(s).map { (code, name) -> "طلبية شهر من «$name»" to { simulation(s, code) } }
            else -> emptyList()
        }
    }

    // ---------- الموردون (TOPSIS) ----------

    /** منافسة بين الموردين (حتى 12) ببياناتهم الفعلية، صف لكل مورد. */
    fun suppliers(s: NativeErpSnapshot): DecisionCase? {
        // Rows keep the projection's order and only the first 12 are used. Fewer than two
        // suppliers leaves nothing to compare, so the result is null.
        val rows = ProcurementInventoryProjection.suppliers(s).take(12)
        if (rows.size < 2) return null
        // The order of these criteria must match each row's values and the weight and direction
        // lines below.
        val crit = listOf("مؤشر السعر", "الالتزام %", "مدة التوريد",
                          "المرتجعات %", "أيام منذ آخر شراء")
        val today = LocalDate.now()
        // Missing data gets defaults: price index 1.0, on-time 80%, lead time 7 days, and 365 days
        // when there is no last purchase. Rates become percentages, e.g. onTimeRate 0.93 → 93.0. A
        // blank name falls back to the supplier code.
        val alts = rows.map { v ->
            (v.supplierName.ifBlank { v.supplierCode }) to
                listOf(r2(v.priceIndex ?: 1.0), r2(((v.onTimeRate ?: 0.8) * 100)),
                       r2(v.averageLeadDays ?: 7.0), r2(v.returnRate * 100),
                       (v.lastPurchase?.let { ChronoUnit.DAYS.between(it, today) }
                           ?: 365L).toDouble())
        }
        // The weights sum to 1.0. Only the on-time percentage gets direction 1, and the other four
        // criteria get 0.
        return DecisionCase("Topsis", mapOf(
            "x" to DecisionGrid(alts.map { it.first }, crit,
                alts.map { alt -> alt.second.map { DecisionGrid.numText(it) } }),
            "w" to DecisionGrid.line(crit, 0.35, 0.25, 0.15, 0.15, 0.10),
            "dir" to DecisionGrid.line(crit, 0, 1, 0, 0, 0)))
    }

    // ---------- المبيعات الشهرية (Forecast) ----------

    /** أكثر 12 صنفاً مبيعاً كأزرار سريعة (رمز الصنف + اسمه). */
    private fun topSold(s: NativeErpSnapshot): List<Pair<String, String>> =
        s.salesInvoices.filter { !cancelled(it.status) }.flatMap { it.lines }
            .groupBy { it.productCode.trim() }
            .mapValues { (_, l) -> l.sumOf { it.quantity.toDouble() } }
            .entries.sortedByDescending { it.value }.take(12)
            .map { (code, _) ->
                val p = s.products.firstOrNull { it.code.equals(code, true) }
                // The Arabic product name is used when it is not blank. Otherwise the name comes
                // from the first invoice line with this trimmed code, which always exists because
                // the code came from those lines. A blank name falls back to the code.
                code to (p?.arabicName?.takeIf { it.isNotBlank() } ?: s.salesInvoices
                    .flatMap { it.lines }.first { it.productCode.trim() == code }
                    .productName.ifBlank { code })
            }

    /**
     * سلسلة الطلب الشهري لكل المبيعات أو لصنف واحد: مجموع فواتير
     * كل شهر أو كمية سطور الصنف فيها، من أول شهر حتى آخر شهر مكتمل
     * (الشهور الناقصة صفر). يلزم 3 شهور فأكثر، ويُكتفى بآخر 36 شهراً.
     */
    fun sales(s: NativeErpSnapshot, productCode: String?): DecisionCase? {
        // The current month is incomplete, so it and any later month are excluded below.
        val cur = YearMonth.now()
        val agg = HashMap<YearMonth, Double>()
        for (inv in s.salesInvoices.filter { !cancelled(it.status) }) {
            // Invoices with unreadable dates are skipped.
            val ym = YearMonth.from(dateOf(inv.invoiceDate) ?: continue)
            if (!ym.isBefore(cur)) continue
            // The whole series uses invoice totals, while a single product uses its line
            // quantities, with codes matched after trimming and ignoring case.
            val value = if (productCode == null) inv.total
                else inv.lines.filter { it.productCode.trim().equals(productCode, true) }
                    .sumOf { it.quantity.toDouble() }
            // Zero values are not stored, so a product with no sales leaves agg empty and gets
            // null.
            if (value != 0.0) agg.merge(ym, value, Double::plus)
        }
        if (agg.isEmpty()) return null
        var first = agg.keys.min()
        val final = cur.minusMonths(1)
        // آخر 36 شهراً على الأكثر.
        if (ChronoUnit.MONTHS.between(first, final) > 35) first = final.minusMonths(35)
        // Months without sales appear with 0 through the agg[ym] ?: 0.0 lookup below.
        val months = generateSequence(first) { it.plusMonths(1) }
            .takeWhile { !it.isAfter(final) }.toList()
        // If the earliest sale was last month, there is one month and the result is null.
        if (months.size < 3) return null
        // The case is one row labelled by kind, with one column per month in YearMonth's text
        // form, and a season length of 12.
        return DecisionCatalog.of("Forecast")!!.example()
            .with("series", DecisionGrid(
                listOf(if (productCode == null) "المبيعات" else "الكمية"),
                months.map { it.toString() },
                listOf(months.map { ym ->
                    DecisionGrid.numText(r2(agg[ym] ?: 0.0)) })))
            .with("season", 12.0)
    }

    // ---------- أعمار الذمم (Markov) ----------

    /** توزيع المتبقي من الفواتير المفتوحة على فئات العمر حسب
     *  تاريخ الاستحقاق (أو الفاتورة): 0–30، 31–60، 61–90، >90. */
    fun receivables(s: NativeErpSnapshot): DecisionCase? {
        val today = LocalDate.now()
        val buckets = DoubleArray(4)
        for (inv in s.salesInvoices.filter { !cancelled(it.status) }) {
            // A remaining amount of 0.01 or less counts as settled.
            if (inv.remainingAmount <= 0.01) continue
            val due = dateOf(inv.dueDate) ?: dateOf(inv.invoiceDate) ?: today
            // A missing due date falls back to the invoice date, then to today, which gives age 0.
            // Invoices not yet due have a negative age and also land in bucket 0. For example, an
            // invoice 45 days overdue goes to bucket 1.
            val age = ChronoUnit.DAYS.between(due, today)
            buckets[when {
                age <= 30 -> 0; age <= 60 -> 1; age <= 90 -> 2; else -> 3
            }] += inv.remainingAmount
        }
        if (buckets.sum() <= 0.0) return null
        val ex = DecisionCatalog.of("Markov")!!.example()
        // The start line reuses the row labels of the example's "p" grid: the four bucket amounts
        // fill the first states, and the last two states get 0.
        val states = ex.g("p").rows
        return ex.with("start", DecisionGrid.line(states,
            r2(buckets[0]), r2(buckets[1]), r2(buckets[2]), r2(buckets[3]), 0, 0))
    }

    // ---------- أصناف خطة الشراء (Inventory / Simulation) ----------

    private fun planItems(s: NativeErpSnapshot): List<Pair<String, String>> =
        ProcurementInventoryProjection.purchasePlan(s)
            .filter { it.averageDailyDemand > 0.0 }
            .sortedByDescending { it.averageDailyDemand * it.estimatedUnitCost }
            .take(20).map { it.productCode to it.productName }

    /** من خطة الشراء: الطلب اليومي ×365 سنوياً، والانحراف ومدة التوريد
     *  من الخطة، وسعر الوحدة هو التكلفة التقديرية. تكلفة الطلب
     *  والتخزين افتراضان ثابتان، ومستوى الخدمة حسب فئة ABC. */
    fun inventory(s: NativeErpSnapshot, code: String): DecisionCase? {
        // Codes match exactly here, unlike the case-insensitive match in sales.
        val p = ProcurementInventoryProjection.purchasePlan(s).firstOrNull { it.productCode == code } ?: return null
        val price = p.estimatedUnitCost.takeIf { it > 0 } ?: return null
        // A single price break, from quantity 0 at the current price, means no quantity discounts.
        val breaks = mapOf("breaks" to DecisionGrid.of(
            listOf("السعر الحالي"), listOf("min", "price"), 0, r2(price)))
        // Class A gets 0.98 and B gets 0.95. Every other class, including C, gets 0.90.
        val service = when (p.abc) { 'A' -> 0.98; 'B' -> 0.95; else -> 0.90 }
        // Annual demand is daily × 365, e.g. 2.5 → 912.5.
        return DecisionCase("Inventory", breaks, mapOf<String, Double>(
            "demand" to r2(p.averageDailyDemand * 365), "orderCost" to 50.0,
            "holding" to 0.18, "lead" to p.leadDays.toDouble(),
            "sd" to r2(p.demandStdDev), "service" to service))
    }

    /** محاكاة طلبية شهر واحد: الطلب الشهري من متوسط الطلب اليومي ×30
     *  وانحرافه × جذر 30، وسعر البيع سعر التجزئة، والتكلفة المتغيرة
     *  التكلفة التقديرية للوحدة، وقيمة الخردة نصفها. */
    fun simulation(s: NativeErpSnapshot, code: String): DecisionCase? {
        val p = ProcurementInventoryProjection.purchasePlan(s).firstOrNull { it.productCode == code } ?: return null
        // The product record is needed for its retail price, and a missing product gives null.
        val prod = s.products.firstOrNull { it.code == code } ?: return null
        // With 4 units a day the month is 120 units. A daily deviation of 2 becomes 2 × √30 ≈
        // 10.95.
        val monthDemand = p.averageDailyDemand * 30
        val cost = p.estimatedUnitCost
        // The order quantity q is the monthly demand rounded to whole units, and the salvage value
        // is half the unit cost.
        return DecisionCase("Simulation", emptyMap(), mapOf<String, Double>(
            "dKind" to 3.0, "d1" to r2(monthDemand), "d2" to r2(p.demandStdDev * sqrt(30.0)), "d3" to 0.0,
            "pKind" to 0.0, "p1" to r2(prod.retailPrice), "p2" to 0.0, "p3" to 0.0,
            "cKind" to 0.0, "c1" to r2(cost), "c2" to 0.0, "c3" to 0.0,
            "fixed" to 0.0, "salvage" to r2(cost * 0.5), "q" to round(monthDemand).toDouble(),
            "runs" to 10000.0))
    }
}
