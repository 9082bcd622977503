/*
 * Builds read-only cash-maturity reports from an ERP snapshot. Open sales and purchase invoices
 * become dated maturities, and a day-by-day cash balance is simulated over a bounded horizon.
 * Every public report method first calls plan. It filters invoices into the window, derives a
 * collection factor from recent payments and a reserve target from payroll and payables, and rolls
 * a closing balance forward per day. The report methods then only sort, filter and format that
 * CalendarPlan into Arabic text with method tags and follow-up suggestions. No state is kept
 * between calls, and each report recomputes the plan against the current date.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.FinancialManagementProjection
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale
import kotlin.math.max

object PelbevexCashMaturityPlanningEngine {

    /**
     * Days added to an invoice date when no explicit due date parses. The notice text in
     * cashMaturityPlan states the same term as a literal, so the two must change together.
     */
    private const val DEFAULT_TERM_DAYS = 30L

    /**
     * One open invoice balance. due is the parsed or estimated date and is never moved. overdue is
     * fixed at plan time as due before today, and effectiveDue later maps overdue items onto
     * today.
     */
    internal data class MaturityItem(
        val due: LocalDate,
        val amount: Double,
        val party: String,
        val invoiceNo: String,
        val estimatedDate: Boolean,
        val overdue: Boolean,
    )

    /**
     * One simulated day. closingCash is cumulative from the opening balance, not a single day's
     * net. capacityAboveReserve is closingCash minus the reserve target, floored at zero.
     */
    internal data class DayFlow(
        val date: LocalDate,
        val collectionsGross: Double,
        val collectionsExpected: Double,
        val supplierPayments: Double,
        val payroll: Double,
        val closingCash: Double,
        val capacityAboveReserve: Double,
    )

    /**
     * Result of plan shared by all reports. days holds exactly horizonDays entries starting today.
     * The explicit counts let callers derive how many items used an estimated date.
     */
    private data class CalendarPlan(
        val horizonDays: Int,
        val openingCash: Double,
        val reserveTarget: Double,
        val collectionFactor: Double,
        val collectionFactorObserved: Boolean,
        val receivables: List<MaturityItem>,
        val payables: List<MaturityItem>,
        val days: List<DayFlow>,
        val monthlyPayroll: Double,
        val explicitReceivableDates: Int,
        val explicitPayableDates: Int,
    )

    /**
     * Summarises the whole plan. Totals use every receivable and payable in the window, including
     * overdue ones. Expected inflow is gross times the collection factor, for example 5,000 × 0.6
     * = 3,000.
     */
    fun cashMaturityPlan(snapshot: NativeErpSnapshot, requestedHorizonDays: Int): PelbevexAnalysisReport {
        val plan = plan(snapshot, requestedHorizonDays)
        val grossIn = plan.receivables.sumOf { it.amount }
        val expectedIn = grossIn * plan.collectionFactor
        val grossOut = plan.payables.sumOf { it.amount }
        val totalPayroll = plan.days.sumOf { it.payroll }
        val lowest = plan.days.minByOrNull { it.closingCash }
        /**
         * The 0.005 margins act as a half-cent tolerance, so rounding noise on a zero balance is
         * not reported as a deficit.
         */
        val firstDeficit = plan.days.firstOrNull { it.closingCash < -0.005 }
        /**
         * The reserve target is the max of two non-negative values, so any deficit day is also a
         * reserve breach. This is why the when below checks the deficit first.
         */
        val firstReserveBreach = plan.days.firstOrNull { it.closingCash + 0.005 < plan.reserveTarget }
        /**
         * Items without an explicit date are exactly those whose due date was estimated from the
         * invoice date.
         */
        val estimatedReceivableDates = plan.receivables.size - plan.explicitReceivableDates
        val estimatedPayableDates = plan.payables.size - plan.explicitPayableDates

        val body = buildString {
            appendLine("خطة التدفق النقدي حسب الاستحقاقات لمدة ${plan.horizonDays} يومًا:")
            appendLine("• النقدية والبنوك الافتتاحية ${money(plan.openingCash)} ر.س، والاحتياطي الرقابي ${money(plan.reserveTarget)} ر.س.")
            appendLine("• تحصيلات مستحقة إجماليًا ${money(grossIn)} ر.س؛ المتوقع تشغيليًا ${money(expectedIn)} ر.س وفق ${if (plan.collectionFactorObserved) "معدل التحصيل المشاهد ${one(plan.collectionFactor * 100.0)}%" else "افتراض السداد عند الاستحقاق لعدم وجود تاريخ كافٍ"}.")
            appendLine("• مدفوعات موردين مستحقة ${money(grossOut)} ر.س، ورواتب أساسية مجدولة افتراضيًا بنهاية الشهر ${money(totalPayroll)} ر.س.")
            lowest?.let { appendLine("• أدنى رصيد نقدي سيناريوي ${money(it.closingCash)} ر.س بتاريخ ${it.date}.") }
            when {
                firstDeficit != null -> appendLine("• [عاجل] أول عجز نقدي متوقع بتاريخ ${firstDeficit.date}: ${money(-firstDeficit.closingCash)} ر.س.")
                firstReserveBreach != null -> appendLine("• [تنبيه] الرصيد يهبط دون الاحتياطي المستهدف أول مرة بتاريخ ${firstReserveBreach.date}.")
                else -> appendLine("• لا يظهر عجز أو كسر للاحتياطي ضمن الاستحقاقات المتاحة في هذه النافذة.")
            }
            appendLine("• تواريخ فعلية محفوظة: تحصيل ${plan.explicitReceivableDates}/${plan.receivables.size}، موردون ${plan.explicitPayableDates}/${plan.payables.size}.")
            if (estimatedReceivableDates + estimatedPayableDates > 0) {
                appendLine("• ${estimatedReceivableDates + estimatedPayableDates} استحقاقًا بلا تاريخ صريح استُخدم له افتراض 30 يومًا من تاريخ الفاتورة، وموسوم داخليًا كتاريخ تقديري لا تعاقدي.")
            }
            append("الخطة قراءة فقط. لا تُحصّل ولا تسدد ولا تنشئ شراءً أو قيدًا تلقائيًا.")
        }.trim()

        return PelbevexAnalysisReport(
            message = body,
            tools = listOf("erp-local-cache", "cash-maturity-calendar-stage913", "invoice-due-date-grounding", "cash-reserve-guard"),
            suggestions = listOf(
                "ما التحصيلات المستحقة خلال 7 أيام؟",
                "ما المدفوعات المستحقة خلال 7 أيام؟",
                "هل سأواجه عجزًا نقديًا خلال 30 يومًا؟",
            ),
        )
    }

    /**
     * Lists receivables in the window, earliest effective due first and larger amounts first on
     * the same day. Overdue items sort as due today, so they lead the list.
     */
    fun dueCollections(snapshot: NativeErpSnapshot, requestedHorizonDays: Int): PelbevexAnalysisReport {
        val plan = plan(snapshot, requestedHorizonDays)
        val items = plan.receivables
            .sortedWith(compareBy<MaturityItem> { effectiveDue(it) }.thenByDescending { it.amount })
        val body = buildString {
            appendLine("التحصيلات المستحقة خلال ${plan.horizonDays} يومًا:")
            if (items.isEmpty()) appendLine("• لا توجد فواتير مبيعات برصيد مستحق ضمن البيانات المحلية المتاحة.")
            // Only the first ten rows are printed, but the total below sums every item, so it can
            // exceed the listed amounts.
            items.take(10).forEachIndexed { index, item ->
                appendLine("${index + 1}. ${item.party.ifBlank { "عميل غير مسمى" }} — ${money(item.amount)} ر.س — ${dueLabel(item)} — فاتورة ${item.invoiceNo.ifBlank { "—" }}.")
            }
            val gross = items.sumOf { it.amount }
            appendLine("• الإجمالي ${money(gross)} ر.س؛ المتوقع وفق نمط التحصيل الحالي ${money(gross * plan.collectionFactor)} ر.س.")
            append("رتّب التواصل قبل الاستحقاق، ولا يعتبر التاريخ التقديري التزامًا تعاقديًا.")
        }.trim()
        return PelbevexAnalysisReport(
            message = body,
            tools = listOf("receivable-maturity-stage913", "erp-local-cache"),
            suggestions = listOf(
                "رتّب لي متابعة التحصيل هذا الأسبوع",
                "اعرض خطة الاستحقاقات 30 يوم",
                "من العملاء الأعلى أولوية للتحصيل؟",
            ),
        )
    }

    /**
     * Same ordering and ten-row cap as dueCollections, applied to supplier invoices. No collection
     * factor is applied because payments are taken at full value.
     */
    fun duePayments(snapshot: NativeErpSnapshot, requestedHorizonDays: Int): PelbevexAnalysisReport {
        val plan = plan(snapshot, requestedHorizonDays)
        val items = plan.payables
            .sortedWith(compareBy<MaturityItem> { effectiveDue(it) }.thenByDescending { it.amount })
        val body = buildString {
            appendLine("المدفوعات المستحقة للموردين خلال ${plan.horizonDays} يومًا:")
            if (items.isEmpty()) appendLine("• لا توجد فواتير شراء برصيد مستحق ضمن البيانات المحلية المتاحة.")
            items.take(10).forEachIndexed { index, item ->
                appendLine("${index + 1}. ${item.party.ifBlank { "مورد غير مسمى" }} — ${money(item.amount)} ر.س — ${dueLabel(item)} — فاتورة ${item.invoiceNo.ifBlank { "—" }}.")
            }
            appendLine("• إجمالي المستحق ضمن النافذة ${money(items.sumOf { it.amount })} ر.س.")
            append("هذه قائمة تخطيط ولا تسدد أي مبلغ تلقائيًا.")
        }.trim()
        return PelbevexAnalysisReport(
            message = body,
            tools = listOf("payable-maturity-stage913", "erp-local-cache"),
            suggestions = listOf(
                "رتّب الموردين حسب أولوية السداد",
                "هل تكفي السيولة لهذه المدفوعات؟",
                "اعرض خطة الاستحقاقات 30 يوم",
            ),
        )
    }

    /**
     * Lists up to eight days whose closing balance sits below the reserve, in date order. It also
     * counts days with a negative balance over the whole horizon.
     */
    fun fundingGapCalendar(snapshot: NativeErpSnapshot, requestedHorizonDays: Int): PelbevexAnalysisReport {
        val plan = plan(snapshot, requestedHorizonDays)
        val riskDays = plan.days.filter { it.closingCash + 0.005 < plan.reserveTarget }
        val negativeDays = plan.days.filter { it.closingCash < -0.005 }
        val body = buildString {
            appendLine("تقويم مخاطر السيولة لمدة ${plan.horizonDays} يومًا:")
            if (riskDays.isEmpty()) {
                appendLine("• لا يظهر يوم يهبط فيه الرصيد تحت الاحتياطي ${money(plan.reserveTarget)} ر.س ضمن الاستحقاقات المتاحة.")
            } else {
                riskDays.take(8).forEachIndexed { index, day ->
                    val gap = (plan.reserveTarget - day.closingCash).coerceAtLeast(0.0)
                    appendLine("${index + 1}. ${day.date}: رصيد ${money(day.closingCash)} ر.س؛ فجوة عن الاحتياطي ${money(gap)} ر.س${if (day.closingCash < 0) " — عجز نقدي" else ""}.")
                }
            }
            if (negativeDays.isNotEmpty()) appendLine("• عدد أيام العجز النقدي الظاهرة: ${negativeDays.size}.")
            append("أعد الجدولة أو سرّع التحصيل قبل أول يوم خطر؛ لا يتم تغيير مواعيد فعلية دون موافقتك.")
        }.trim()
        return PelbevexAnalysisReport(
            message = body,
            tools = listOf("cash-gap-calendar-stage913", "maturity-cash-simulation"),
            suggestions = listOf(
                "كيف أتجنب أول يوم عجز؟",
                "ما التحصيلات التي أقدّمها؟",
                "رتّب مدفوعات الموردين",
            ),
        )
    }

    /**
     * Ranks suppliers by aggregating their payables. Blank names share one bucket, so all unnamed
     * suppliers appear as a single row.
     */
    fun supplierPaymentPriority(snapshot: NativeErpSnapshot, requestedHorizonDays: Int): PelbevexAnalysisReport {
        val plan = plan(snapshot, requestedHorizonDays)

        data class SupplierPriority(
            val name: String,
            val total: Double,
            val earliest: LocalDate,
            val overdueCount: Int,
            val estimatedDates: Int,
        )

        // Sort order: most overdue invoices first, then earliest effective due, then largest
        // total. The top ten are taken only after sorting, so truncation keeps the highest
        // priorities.
        val supplierRows = plan.payables.groupBy { it.party.ifBlank { "مورد غير مسمى" } }.map { (name, rows) ->
            SupplierPriority(
                name,
                rows.sumOf { it.amount },
                rows.minOf { effectiveDue(it) },
                rows.count { it.overdue },
                rows.count { it.estimatedDate },
            )
        }.sortedWith(
            compareByDescending<SupplierPriority> { it.overdueCount }
                .thenBy { it.earliest }
                .thenByDescending { it.total }
        ).take(10)
        val body = buildString {
            appendLine("أولوية سداد الموردين خلال ${plan.horizonDays} يومًا:")
            if (supplierRows.isEmpty()) appendLine("• لا توجد ذمم مورّدين مستحقة في النافذة الحالية.")
            supplierRows.forEachIndexed { index, row ->
                val (name, total, earliest, overdueCount, estimatedCount) = row
                appendLine("${index + 1}. $name — ${money(total)} ر.س — أقرب استحقاق $earliest${if (overdueCount > 0) " — $overdueCount متأخر" else ""}${if (estimatedCount > 0) " — يتضمن $estimatedCount تاريخًا تقديريًا" else ""}.")
            }
            append("الأولوية ترتب المتأخر ثم الأقرب استحقاقًا ثم الأكبر قيمة؛ لا تنفذ دفعًا تلقائيًا.")
        }.trim()
        return PelbevexAnalysisReport(
            message = body,
            tools = listOf("supplier-payment-priority-stage913", "due-date-ordering"),
            suggestions = listOf(
                "اعرض المدفوعات المستحقة 7 أيام",
                "هل سأواجه عجزًا نقديًا؟",
                "متى يمكنني الشراء بأمان؟",
            ),
        )
    }

    /**
     * Pairs the five earliest collections with the five days of largest headroom above the
     * reserve.
     */
    fun collectionPurchaseSchedule(snapshot: NativeErpSnapshot, requestedHorizonDays: Int): PelbevexAnalysisReport {
        val plan = plan(snapshot, requestedHorizonDays)
        val collectionRows = plan.receivables.sortedWith(compareBy<MaturityItem> { effectiveDue(it) }.thenByDescending { it.amount }).take(5)
        // Purchase windows are ranked by headroom, not by date, so the listed days can appear out
        // of calendar order.
        val purchaseRows = plan.days.filter { it.capacityAboveReserve > 0.005 }.sortedByDescending { it.capacityAboveReserve }.take(5)
        val body = buildString {
            appendLine("جدولة التحصيل والشراء وفق السيولة لمدة ${plan.horizonDays} يومًا:")
            appendLine("أولويات التحصيل:")
            if (collectionRows.isEmpty()) appendLine("• لا توجد ذمم مبيعات مفتوحة متاحة.")
            collectionRows.forEachIndexed { index, item ->
                appendLine("${index + 1}. تابع ${item.party.ifBlank { "العميل" }} قبل ${effectiveDue(item)} لتحصيل ${money(item.amount)} ر.س${if (item.estimatedDate) " (موعد تقديري)" else ""}.")
            }
            appendLine("نوافذ شراء آمنة نسبيًا بعد الاحتياطي:")
            if (purchaseRows.isEmpty()) {
                appendLine("• لا توجد حاليًا نافذة يظهر فيها فائض فوق الاحتياطي؛ أجّل الشراء غير العاجل أو حسّن التحصيل.")
            }
            purchaseRows.forEachIndexed { index, day ->
                appendLine("${index + 1}. ${day.date}: سعة تقريبية فوق الاحتياطي ${money(day.capacityAboveReserve)} ر.س.")
            }
            append("هذه مواعيد تخطيطية مبنية على الاستحقاقات المتاحة؛ أي شراء فعلي يبقى خلف الصلاحية والموافقة.")
        }.trim()
        return PelbevexAnalysisReport(
            message = body,
            tools = listOf("collection-purchase-scheduling-stage913", "cash-reserve-guard"),
            suggestions = listOf(
                "كم أستطيع أن أشتري دون ضغط على السيولة؟",
                "رتّب الموردين حسب أولوية السداد",
                "اعرض التحصيلات المستحقة",
            ),
        )
    }

    /**
     * Core simulation used by every report. It is recomputed on each call from LocalDate.now(), so
     * results shift as days pass even for the same snapshot.
     */
    private fun plan(snapshot: NativeErpSnapshot, requestedHorizonDays: Int): CalendarPlan {
        // A request of 3 becomes 7 and a request of 365 becomes 180. end is inclusive: with
        // horizon 30 the window covers today plus the next 29 days.
        val horizon = requestedHorizonDays.coerceIn(7, 180)
        val today = LocalDate.now()
        val end = today.plusDays((horizon - 1).toLong())
        // Keeps sales invoices with more than half a cent outstanding and a parseable due or
        // invoice date. Undated invoices are dropped. The last filter keeps every overdue item
        // however old, plus future items due on or before end.
        val receivables = snapshot.salesInvoices
            .filter { it.remainingAmount > 0.005 }
            .mapNotNull { invoice ->
                val dueInfo = dueDate(explicit = invoice.dueDate, invoiceDate = invoice.invoiceDate) ?: return@mapNotNull null
                MaturityItem(
                    due = dueInfo.first,
                    amount = invoice.remainingAmount.coerceAtLeast(0.0),
                    party = invoice.customerName.ifBlank { invoice.customerCode },
                    invoiceNo = invoice.invoiceNo,
                    estimatedDate = dueInfo.second,
                    overdue = dueInfo.first.isBefore(today),
                )
            }
            .filter { it.overdue || !it.due.isAfter(end) }
        // Mirrors the receivable mapping for purchase invoices, using supplier name or code as the
        // party.
        val payables = snapshot.purchaseInvoices
            .filter { it.remainingAmount > 0.005 }
            .mapNotNull { invoice ->
                val dueInfo = dueDate(explicit = invoice.dueDate, invoiceDate = invoice.invoiceDate) ?: return@mapNotNull null
                MaturityItem(
                    due = dueInfo.first,
                    amount = invoice.remainingAmount.coerceAtLeast(0.0),
                    party = invoice.supplierName.ifBlank { invoice.supplierCode },
                    invoiceNo = invoice.invoiceNo,
                    estimatedDate = dueInfo.second,
                    overdue = dueInfo.first.isBefore(today),
                )
            }
            .filter { it.overdue || !it.due.isAfter(end) }

        // Collection factor: share of the last 30 days' sales already paid, or 1.0 without enough history.
        val recentSales = snapshot.salesInvoices.filter { inLastDays(it.invoiceDate, today, 30) }
        // Negative totals and payments are clamped to zero so credit notes cannot push the ratio
        // above one or below zero. The coerceIn on the factor adds a further guard.
        val recentTotal = recentSales.sumOf { it.total.coerceAtLeast(0.0) }
        val recentPaid = recentSales.sumOf { it.paidAmount.coerceAtLeast(0.0) }
        val observedFactor = recentTotal > 0.005
        // Paid 6,000 against 10,000 billed gives a factor of 0.6, which every day's gross
        // collections are multiplied by.
        val factor = if (observedFactor) (recentPaid / recentTotal).coerceIn(0.0, 1.0) else 1.0
        val projection = FinancialManagementProjection.dashboard(snapshot)
        // Employees count toward payroll when their status is blank or marks them as active in
        // Arabic or English. Each employee's basic salary is added once per month.
        val monthlyPayroll = snapshot.employees
            .filter { it.status.isBlank() || (it.status.contains("نشط", ignoreCase = true) && !it.status.contains("غير")) || it.status.equals("active", true) }
            .sumOf { it.basicSalary.coerceAtLeast(0.0) }
        // The reserve is the larger of half a month's payroll and a tenth of outstanding payables.
        // Payroll 40,000 and payables 300,000 give max(20,000, 30,000) = 30,000.
        val reserveTarget = max(monthlyPayroll * 0.5, projection.payables.coerceAtLeast(0.0) * 0.10)

        // Grouping by effectiveDue puts all overdue amounts on today, the first simulated day.
        val receivableByDay = receivables.groupBy { effectiveDue(it) }.mapValues { (_, rows) -> rows.sumOf { it.amount } }
        val payableByDay = payables.groupBy { effectiveDue(it) }.mapValues { (_, rows) -> rows.sumOf { it.amount } }
        // The running balance is mutated inside map. This relies on map visiting offsets in order,
        // so each day starts from the previous day's close.
        var cash = projection.cashAndBank.coerceAtLeast(0.0)
        val days = (0 until horizon).map { offset ->
            val date = today.plusDays(offset.toLong())
            val collectionsGross = receivableByDay[date] ?: 0.0
            val collectionsExpected = collectionsGross * factor
            val supplierPayments = payableByDay[date] ?: 0.0
            // Payroll is charged in full on each calendar month end that falls inside the window.
            // A horizon crossing two month ends deducts it twice.
            val payroll = if (isMonthEnd(date)) monthlyPayroll else 0.0
            // Opening 50,000, expected collections 3,000, supplier payments 8,000 and no payroll
            // close the day at 45,000.
            cash += collectionsExpected - supplierPayments - payroll
            DayFlow(
                date = date,
                collectionsGross = collectionsGross,
                collectionsExpected = collectionsExpected,
                supplierPayments = supplierPayments,
                payroll = payroll,
                closingCash = cash,
                capacityAboveReserve = (cash - reserveTarget).coerceAtLeast(0.0),
            )
        }

        return CalendarPlan(
            horizonDays = horizon,
            openingCash = projection.cashAndBank.coerceAtLeast(0.0),
            reserveTarget = reserveTarget,
            collectionFactor = factor,
            collectionFactorObserved = observedFactor,
            receivables = receivables,
            payables = payables,
            days = days,
            monthlyPayroll = monthlyPayroll,
            explicitReceivableDates = receivables.count { !it.estimatedDate },
            explicitPayableDates = payables.count { !it.estimatedDate },
        )
    }

    // Without an explicit due date, assume the default term from the invoice date and flag it as estimated.
    private fun dueDate(explicit: String?, invoiceDate: String?): Pair<LocalDate, Boolean>? {
        // An explicit date wins and is flagged as not estimated. Only when it fails to parse is
        // the invoice date plus the default term used.
        parseDate(explicit)?.let { return it to false }
        parseDate(invoiceDate)?.let { return it.plusDays(DEFAULT_TERM_DAYS) to true }
        return null
    }

    /**
     * Only the first ten characters are parsed, so a timestamp with a time part still yields its
     * date. Null, blank or malformed text gives null instead of throwing.
     */
    private fun parseDate(raw: String?): LocalDate? = try {
        raw?.trim()?.take(10)?.let(LocalDate::parse)
    } catch (_: Throwable) {
        null
    }

    /**
     * Overdue items are treated as due today for sorting and daily grouping, while the original
     * date stays in due for labels.
     */
    internal fun effectiveDue(item: MaturityItem): LocalDate = if (item.overdue) LocalDate.now() else item.due

    /**
     * The overdue check runs first, so an overdue estimated item gets the overdue label plus the
     * estimated suffix rather than the plain estimated label.
     */
    private fun dueLabel(item: MaturityItem): String = when {
        item.overdue -> "متأخر منذ ${item.due}${if (item.estimatedDate) " (تقديري)" else ""}"
        item.estimatedDate -> "استحقاق تقديري ${item.due}"
        else -> "استحقاق ${item.due}"
    }

    /**
     * The window is inclusive at both ends: with days 30 it spans today minus 29 through today.
     * Unparseable dates return false, so those invoices are left out of the collection factor.
     */
    private fun inLastDays(raw: String?, today: LocalDate, days: Int): Boolean {
        val date = parseDate(raw) ?: return false
        return !date.isBefore(today.minusDays((days - 1).toLong())) && !date.isAfter(today)
    }

    /**
     * Matches only the last day of the date's own month, such as day 29 in a leap-year February or
     * day 30 in a 30-day month.
     */
    private fun isMonthEnd(date: LocalDate): Boolean = date.dayOfMonth == YearMonth.from(date).lengthOfMonth()
    /**
     * A fixed US locale keeps comma grouping and two decimals regardless of device settings, so
     * 1234.5 formats as 1,234.50.
     */
    private fun money(v: Double): String = String.format(Locale.US, "%,.2f", v)
    private fun one(v: Double): String = String.format(Locale.US, "%.1f", v)
}
