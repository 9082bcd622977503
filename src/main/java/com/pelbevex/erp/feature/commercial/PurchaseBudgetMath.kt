/*
 * Builds a purchase budget from a BudgetPlan by spreading its quantity and converted value over
 * dated installments, adding freight, customs, inland and other charges, and grouping cash, credit
 * and VAT payments by "yyyy-MM" month. Installment lists come from the plan, or from seasonal
 * (last year's sales pattern) or preset (fixed patterns), and compute consumes them. Actual
 * purchase invoices feed actualByItem, which variances compares against each planned line. Other
 * helpers supply landed unit cost, economic order quantity, sales baselines and the last purchase
 * price. Dates are ISO strings parsed with LocalDate.parse, and unparsable dates either fall back
 * to other dates or yield empty results.
 */
package com.pelbevex.erp.feature.commercial

import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.model.SalesInvoice
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.ceil
import kotlin.math.roundToLong
import kotlin.math.sqrt

/** محرك موازنة التوريد/الشراء — توزيع تكلفة الرسوم + جدولة دفعات. */
object PurchaseBudgetMath {

    /** يحسب الدفعات (حصصاً من كل تكلفة الرسوم) + كميتها + الخطة الشهرية. */
    fun compute(plan: BudgetPlan): BudgetResult {
        val totalQuantity = plan.lines.sumOf { it.quantity }
        val totalValue = plan.lines.sumOf { it.quantity * it.price } *
            plan.rate
        // With no schedule, one installment on plan.from carries the whole 100%.
        val schedule = plan.schedule.ifEmpty {
            listOf(BudgetInstallment(
                plan.from,
                100.0,
            ))
        }
        // Each installment takes percent/100 of the quantity and value, so percents are not
        // normalised: a schedule summing to 80 budgets 80% of the plan. Example: 25% of 14 units
        // is 3.5 units and 22.5 of a 90 value, so 10% customs is 2.25. Freight and inland scale
        // with quantity, while customs and other scale with value.
        val installments = schedule.map { ins ->
            val share = ins.percent / 100.0
            val qty = totalQuantity * share
            val purchaseValue = totalValue * share
            InstallmentCost(
                ins.date,
                ins.percent,
                qty,
                purchaseValue,
                plan.freightPerUnit * qty,
                purchaseValue * plan.customsPercent / 100.0,
                plan.inlandPerUnit * qty,
                purchaseValue * plan.otherPercent / 100.0,
            )
        }
        val cash = linkedMapOf<String, Double>()
        val credit = linkedMapOf<String, Double>()
        val vat = linkedMapOf<String, Double>()
        for (ins in installments) {
            // Date falls back to plan.from, then to today, so every installment lands in some
            // month.
            val d = runCatching { LocalDate.parse(ins.date) }.getOrNull()
                ?: runCatching { LocalDate.parse(plan.from) }.getOrNull()
                ?: LocalDate.now()
            // The first seven characters of an ISO date form the "yyyy-MM" month key.
            val payMonth = d.toString().take(7)
            // Credit is due creditMonths after the installment date, and a negative value is
            // treated as 0.
            val accrualMonth = d.plusMonths(plan.creditMonths.coerceAtLeast(0).toLong())
                .toString().take(7)
            // Example: total 1000 with 15% VAT is 1150; with cashPercent 40, 460 is cash in the
            // installment month, 690 is credit in the accrual month, and 150 VAT is booked in the
            // installment month.
            val invoiceTotal = ins.total * (1 + plan.vatPercent / 100.0)

            cash[payMonth] = (cash[payMonth] ?: 0.0) +
                invoiceTotal * plan.cashPercent / 100.0
            credit[accrualMonth] = (credit[accrualMonth] ?: 0.0) +
                invoiceTotal * (100.0 - plan.cashPercent) / 100.0
            vat[payMonth] = (vat[payMonth] ?: 0.0) + ins.total * plan.vatPercent / 100.0
        }
        // "yyyy-MM" strings sort chronologically, so the result is in month order. Months whose
        // total is 0.004 or less are dropped.
        val months = (cash.keys + credit.keys).toSortedSet()
        return BudgetResult(
            totalQuantity,
            totalValue,
            installments,
            months.map { MonthPayment(
                it,
                cash[it] ?: 0.0,
                credit[it] ?: 0.0,
                vat[it] ?: 0.0,
            ) }.filter { it.total > 0.004 },
        )
    }

    /** تكلفة الوحدة لبند بعد إضافة الرسوم. */
    fun landedUnitCost(plan: BudgetPlan, line: BudgetLine): Double {
        // Percent duties apply to the converted price, while freight and inland are added per unit
        // unconverted. Example: price 10, rate 2, duties 15% gives 23, plus freight 1 and inland
        // 0.5 gives 24.5.
        val duties = plan.customsPercent + plan.otherPercent
        return line.price * plan.rate * (1 + duties / 100.0) +
            plan.freightPerUnit + plan.inlandPerUnit
    }

    /** إجمالي الموازنة بعد تغيير مبيعات كل بند بنسبة مئوية. */
    fun scenarioTotal(plan: BudgetPlan, percent: Double): Double {
        // Scales each line's sales by (1 + percent/100), e.g. 10 becomes 11 at +10%, and reruns
        // compute on a copied plan, so the caller's plan is unchanged.
        val lines = plan.lines.map { it.copy(sales = it.sales * (1 + percent / 100.0)) }
        return compute(plan.copy(lines = lines)).total
    }

    /**
     * كمية الطلب الاقتصادية لبند وعدد دفعاتها:
     *   الطلب السنوي = الكمية × 365 / أيام الفترة
     *   eoq          = √(2 × الطلب السنوي × تكلفة الطلب / تكلفة الاحتفاظ)
     *   الدفعات      = الكمية / eoq (لا تقل عن 1)
     *   التكلفة      = (الطلب السنوي / eoq) × تكلفة الطلب + (eoq / 2) × تكلفة الاحتفاظ
     * يعيد null إذا لم يكن الطلب أو تكلفة الطلب أو تكلفة الاحتفاظ موجبة.
     */
    fun economicOrder(plan: BudgetPlan, line: BudgetLine): EconomicOrder? {
        // Example: 500 units over a 91-day period annualise to about 2005.5.
        val annualQty = line.quantity * 365.0 / plan.periodDays
        val unitCost = landedUnitCost(plan, line)
        val holdingCost = unitCost * plan.holdingPercent / 100.0
        if (annualQty <= 0.0 || plan.orderCost <= 0.0 || holdingCost <= 0.0) return null
        // Example: annual 2000, order cost 50 and holding cost 2 give √100000 ≈ 316.2, reported as
        // 317.
        val eoq = sqrt(2.0 * annualQty * plan.orderCost / holdingCost)
        // Batches stay at least 1, so the days between orders never exceed periodDays. The cost
        // formula uses the unrounded eoq.
        val batches = (line.quantity / eoq).coerceAtLeast(1.0)
        return EconomicOrder(
            ceil(eoq),
            ceil(batches).toInt(),
            (plan.periodDays / batches).toInt(),
            (annualQty / eoq) * plan.orderCost + (eoq / 2.0) * holdingCost,
        )
    }

    /**
     * دفعات موسمية: نسبة كل شهر في الفترة من توزّع مبيعات الأصناف في الشهر
     * المقابل من العام الماضي.
     */
    fun seasonal(
        sales: List<SalesInvoice>,
        plan: BudgetPlan,
    ): List<BudgetInstallment> {
        // Either unparsable bound yields no installments.
        val from = runCatching { LocalDate.parse(plan.from) }.getOrNull() ?: return emptyList()
        val to = runCatching { LocalDate.parse(plan.to) }.getOrNull() ?: return emptyList()
        val codes = plan.lines.map { it.code }.toSet()
        // Covers every calendar month from the first of from's month up to and including to's
        // month.
        val months = generateSequence(from.withDayOfMonth(1)) { it.plusMonths(1) }
            .takeWhile { !it.isAfter(to) }.toList()
        val weights = months.map { month ->
            val lastYear = month.minusYears(1)
            // Counts the same month one year earlier, by prefix match on the invoice date, and
            // skips invoices whose status contains the same text that soldBetween excludes. An
            // empty plan means all product lines count.
            sales.filter {
                it.invoiceDate.startsWith(lastYear.toString().take(7)) &&
                    !it.status.contains("ملغ")
            }.sumOf { inv ->
                inv.lines.filter { codes.isEmpty() || it.productCode in codes }.sumOf { it.quantity }
            }
        }
        val sum = weights.sum()
        if (sum <= 0.0) return emptyList()
        // Rounds each share to two decimals, and the last month absorbs the rounding. Example:
        // weights 1,1,1 give 33.33, 33.33 and 33.34.
        val percents = weights.map { (it / sum * 10000).roundToLong() / 100.0 }
        // تصحيح التقريب في آخر دفعة ليقفل المجموع 100%.
        val fixed = percents.toMutableList()
        fixed[fixed.lastIndex] = ((100.0 - percents.dropLast(1).sum()) * 100).roundToLong() / 100.0
        // Zero-share months are dropped. The first month's date is clamped up to from, and later
        // months start on the first day.
        return months.indices.filter { fixed[it] > 0.0 }.map {
            BudgetInstallment(
                maxOf(months[it], from).toString(), fixed[it],
            )
        }
    }

    /** الفعلي من فواتير شراء الفترة، مُجمَّعاً بكود الصنف: (كمية، متوسط تكلفة). */
    fun actualByItem(
        invoices: List<PurchaseInvoice>,
        from: String,
        to: String,
    ): Map<String, Pair<Double, Double>> {
        // The average is quantity-weighted. Example: 10 at 5 and 30 at 7 give quantity 40 and
        // average 260/40 = 6.5. Both bounds are inclusive, and take(10) lets timestamped invoice
        // dates parse.
        val start = runCatching { LocalDate.parse(from) }.getOrNull() ?: return emptyMap()
        val end = runCatching { LocalDate.parse(to) }.getOrNull() ?: return emptyMap()
        val qty = linkedMapOf<String, Double>()
        val value = linkedMapOf<String, Double>()
        for (invoice in invoices) {
            val date = runCatching {
                LocalDate.parse(invoice.invoiceDate.take(10))
            }.getOrNull() ?: continue
            if (date.isBefore(start) || date.isAfter(end)) continue
            for (line in invoice.lines) {
                qty[line.productCode] = (qty[line.productCode] ?: 0.0) + line.quantity
                value[line.productCode] = (value[line.productCode] ?: 0.0) +
                    line.quantity * line.unitCost
            }
        }
        // A total quantity of zero or less reports an average cost of 0 instead of dividing.
        return qty.mapValues { (code, q) -> q to (if (q > 0.0) (value[code] ?: 0.0) / q else 0.0) }
    }

    /**
     * فروق الموازنة لكل بند مقابل فواتير الشراء الفعلية في فترة الخطة:
     * فرق الكمية يُقوَّم بالسعر المخطط، وفرق السعر يُقوَّم على الكمية الفعلية.
     */
    fun variances(
        plan: BudgetPlan,
        invoices: List<PurchaseInvoice>,
    ): List<BudgetVariance> {
        // Example: planned 100 at 4 against actual 120 at 4.5 gives a quantity variance of 20×4 =
        // 80 and a price variance of 0.5×120 = 60. Items with no purchases show −planned value and
        // no price variance.
        val actual = actualByItem(invoices, plan.from, plan.to)
        return plan.lines.map { line ->
            val (actualQty, actualPrice) = actual[line.code] ?: (0.0 to 0.0)
            val plannedUnit = line.price * plan.rate // السعر المخطط × معامل التحويل
            BudgetVariance(
                line.name,
                line.quantity,
                actualQty,
                plannedUnit,
                actualPrice,
                (actualQty - line.quantity) * plannedUnit,
                if (actualQty > 0.0) (actualPrice - plannedUnit) * actualQty
                    else 0.0,
            )
        }
    }

    /** مبيعات الأصناف في نفس الفترة قبل سنة. */
    fun salesLastYear(
        sales: List<SalesInvoice>,
        from: String,
        to: String,
    ): Map<String, Double> {
        // The same window moved back one year, with both ends inclusive.
        val start = runCatching { LocalDate.parse(from).minusYears(1) }.getOrNull() ?: return emptyMap()
        val end = runCatching { LocalDate.parse(to).minusYears(1) }.getOrNull() ?: return emptyMap()
        return soldBetween(sales, start, end)
    }

    /** مبيعات آخر 90 يوماً حتى اليوم، مُقاسة × (عدد أيام الفترة / 90) لتناسب طول الفترة. */
    fun salesRecentScaled(
        sales: List<SalesInvoice>,
        from: String,
        to: String,
    ): Map<String, Double> {
        // Period length counts both ends, so equal from and to give 1 day.
        val days = runCatching {
            LocalDate.parse(from).until(LocalDate.parse(to), ChronoUnit.DAYS) + 1
        }.getOrNull() ?: return emptyMap()
        val end = LocalDate.now()
        // The 90-day window includes today. Example: 180 sold with a 30-day period scales to 60.
        val start = end.minusDays(89)
        val recent = soldBetween(sales, start, end)
        return recent.mapValues { (_, qty) -> qty * days / 90.0 }
    }

    /**
     * Shared by both sales baselines: it sums line quantities per product code for invoices dated
     * within the inclusive range, skipping unparsable dates, statuses containing the filtered
     * text, and blank codes.
     */
    private fun soldBetween(
        sales: List<SalesInvoice>,
        start: LocalDate,
        end: LocalDate,
    ): Map<String, Double> {
        val out = linkedMapOf<String, Double>()
        for (invoice in sales) {
            val date = runCatching {
                LocalDate.parse(invoice.invoiceDate.take(10))
            }.getOrNull() ?: continue
            if (date.isBefore(start) || date.isAfter(end)) continue
            if (invoice.status.contains("ملغ")) continue
            for (line in invoice.lines) {
                if (line.productCode.isNotBlank()) {
                    out[line.productCode] = (out[line.productCode] ?: 0.0) + line.quantity
                }
            }
        }
        return out
    }

    /** مجموع فواتير الشراء داخل الفترة. */
    fun actual(
        invoices: List<PurchaseInvoice>,
        from: String,
        to: String,
    ): Double {
        // Sums whole invoice totals with inclusive bounds, and returns 0 if either bound fails to
        // parse.
        val start = runCatching { LocalDate.parse(from) }.getOrNull() ?: return 0.0
        val end = runCatching { LocalDate.parse(to) }.getOrNull() ?: return 0.0
        return invoices.filter {
            val d = runCatching { LocalDate.parse(it.invoiceDate.take(10)) }.getOrNull()
            d != null && !d.isBefore(start) && !d.isAfter(end)
        }.sumOf { it.total }
    }

    /** آخر سعر شراء فعلي للصنف من الفواتير، أو تكلفة الصنف إن لم يوجد. */
    fun lastPrice(
        invoices: List<PurchaseInvoice>,
        product: Product,
    ): Double {
        // Descending string order is newest first for ISO dates. The newest invoice with a
        // positive unit cost for the product wins; otherwise the product's cost is used, floored
        // at 0.
        val sorted = invoices.sortedByDescending { it.invoiceDate }
        for (inv in sorted) {
            inv.lines.firstOrNull { it.productCode == product.code && it.unitCost > 0 }
                ?.let { return it.unitCost }
        }
        return product.cost.coerceAtLeast(0.0)
    }

    /**
     * أنماط دفعات جاهزة: quarters (أربع دفعات متساوية)، even (دفعات شهرية
     * متساوية حتى 12 شهراً)، three (50/30/20)، وغير ذلك دفعة واحدة.
     */
    fun preset(kind: String, from: String, to: String): List<BudgetInstallment> {
        // Defaults are today for the start and three months after the start for the end.
        val start = runCatching { LocalDate.parse(from) }.getOrNull() ?: LocalDate.now()
        val end = runCatching { LocalDate.parse(to) }.getOrNull() ?: start.plusMonths(3)
        // عدد الأشهر التقويمية في الفترة شاملاً الطرفين (لا يقل عن 1).
        val months = (ChronoUnit.MONTHS.between(start.withDayOfMonth(1), end.withDayOfMonth(1)) + 1)
            .toInt().coerceAtLeast(1)
        // Offsets truncate toward zero. Example: with 6 months, quarters fall at month offsets 0,
        // 1, 3 and 4.
        fun at(fraction: Double): String =
            start.plusMonths((months * fraction).toLong()).toString()
        return when (kind) {
            "quarters" -> (0 until 4).map { BudgetInstallment(at(it / 4.0), 25.0) }
            "even" -> {
                // Only the first 12 months get installments. Example: n=3 gives shares of 33.33,
                // and the last takes 100 − 66.66 = 33.34.
                val n = months.coerceIn(1, 12)
                val share = (10000.0 / n).roundToLong() / 100.0
                (0 until n).map {
                    val d = start.plusMonths(it.toLong()).toString()
                    BudgetInstallment(d, if (it == n - 1) 100.0 - (n - 1) * share else share)
                }
            }
            "three" -> listOf(
                BudgetInstallment(start.toString(), 50.0),
                BudgetInstallment(at(1.0 / 3.0), 30.0),
                BudgetInstallment(at(2.0 / 3.0), 20.0),
            )
            else -> listOf(BudgetInstallment(start.toString(), 100.0))
        }
    }
}
