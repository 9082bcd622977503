/*
 * Builds two Arabic text reports from an in-memory ERP snapshot: an executive summary and a plan
 * for the day. Each public method computes figures from invoices, products, attendance and
 * employees. Signals that cross fixed thresholds become scored Priority entries, which are sorted
 * by score; the top ones are rendered together with fixed source labels and suggested follow-up
 * questions. Private helpers share date parsing, inclusive date-window filtering, status keyword
 * matching and number formatting. Nothing is kept between calls, and "today" is read from the
 * system clock on every call, so the output depends on when it runs.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.FinancialManagementProjection
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs

object PelbevexExecutiveCopilotEngine {
    /**
     * The horizon only sets the window for due supplier payments and is clamped to 7..90 days, so
     * 3 becomes 7 and 120 becomes 90.
     */
    fun executiveSnapshot(snapshot: NativeErpSnapshot, horizonDays: Int): PelbevexAnalysisReport {
        val horizon = horizonDays.coerceIn(7, 90)
        val today = LocalDate.now()
        // Both windows are inclusive at each end: days 0..29 back give 30 days, and days 30..59
        // back give the adjacent previous 30, with no overlap.
        val last30 = today.minusDays(29)
        val previous30Start = today.minusDays(59)
        val previous30End = today.minusDays(30)
        // Invoices whose date cannot be parsed fall into neither window and so are left out of
        // both totals.
        val salesLast30 = invoicesBetween(snapshot, last30, today).sumOf { it.total }
        val salesPrevious30 = invoicesBetween(snapshot, previous30Start, previous30End).sumOf { it.total }
        val purchasesLast30 = purchasesBetween(snapshot, last30, today).sumOf { it.total }
        val purchasesPrevious30 = purchasesBetween(snapshot, previous30Start, previous30End).sumOf { it.total }
        // A trend is null when the previous total is about zero; the report then says there is no
        // comparison base, and the sales-drop priority is skipped.
        val salesTrend = changePct(salesLast30, salesPrevious30)
        val purchaseTrend = changePct(purchasesLast30, purchasesPrevious30)

        val finance = FinancialManagementProjection.dashboard(snapshot)
        // Negative remaining amounts are clamped to zero, so they cannot offset balances owed on
        // other invoices.
        val receivables = snapshot.salesInvoices.sumOf { it.remainingAmount.coerceAtLeast(0.0) }
        val payables = snapshot.purchaseInvoices.sumOf { it.remainingAmount.coerceAtLeast(0.0) }
        // Amounts of 0.005 or less are treated as settled. Overdue means a parsable due date
        // strictly before today.
        val overdueReceivables = snapshot.salesInvoices
            .filter { it.remainingAmount > 0.005 && isOverdue(it.dueDate, today) }
            .sumOf { it.remainingAmount.coerceAtLeast(0.0) }
        // Only amounts due from today through today plus the horizon, both inclusive, count here;
        // payables that are already overdue are excluded.
        val duePayables = snapshot.purchaseInvoices
            .filter { it.remainingAmount > 0.005 && isDueWithin(it.dueDate, today, horizon) }
            .sumOf { it.remainingAmount.coerceAtLeast(0.0) }

        val trackedItems = snapshot.products.filter { it.trackInventory }
        // A negative quantity or cost counts as zero, so one bad record cannot reduce the total
        // value.
        val inventoryValue = trackedItems.sumOf { it.quantity.coerceAtLeast(0.0) * it.cost.coerceAtLeast(0.0) }
        val outOfStock = trackedItems.count { it.quantity <= 0.0 }
        // A reorder level of zero or less means no level is set. Items that are out of stock and
        // have a positive level are counted in both counts.
        val belowReorder = trackedItems.count { it.reorderLevel > 0.0 && it.quantity <= it.reorderLevel }
        // Attendance rows with unparsable dates never equal today and are dropped.
        val todayAttendance = snapshot.hrAttendance.filter { dateOf(it.attendanceDate) == today }
        val absentCount = todayAttendance.count { isAbsent(it.status) }
        val lateCount = todayAttendance.count { isLate(it.status) }
        val activeEmployees = snapshot.employees.count { isActive(it.status) }

        // Scores decide the order of the list. If all seven rules fire (100, 95, 90, 88, 85, 75,
        // 60), only the top five are printed, which drops the sync item (75) and the attendance
        // item (60).
        val priorities = mutableListOf<Priority>()
        if (overdueReceivables > 0.0) {
            priorities += Priority(
                100,
                "تحصيل المتأخرات: يوجد ${money(overdueReceivables)} ر.س متأخرًا حسب تواريخ الاستحقاق المسجلة."
            )
        }
        if (outOfStock > 0) {
            priorities += Priority(
                95,
                "منع فقد المبيعات: يوجد $outOfStock صنف نافد و$belowReorder عند/دون حد إعادة الطلب."
            )
        }
        // The rule fires only on a drop of more than 8%. For example, 9,000 against 10,000 gives
        // -10.0, and the message shows 10.0.
        if (salesTrend != null && salesTrend < -8.0) {
            priorities += Priority(
                90,
                "استعادة المبيعات: آخر 30 يومًا أقل ${one(abs(salesTrend))}% من الثلاثين يومًا السابقة."
            )
        }
        // Due payables are compared with the cash-and-bank figure from the finance dashboard
        // projection, not with receivables.
        if (duePayables > 0.0 && finance.cashAndBank < duePayables) {
            priorities += Priority(
                88,
                "حماية السيولة: مدفوعات موردين قدرها ${money(duePayables)} ر.س تستحق ضمن $horizon يومًا وتتجاوز النقدية الحالية ${money(finance.cashAndBank)} ر.س."
            )
        }
        // No liquidity-ratio priority is added when the projection yields no current ratio.
        finance.currentRatio?.let { ratio ->
            if (ratio < 1.0) {
                priorities += Priority(
                    85,
                    "السيولة قصيرة الأجل تحتاج انتباهًا: نسبة التداول ${two(ratio)} أقل من 1."
                )
            }
        }
        if (snapshot.pendingOperations > 0) {
            priorities += Priority(
                75,
                "المزامنة: توجد ${snapshot.pendingOperations} عملية محلية معلقة؛ راقب اكتمال المزامنة قبل الاعتماد على تقرير مركزي نهائي."
            )
        }
        if (absentCount > 0 || lateCount > 0) {
            priorities += Priority(
                60,
                "التشغيل اليومي: حضور اليوم يتضمن غياب $absentCount وتأخير $lateCount."
            )
        }
        // The fallback entry guarantees the list is never empty, so the decision section always
        // has at least one line.
        if (priorities.isEmpty()) {
            priorities += Priority(
                10,
                "لا تظهر إشارة حرجة ضمن قواعد القراءة المحلية الحالية؛ استمر في مراقبة المبيعات والتحصيل والمخزون والسيولة."
            )
        }

        return PelbevexAnalysisReport(
            message = buildString {
                appendLine("الصورة التنفيذية الموحدة لـ PELBEVEX:")
                appendLine("• المبيعات آخر 30 يومًا: ${money(salesLast30)} ر.س (${trendText(salesTrend)} عن الفترة السابقة).")
                appendLine("• المشتريات آخر 30 يومًا: ${money(purchasesLast30)} ر.س (${trendText(purchaseTrend)} عن الفترة السابقة).")
                appendLine("• النقدية والبنوك: ${money(finance.cashAndBank)} ر.س؛ الذمم المدينة ${money(receivables)} ر.س؛ الذمم الدائنة ${money(payables)} ر.س.")
                appendLine("• المخزون: قيمة تقريبية بالتكلفة ${money(inventoryValue)} ر.س؛ نافد $outOfStock؛ منخفض $belowReorder.")
                appendLine("• الموارد البشرية: نشطون $activeEmployees؛ حضور اليوم ${todayAttendance.size}؛ غياب $absentCount؛ تأخير $lateCount.")
                appendLine("أهم ما يحتاج قرارًا الآن:")
                priorities.sortedByDescending { it.score }.take(5).forEachIndexed { index, item ->
                    appendLine("${index + 1}. ${item.text}")
                }
                append("هذه قراءة تنفيذية فقط من بيانات ERP المحلية المصرح بها؛ لا يتم تنفيذ دفع أو شراء أو تعديل دون صلاحية وموافقة صريحة.")
            }.trim(),
            tools = listOf(
                "executive-copilot-stage959",
                "erp-local-cache",
                "cross-module-analysis",
                "risk-prioritization"
            ),
            suggestions = listOf(
                "اعمل لي خطة اليوم",
                "اشرح لي أعلى خطر",
                "قارن آخر 30 يومًا بالثلاثين السابقة"
            )
        )
    }

    /**
     * The horizon here is clamped more tightly, to 7..30 days.
     */
    fun dailyActionPlan(snapshot: NativeErpSnapshot, horizonDays: Int): PelbevexAnalysisReport {
        val horizon = horizonDays.coerceIn(7, 30)
        val today = LocalDate.now()
        val tasks = mutableListOf<Priority>()

        // Overdue sales are grouped by customer name, falling back to the code and then to a fixed
        // placeholder, so customers with neither share one group. Only the group with the largest
        // summed balance is kept; the result is null when nothing is overdue.
        val overdueByCustomer = snapshot.salesInvoices
            .filter { it.remainingAmount > 0.005 && isOverdue(it.dueDate, today) }
            .groupBy { it.customerName.ifBlank { it.customerCode.ifBlank { "عميل غير مسمى" } } }
            .mapValues { entry -> entry.value.sumOf { it.remainingAmount.coerceAtLeast(0.0) } }
            .maxByOrNull { it.value }
        if (overdueByCustomer != null) {
            tasks += Priority(
                100,
                "ابدأ بتحصيل ${overdueByCustomer.key}: المتأخر المسجل ${money(overdueByCustomer.value)} ر.س."
            )
        }

        // Up to three tracked items at or below a positive reorder level are taken, sorted by
        // quantity minus level, so the largest shortfall comes first. For example, qty 2 / level
        // 10 (-8) comes before qty 0 / level 5 (-5).
        val outOfStock = snapshot.products
            .filter { it.trackInventory && it.reorderLevel > 0.0 && it.quantity <= it.reorderLevel }
            .sortedBy { it.quantity - it.reorderLevel }
            .take(3)
        if (outOfStock.isNotEmpty()) {
            tasks += Priority(
                92,
                "راجع إعادة الطلب: ${outOfStock.joinToString("، ") { it.arabicName.ifBlank { it.code } }}."
            )
        }

        // Same grouping and max selection as for customers, but limited to purchases due within
        // the horizon.
        val duePurchase = snapshot.purchaseInvoices
            .filter { it.remainingAmount > 0.005 && isDueWithin(it.dueDate, today, horizon) }
            .groupBy { it.supplierName.ifBlank { it.supplierCode.ifBlank { "مورد غير مسمى" } } }
            .mapValues { entry -> entry.value.sumOf { it.remainingAmount.coerceAtLeast(0.0) } }
            .maxByOrNull { it.value }
        if (duePurchase != null) {
            tasks += Priority(
                85,
                "راجع استحقاق ${duePurchase.key} قبل الدفع: ${money(duePurchase.value)} ر.س ضمن $horizon يومًا، واربطه بالتحصيل والسيولة."
            )
        }

        // Inclusive seven-day windows: days 0..6 back against days 7..13 back. The rule fires only
        // on a drop of more than 10%.
        val last7 = today.minusDays(6)
        val previous7Start = today.minusDays(13)
        val previous7End = today.minusDays(7)
        val sales7 = invoicesBetween(snapshot, last7, today).sumOf { it.total }
        val previous7 = invoicesBetween(snapshot, previous7Start, previous7End).sumOf { it.total }
        val salesChange = changePct(sales7, previous7)
        if (salesChange != null && salesChange < -10.0) {
            tasks += Priority(
                80,
                "راجع سبب هبوط مبيعات آخر 7 أيام بنسبة ${one(abs(salesChange))}% وابدأ بالعملاء والأصناف الأعلى أثرًا."
            )
        }

        // At most three absentee names are listed, and blank names are skipped. Absences that have
        // only blank names add no task unless someone is also late.
        val absentToday = snapshot.hrAttendance
            .filter { dateOf(it.attendanceDate) == today && isAbsent(it.status) }
            .map { it.employeeName }
            .filter { it.isNotBlank() }
            .take(3)
        val lateToday = snapshot.hrAttendance.count { dateOf(it.attendanceDate) == today && isLate(it.status) }
        if (absentToday.isNotEmpty() || lateToday > 0) {
            tasks += Priority(
                55,
                "راجع تغطية الفريق اليوم" + (if (absentToday.isNotEmpty()) ": غياب ${absentToday.joinToString("، ")}" else "") +
                    (if (lateToday > 0) "، وتأخير $lateToday" else "") + "."
            )
        }

        if (snapshot.pendingOperations > 0) {
            tasks += Priority(
                50,
                "أكمل/تحقق من مزامنة ${snapshot.pendingOperations} عملية معلقة قبل إقفال تقارير اليوم."
            )
        }

        if (tasks.isEmpty()) {
            tasks += Priority(
                10,
                "لا توجد مهمة حرجة مستخرجة آليًا؛ راجع المبيعات والتحصيل والمخزون ثم اعتمد أولوياتك التشغيلية."
            )
        }

        // Up to six tasks are kept and split into two morning items, two midday items and the rest
        // before end of day. Numbering restarts in each section, and an empty section is not
        // printed. Five tasks give 2, 2 and 1.
        val ordered = tasks.sortedByDescending { it.score }.take(6)
        return PelbevexAnalysisReport(
            message = buildString {
                appendLine("خطة عمل تنفيذية لليوم:")
                appendLine("صباحًا:")
                ordered.take(2).forEachIndexed { index, item -> appendLine("${index + 1}. ${item.text}") }
                ordered.drop(2).take(2).takeIf { it.isNotEmpty() }?.let { midDay ->
                    appendLine("منتصف اليوم:")
                    midDay.forEachIndexed { index, item -> appendLine("${index + 1}. ${item.text}") }
                }
                ordered.drop(4).takeIf { it.isNotEmpty() }?.let { late ->
                    appendLine("قبل نهاية اليوم:")
                    late.forEachIndexed { index, item -> appendLine("${index + 1}. ${item.text}") }
                }
                append("الخطة قراءة واقتراح فقط؛ أي تنفيذ مالي أو مخزني يبقى خلف الصلاحيات والموافقة.")
            }.trim(),
            tools = listOf("daily-action-plan-stage959", "erp-local-cache", "priority-queue"),
            suggestions = listOf(
                "رتّب لي التحصيل هذا الأسبوع",
                "ما الكميات التي يجب شراؤها؟",
                "ما أخطر مشكلة الآن؟"
            )
        )
    }

    private data class Priority(val score: Int, val text: String)

    /**
     * Sales invoices dated within from..to, both inclusive. Unparsable dates are excluded.
     */
    private fun invoicesBetween(snapshot: NativeErpSnapshot, from: LocalDate, to: LocalDate) =
        snapshot.salesInvoices.filter {
            val date = dateOf(it.invoiceDate)
            date != null && !date.isBefore(from) && !date.isAfter(to)
        }

    /**
     * Same inclusive filter, applied to purchase invoices.
     */
    private fun purchasesBetween(snapshot: NativeErpSnapshot, from: LocalDate, to: LocalDate) =
        snapshot.purchaseInvoices.filter {
            val date = dateOf(it.invoiceDate)
            date != null && !date.isBefore(from) && !date.isAfter(to)
        }

    // Reads the leading yyyy-MM-dd part; null when it cannot be parsed.
    private fun dateOf(raw: String): LocalDate? = runCatching { LocalDate.parse(raw.trim().take(10)) }.getOrNull()

    /**
     * An unparsable or blank due date is never overdue.
     */
    private fun isOverdue(raw: String, today: LocalDate): Boolean = dateOf(raw)?.isBefore(today) == true

    /**
     * A due date equal to today plus the horizon still counts. Past dates and unparsable dates do
     * not.
     */
    private fun isDueWithin(raw: String, today: LocalDate, horizonDays: Int): Boolean {
        val due = dateOf(raw) ?: return false
        return !due.isBefore(today) && !due.isAfter(today.plusDays(horizonDays.toLong()))
    }

    /**
     * The Arabic keyword matches anywhere in the status. The English word must be the whole
     * status, ignoring case.
     */
    private fun isAbsent(status: String): Boolean {
        return "غائب" in status || status.equals("absent", ignoreCase = true)
    }

    /**
     * The Arabic forms are matched in the original text. The English check is a substring test on
     * the lowercased text, so "Late" and "LATE" both match.
     */
    private fun isLate(status: String): Boolean {
        val value = status.lowercase()
        return "متأخر" in status || "تأخير" in status || "تاخير" in status || "late" in value
    }

    /**
     * A blank status counts as active, so employees with no recorded status are included in the
     * active count.
     */
    private fun isActive(status: String): Boolean {
        return status.isBlank() || ("نشط" in status && "غير" !in status) || status.equals("active", ignoreCase = true)
    }

    /**
     * The change is measured against the absolute previous value. For example, current 50 and
     * previous -100 give 150.0.
     */
    private fun changePct(current: Double, previous: Double): Double? =
        if (abs(previous) < 0.0001) null else ((current - previous) / abs(previous)) * 100.0

    /**
     * Changes within ±0.05% are reported as stable rather than as a rise or a fall.
     */
    private fun trendText(value: Double?): String = when {
        value == null -> "لا توجد قاعدة مقارنة كافية"
        value > 0.05 -> "ارتفاع ${one(value)}%"
        value < -0.05 -> "انخفاض ${one(abs(value))}%"
        else -> "استقرار"
    }

    /**
     * Locale.US fixes the separators regardless of the device locale. For example, 1234567.891
     * becomes "1,234,567.89".
     */
    private fun money(value: Double): String = String.format(Locale.US, "%,.2f", value)
    private fun one(value: Double): String = String.format(Locale.US, "%.1f", value)
    private fun two(value: Double): String = String.format(Locale.US, "%.2f", value)
}
