/*
 * Turns a NativeErpSnapshot into three Arabic text reports, each returned as an
 * PelbevexAnalysisReport with fixed source tags and follow-up questions: month-to-date plan versus
 * actual, a rolling reforecast and a ranked alert list. Each report filters sales and purchase
 * invoices by inclusive date windows counted back from LocalDate.now(), sums their totals or paid
 * amounts, and passes the sums through shared helpers that return null for near-zero bases and
 * format numbers in the US locale. Budget variance and reforecast both rest on weightedSalesDaily,
 * and all three read cash, payables and receivables from FinancialManagementProjection.dashboard.
 * No state is kept between calls, so results depend only on the snapshot and the current date.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.FinancialManagementProjection
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.model.SalesInvoice
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs

/**
 * Deterministic planning-control reports built from the local ERP cache.
 *
 * Budget variance uses an operational-run-rate baseline, not a formal approved budget; the
 * answer states that limitation.
 */
object PelbevexPlanningControlEngine {
    /**
     * Window lengths, in days, for the short and long run rates. Each query window covers today
     * plus 6 or 29 earlier days, which matches these counts.
     */
    private const val RECENT_DAYS = 7
    private const val HISTORY_DAYS = 30

    /**
     * Compares month-to-date sales and purchases with the elapsed share of a run-rate month, then
     * grades them together with cash reserve and stock signals into one of three status labels.
     */
    fun budgetVariance(snapshot: NativeErpSnapshot): PelbevexAnalysisReport {
        val today = LocalDate.now()
        val monthStart = today.withDayOfMonth(1)
        // Elapsed days include today, so on the 10th of a 30-day month elapsedDays is 10.
        // coerceAtLeast keeps both divisors positive.
        val elapsedDays = today.dayOfMonth.coerceAtLeast(1)
        val monthDays = today.lengthOfMonth().coerceAtLeast(elapsedDays)
        // Covers invoices dated from the 1st through today inclusive. Rows with unparseable dates
        // are dropped inside salesBetween.
        val salesMtd = salesBetween(snapshot, monthStart, today).sumOf { it.total }
        val purchasesMtd = purchasesBetween(snapshot, monthStart, today).sumOf { it.total }
        val paidSalesMtd = salesBetween(snapshot, monthStart, today).sumOf { it.paidAmount }
        val paidPurchasesMtd = purchasesBetween(snapshot, monthStart, today).sumOf { it.paidAmount }
        // The sales baseline is the weighted 7/30-day rate, while purchases use a plain 30-day
        // average over today and the 29 days before it.
        val salesDailyBaseline = weightedSalesDaily(snapshot)
        val purchasesDailyBaseline = purchasesBetween(snapshot, today.minusDays(29), today)
            .sumOf { it.total } / 30.0
        val salesBaselineMonth = salesDailyBaseline * monthDays
        val purchasesBaselineMonth = purchasesDailyBaseline * monthDays
        // The month total is the daily rate times monthDays, so scaling by elapsedDays/monthDays
        // reduces to rate times elapsedDays: a 1,000 daily baseline on day 10 expects 10,000
        // whatever the month length.
        val salesExpectedToDate = salesBaselineMonth * elapsedDays / monthDays
        val purchasesExpectedToDate = purchasesBaselineMonth * elapsedDays / monthDays
        val salesVariance = salesMtd - salesExpectedToDate
        val purchasesVariance = purchasesMtd - purchasesExpectedToDate
        // A percentage is null when its expected amount is about zero, which leaves it out of both
        // the status rules and the text.
        val salesVariancePct = pct(salesVariance, salesExpectedToDate)
        val purchasesVariancePct = pct(purchasesVariance, purchasesExpectedToDate)
        // Ratios are clamped to 0..1 and are null when nothing was invoiced; rate() then prints
        // the not-available text.
        val collectionRatio = ratio(paidSalesMtd, salesMtd)
        val paymentRatio = ratio(paidPurchasesMtd, purchasesMtd)

        val finance = FinancialManagementProjection.dashboard(snapshot)
        // Monthly payroll is the sum of non-negative basic salaries of employees that pass the
        // active-status filter.
        val monthlyPayroll = activeEmployees(snapshot).sumOf { it.basicSalary.coerceAtLeast(0.0) }
        // The reserve target is the larger of half a month's payroll and 10% of payables. With
        // payroll 40,000 and payables 300,000 it is max(20,000, 30,000) = 30,000, and cash of
        // 25,000 then gives a 5,000 shortfall.
        val cashReserveTarget = listOf(0.50 * monthlyPayroll, finance.payables.coerceAtLeast(0.0) * 0.10).max()
        val cashShortfall = (cashReserveTarget - finance.cashAndBank).coerceAtLeast(0.0)
        // Only inventory-tracked products count. A product at zero is a stock-out and, if its
        // reorder level is positive, also a reorder item.
        val stockOut = snapshot.products.count { it.trackInventory && it.quantity <= 0.0 }
        val reorder = snapshot.products.count {
            it.trackInventory && it.reorderLevel > 0.0 && it.quantity <= it.reorderLevel
        }

        // Rules are checked from most to least severe and the first match wins. Any cash gap above
        // half a cent, sales 15% or more under expectation, or any stock-out gives the
        // intervention label. Sales 7.5% under, purchases 15% over, collection below 65% or any
        // reorder item gives the watch label. Anything else gives the in-range label.
        val planningStatus = when {
            cashShortfall > 0.005 || (salesVariancePct != null && salesVariancePct <= -15.0) || stockOut > 0 -> "يحتاج تدخل"
            (salesVariancePct != null && salesVariancePct <= -7.5) ||
                (purchasesVariancePct != null && purchasesVariancePct >= 15.0) ||
                (collectionRatio != null && collectionRatio < 0.65) ||
                reorder > 0 -> "تحت المراقبة"
            else -> "ضمن النطاق التشغيلي"
        }

        // A bullet's percentage is appended only when it is non-null, through let and orEmpty.
        val response = buildString {
            append("مراقبة الخطة مقابل التنفيذ الفعلي — الشهر الحالي (")
            append("$elapsedDays/$monthDays يومًا):\n")
            append("• الحالة: $planningStatus.\n")
            append(
                "• المبيعات الفعلية ${money(salesMtd)} ر.س مقابل مستهدف تشغيلي حتى اليوم " +
                    "${money(salesExpectedToDate)} ر.س؛ الانحراف ${signedMoney(salesVariance)} ر.س" +
                    salesVariancePct?.let { " (${signedPct(it)})" }.orEmpty() + ".\n",
            )
            append(
                "• المشتريات الفعلية ${money(purchasesMtd)} ر.س مقابل مسار تشغيلي حتى اليوم " +
                    "${money(purchasesExpectedToDate)} ر.س؛ الانحراف ${signedMoney(purchasesVariance)} ر.س" +
                    purchasesVariancePct?.let { " (${signedPct(it)})" }.orEmpty() + ".\n",
            )
            append(
                "• معدل التحصيل للشهر ${rate(collectionRatio)}، ومعدل سداد المشتريات ${rate(paymentRatio)}.\n",
            )
            // The gap phrase uses the same 0.005 cutoff as the status rule, so the text and the
            // label agree.
            append(
                "• النقدية والبنوك ${money(finance.cashAndBank)} ر.س مقابل احتياطي رقابي ${money(cashReserveTarget)} ر.س" +
                    (if (cashShortfall > 0.005) "؛ فجوة ${money(cashShortfall)} ر.س" else "؛ لا توجد فجوة احتياطي حالية") + ".\n",
            )
            append("• المخزون: نافد $stockOut، وعند/دون إعادة الطلب $reorder.\n")
            append(
                "المقارنة تستخدم خطة تشغيلية متحركة مشتقة من بيانات 7/30 يومًا " +
                    "وليست موازنة رسمية معتمدة. لا يتم تنفيذ أي تعديل تلقائي.",
            )
        }.trim()

        // The source tags and suggested questions are fixed strings and do not depend on the
        // figures.
        return PelbevexAnalysisReport(
            message = response,
            tools = listOf(
                "erp-local-cache",
                "planning-control-stage912",
                "budget-variance-monitor",
                "cash-reserve-guard",
            ),
            suggestions = listOf(
                "حدّث التوقع لباقي الشهر",
                "اعرض تنبيهات الخطة",
                "اعرض الخطة المالية والتشغيلية",
            ),
        )
    }

    /**
     * Projects sales, purchases, collections, supplier payments and payroll over a horizon clamped
     * to 7..180 days. It starts from current cash and ends with a scenario closing balance.
     */
    fun rollingReforecast(snapshot: NativeErpSnapshot, requestedHorizonDays: Int): PelbevexAnalysisReport {
        val horizon = requestedHorizonDays.coerceIn(7, 180)
        val today = LocalDate.now()
        val recentDays = 7L
        // The current week is today and the six days before it. The previous week is 7 to 13 days
        // back, so the two windows never overlap.
        val sales7 = salesBetween(snapshot, today.minusDays(6), today).sumOf { it.total }
        val sales7Previous = salesBetween(snapshot, today.minusDays(13), today.minusDays(7)).sumOf { it.total }
        val sales30 = salesBetween(snapshot, today.minusDays(29), today).sumOf { it.total }
        val purchases30 = purchasesBetween(snapshot, today.minusDays(29), today).sumOf { it.total }
        val paidSales30 = salesBetween(snapshot, today.minusDays(29), today).sumOf { it.paidAmount }
        val paidPurchases30 = purchasesBetween(snapshot, today.minusDays(29), today).sumOf { it.paidAmount }

        val baseDaily = weightedSalesDaily(snapshot)
        val recentDaily = sales7 / recentDays.toDouble()
        val previousDaily = sales7Previous / recentDays.toDouble()
        // Week-over-week change in the daily rate. It becomes 0 when the previous week had no
        // sales, and it is clamped to ±25% before damping.
        val trend = changePct(recentDaily, previousDaily)?.coerceIn(-25.0, 25.0) ?: 0.0
        // Only 35% of the clamped week-over-week trend is applied to the run rate.
        val trendFactor = 1.0 + ((trend / 100.0) * 0.35)
        // With a +20% trend the factor is 1.07, so a 1,000 daily baseline over 30 days forecasts
        // 32,100. The largest possible adjustment is ±8.75%.
        val forecastSales = (baseDaily * horizon * trendFactor).coerceAtLeast(0.0)
        // The comparison baseline is the plain 30-day average with no weighting or trend, so
        // salesDelta shows only the effect of the weighting and the trend factor.
        val baselineSales = ((sales30 / HISTORY_DAYS.toDouble()) * horizon).coerceAtLeast(0.0)
        val salesDelta = forecastSales - baselineSales
        val purchasesForecast = (purchases30 / HISTORY_DAYS.toDouble()) * horizon
        val finance = FinancialManagementProjection.dashboard(snapshot)
        // historyScale converts 30-day rates into horizon terms: 0.5 for 15 days, 3.0 for 90.
        val historyScale = horizon / HISTORY_DAYS.toDouble()
        // A missing rate defaults to 0, so with no recent invoices no collections or supplier
        // payments are projected.
        val collectionRate = ratio(paidSales30, sales30) ?: 0.0
        val paymentRate = ratio(paidPurchases30, purchases30) ?: 0.0
        // Collections are receivables times the 30-day collection rate times historyScale, capped
        // at the receivables balance. Receivables of 100,000 at 80% over 60 days give 160,000,
        // which is capped to 100,000. Supplier payments follow the same rule against payables.
        val collections = (finance.receivables.coerceAtLeast(0.0) * collectionRate * historyScale)
            .coerceAtMost(finance.receivables.coerceAtLeast(0.0))
        val supplierPayments = (finance.payables.coerceAtLeast(0.0) * paymentRate * historyScale)
            .coerceAtMost(finance.payables.coerceAtLeast(0.0))
        // Payroll is prorated from the monthly basic-salary total, treating a month as 30 days.
        val payroll = activeEmployees(snapshot).sumOf { it.basicSalary.coerceAtLeast(0.0) } * historyScale
        // Closing cash subtracts both payments on existing payables and the forecast purchases. It
        // is not clamped, so it can be negative.
        val closingCash = finance.cashAndBank + collections - supplierPayments - payroll - purchasesForecast

        val response = buildString {
            append("إعادة توقع متحركة لمدة $horizon يومًا بناءً على أحدث تنفيذ محلي:\n")
            append("• توقع المبيعات المحدّث ${money(forecastSales)} ر.س مقابل خط أساس 30 يومًا مكافئ ${money(baselineSales)} ر.س؛ التغيير ${signedMoney(salesDelta)} ر.س${pct(salesDelta, baselineSales)?.let { " (${signedPct(it)})" }.orEmpty()}.\n")
            append("• اتجاه آخر 7 أيام مقابل السبعة السابقة ${signedPct(trend)}؛ تم تقييد أثر الاتجاه حتى ±25% لتقليل المبالغة.\n")
            append("• معدل مشتريات مكافئ للفترة ${money(purchasesForecast)} ر.س.\n")
            append("• تحصيل متوقع من الذمم ${money(collections)} ر.س، وسداد موردين ${money(supplierPayments)} ر.س، ورواتب أساسية سيناريوية ${money(payroll)} ر.س.\n")
            append("• الإقفال النقدي السيناريوي بعد هذه البنود ${money(closingCash)} ر.س.\n")
            append("هذا Rolling Reforecast تشغيلي يتحدث مع البيانات الحالية، وليس Forecast محاسبيًا معتمدًا ولا ينفذ قرارات تلقائيًا.")
        }.trim()

        return PelbevexAnalysisReport(
            message = response,
            tools = listOf(
                "erp-local-cache",
                "rolling-reforecast-stage912",
                "weighted-7d-30d-run-rate",
            ),
            suggestions = listOf(
                "قارن الأداء بالخطة",
                "اعرض تنبيهات الخطة",
                "كم أحتاج سيولة؟",
            ),
        )
    }

    /**
     * Checks fixed thresholds and records each triggered alert with a priority score. Alerts are
     * listed highest first, at most eight of them.
     */
    fun planningAlerts(snapshot: NativeErpSnapshot): PelbevexAnalysisReport {
        val today = LocalDate.now()
        val sales7 = salesBetween(snapshot, today.minusDays(6), today).sumOf { it.total }
        val sales7Previous = salesBetween(snapshot, today.minusDays(13), today.minusDays(7)).sumOf { it.total }
        val salesRows30 = salesBetween(snapshot, today.minusDays(29), today)
        val collection30 = ratio(
            salesRows30.sumOf { it.paidAmount },
            salesRows30.sumOf { it.total },
        )
        val finance = FinancialManagementProjection.dashboard(snapshot)
        val monthlyPayroll = activeEmployees(snapshot).sumOf { it.basicSalary.coerceAtLeast(0.0) }
        val cashReserveTarget = listOf(0.50 * monthlyPayroll, finance.payables.coerceAtLeast(0.0) * 0.10).max()
        val stockOut = snapshot.products.count { it.trackInventory && it.quantity <= 0.0 }
        val reorder = snapshot.products.count {
            it.trackInventory && it.reorderLevel > 0.0 && it.quantity <= it.reorderLevel
        }
        // isBalanced belongs to the journal entry type, and each entry it rejects counts once.
        val unbalancedEntries = snapshot.journalEntries.count { !it.isBalanced() }
        // This is null when the previous week had no sales, which suppresses the demand alert.
        val demandChange = changePct(sales7 / 7.0, sales7Previous / 7.0)

        // Priorities run from 100 for unbalanced entries down to 60 for reorder items. The score
        // is used only for ordering and is never shown.
        val alerts = mutableListOf<Pair<Int, String>>()
        if (unbalancedEntries > 0) {
            alerts += 100 to "[عاجل] يوجد $unbalancedEntries قيد غير متزن محاسبيًا؛ راجعه قبل الاعتماد على قرارات مالية."
        }
        // Uses the same reserve target as budgetVariance. The 0.005 margin means cash must fall
        // more than half a cent short before the alert fires.
        if (finance.cashAndBank + 0.005 < cashReserveTarget) {
            alerts += 95 to "[عاجل] النقدية ${money(finance.cashAndBank)} ر.س أقل من الاحتياطي الرقابي ${money(cashReserveTarget)} ر.س."
        }
        if (stockOut > 0) {
            alerts += 90 to "[عاجل] يوجد $stockOut صنف نافد؛ راجع أولويات إعادة الطلب."
        }
        if (demandChange != null && demandChange <= -10.0) {
            alerts += 80 to "[تنبيه] وتيرة المبيعات لآخر 7 أيام انخفضت ${one(abs(demandChange))}% مقابل السبعة السابقة."
        }
        if (collection30 != null && collection30 < 0.65) {
            alerts += 75 to "[تنبيه] معدل التحصيل لآخر 30 يومًا ${one(collection30 * 100.0)}% فقط."
        }
        val currentRatio = finance.currentRatio
        if (currentRatio != null && currentRatio < 1.0) {
            alerts += 70 to "[تنبيه] نسبة التداول ${one(currentRatio)} أقل من 1."
        }
        // Fires when payables exceed cash plus half of receivables. Cash of 50,000 and receivables
        // of 80,000 give a 95,000 limit, so payables of 96,000 trigger it.
        if (finance.payables > finance.cashAndBank + finance.receivables * 0.5 && finance.payables > 0.0) {
            alerts += 65 to "[تنبيه] الذمم الدائنة ${money(finance.payables)} ر.س مرتفعة قياسًا بالنقدية والتحصيل القريب."
        }
        if (reorder > 0) {
            alerts += 60 to "[مراقبة] $reorder صنف عند أو دون حد إعادة الطلب."
        }

        // The priorities are distinct, so the order is fully fixed. There are eight checks, so
        // take(8) never drops an alert as written.
        val visible = alerts.sortedByDescending { it.first }
        val response = buildString {
            append("تنبيهات رقابة الخطة الحالية:\n")
            if (visible.isEmpty()) {
                append("• لا تظهر حاليًا إشارة حرجة وفق حدود Stage912 الرقابية.\n")
            } else {
                visible.take(8).forEach { append("• ").append(it.second).append('\n') }
            }
            append("التنبيهات حتمية ومبنية على ERP المحلي. هي إشارات للمراجعة وليست تنفيذًا تلقائيًا أو بديلًا عن اعتماد الإدارة المالية.")
        }.trim()

        return PelbevexAnalysisReport(
            message = response,
            tools = listOf("erp-local-cache", "planning-alerts-stage912", "deterministic-threshold-monitor"),
            suggestions = listOf("قارن الأداء بالخطة", "حدّث التوقع لباقي الشهر", "حلّل السيولة"),
        )
    }

    /**
     * Blends the 7-day and 30-day daily sales averages 65/35, falling back to whichever window has
     * sales. For example, 14,000 over 7 days and 45,000 over 30 give 0.65*2,000 + 0.35*1,500 =
     * 1,825.
     */
    private fun weightedSalesDaily(snapshot: NativeErpSnapshot): Double {
        val today = LocalDate.now()
        val sales7 = salesBetween(snapshot, today.minusDays(6), today).sumOf { it.total }
        val sales30 = salesBetween(snapshot, today.minusDays(29), today).sumOf { it.total }
        val daily7 = sales7 / RECENT_DAYS.toDouble()
        val daily30 = sales30 / HISTORY_DAYS.toDouble()
        return when {
            sales7 <= 0.0 && sales30 <= 0.0 -> 0.0
            sales30 <= 0.0 -> daily7
            sales7 <= 0.0 -> daily30
            else -> (0.65 * daily7) + (0.35 * daily30)
        }
    }

    /**
     * Both bounds are inclusive. A row whose date fails to parse yields null and is excluded by
     * the == true test.
     */
    private fun salesBetween(snapshot: NativeErpSnapshot, from: LocalDate, to: LocalDate): List<SalesInvoice> =
        snapshot.salesInvoices.filter { row -> dateOf(row.invoiceDate)?.let { !it.isBefore(from) && !it.isAfter(to) } == true }

    private fun purchasesBetween(snapshot: NativeErpSnapshot, from: LocalDate, to: LocalDate): List<PurchaseInvoice> =
        snapshot.purchaseInvoices.filter { row -> dateOf(row.invoiceDate)?.let { !it.isBefore(from) && !it.isAfter(to) } == true }

    /**
     * An employee counts as active when the status is blank, contains the given Arabic word
     * without the Arabic negation word, or equals "active" ignoring case.
     */
    private fun activeEmployees(snapshot: NativeErpSnapshot): List<HrEmployee> =
        snapshot.employees.filter { it.status.isBlank() || (it.status.contains("نشط", ignoreCase = true) && !it.status.contains("غير")) || it.status.equals("active", true) }

    /**
     * Keeps the first ten characters after trimming, so an ISO date with a time suffix still
     * parses as its date part. Anything else becomes null instead of throwing.
     */
    private fun dateOf(raw: String): LocalDate? = runCatching { LocalDate.parse(raw.trim().take(10)) }.getOrNull()

    /**
     * A denominator at or below 0.0001 gives null. The result is clamped, so an overpayment reads
     * as 100%.
     */
    private fun ratio(numerator: Double, denominator: Double): Double? =
        if (denominator <= 0.0001) null else (numerator / denominator).coerceIn(0.0, 1.0)

    /**
     * Divides by the absolute base, so the sign of the result always follows delta.
     */
    private fun pct(delta: Double, base: Double): Double? =
        if (abs(base) <= 0.0001) null else (delta / abs(base)) * 100.0

    /**
     * Relative change from previous to current, in percent: a current 1,500 against a previous
     * 2,000 gives -25.0.
     */
    private fun changePct(current: Double, previous: Double): Double? =
        if (abs(previous) <= 0.0001) null else ((current - previous) / abs(previous)) * 100.0

    /**
     * Locale.US fixes comma grouping and a dot decimal whatever the device locale, so 1234.5
     * becomes 1,234.50.
     */
    private fun money(value: Double): String = java.lang.String.format(Locale.US, "%,.2f", value)

    /**
     * Zero is shown with a plus sign, and the magnitude goes through money.
     */
    private fun signedMoney(value: Double): String = (if (value >= 0.0) "+" else "-") + money(abs(value))

    private fun signedPct(value: Double): String = (if (value >= 0.0) "+" else "-") + one(abs(value)) + "%"

    private fun rate(value: Double?): String = value?.let { "${one(it * 100.0)}%" } ?: "غير متاح"

    /**
     * One decimal place in the US locale, used for percentages and the current ratio.
     */
    private fun one(value: Double): String = java.lang.String.format(Locale.US, "%.1f", value)
}
