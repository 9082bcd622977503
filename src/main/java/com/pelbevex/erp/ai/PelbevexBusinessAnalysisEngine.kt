/*
 * Builds Arabic-language analysis reports from a local ERP snapshot, covering a business overview,
 * financial position, liquidity, profitability, collection, inventory risk and HR. Each public
 * method filters snapshot lists by a named period counted back from LocalDate.now() and adds up
 * totals. It then applies fixed threshold rules to pick warning or judgement lines, builds the
 * text with buildString, and wraps it in an PelbevexAnalysisReport with source tags and follow-up
 * prompts. Private helpers handle period matching, date parsing, attendance-status matching and
 * number formatting. No state is kept between calls, so the methods can be called in any order.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.FinancialManagementProjection
import com.pelbevex.erp.data.model.buildHrAdvancedProjection
import com.pelbevex.erp.data.model.toHrDashboardProjection
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Stateless singleton: every call reads only the snapshot passed in and the current date, so
 * period-based results change when the calendar day changes.
 */
object PelbevexBusinessAnalysisEngine {
    /**
     * When requestedComparePeriod is null, the comparison period comes from comparisonFallback. If
     * that also yields null, both change figures stay null and the comparison wording is left out
     * of the answer.
     */
    fun business(snapshot: NativeErpSnapshot, requestedPeriod: String, requestedComparePeriod: String?): PelbevexAnalysisReport {
        val period = normalizeAnalysisPeriod(requestedPeriod)
        // For example, this_month falls back to last_month, while last_month itself has no
        // fallback, so asking for last_month with no explicit comparison produces no change
        // figures.
        val comparePeriod = requestedComparePeriod ?: comparisonFallback(period)
        // Today is read once, so every filter in this call uses the same day even if the call runs
        // across midnight.
        val today = LocalDate.now()
        val sales = snapshot.salesInvoices.filter { it.invoiceDate.inPeriod(period, today) }
        val purchases = snapshot.purchaseInvoices.filter { it.invoiceDate.inPeriod(period, today) }
        // orEmpty leaves the previous-period lists empty rather than null when there is no
        // comparison period; their sums are then only used behind a non-null comparePeriod.
        val previousSales = comparePeriod?.let { p -> snapshot.salesInvoices.filter { it.invoiceDate.inPeriod(p, today) } }.orEmpty()
        val previousPurchases = comparePeriod?.let { p -> snapshot.purchaseInvoices.filter { it.invoiceDate.inPeriod(p, today) } }.orEmpty()

        val salesTotal = sales.sumOf { it.total }
        val salesPaid = sales.sumOf { it.paidAmount }
        // Negative remaining amounts are clamped to zero, so overpaid invoices do not reduce
        // receivables: remaining amounts of 300 and -50 give 300, not 250.
        val receivables = sales.sumOf { it.remainingAmount.coerceAtLeast(0.0) }
        val purchaseTotal = purchases.sumOf { it.total }
        val purchasePaid = purchases.sumOf { it.paidAmount }
        val payables = purchases.sumOf { it.remainingAmount.coerceAtLeast(0.0) }
        // The same ratio helper serves both rates; each is null when its total is within 0.0001 of
        // zero, and rate() then prints the unavailable text.
        val collectionRate = collectionRate(salesPaid, salesTotal)
        val supplierPaymentRate = collectionRate(purchasePaid, purchaseTotal)
        // Example: current sales 900 against previous 1000 gives -10.0, which meets the -10
        // threshold on the first risk rule. The value is null when the previous total is near
        // zero, even if a comparison period exists.
        val salesChange = comparePeriod?.let { percentChange(salesTotal, previousSales.sumOf { it.total }) }
        val purchaseChange = comparePeriod?.let { percentChange(purchaseTotal, previousPurchases.sumOf { it.total }) }
        // Values every product, tracked or not, as quantity times cost, so a negative quantity
        // lowers the total.
        val inventoryValue = snapshot.products.sumOf { it.quantity * it.cost }
        val outOfStock = snapshot.products.count { it.trackInventory && it.quantity <= 0.0 }
        // Products with a reorder level of zero are excluded, and a quantity equal to the level
        // counts. An out-of-stock tracked product with a positive level is counted both here and
        // in outOfStock.
        val belowReorder = snapshot.products.filter { it.trackInventory && it.reorderLevel > 0.0 && it.quantity <= it.reorderLevel }
        val unbalanced = snapshot.journalEntries.count { !it.isBalanced() }
        val dashboard = FinancialManagementProjection.dashboard(snapshot)
        val currentRatio = dashboard.currentRatio
        val hrDashboard = snapshot.employees.toHrDashboardProjection()
        // Attendance matches today by parsed date, so records whose date cannot be parsed never
        // count as today.
        val attendanceToday = snapshot.hrAttendance.filter { it.attendanceDate.dateOrNull() == today }
        val absentToday = attendanceToday.count { it.status.isAbsent() }
        val lateToday = attendanceToday.count { it.status.isLate() }

        // Risks are collected in the order the rules are checked, and only the first seven reach
        // the answer.
        val risks = mutableListOf<String>()
        // The non-null assertion holds because salesChange is non-null only when comparePeriod was
        // non-null.
        if (salesChange != null && salesChange <= -10.0) risks += "[تنبيه] المبيعات انخفضت ${salesChange.abs().one()}% مقابل ${periodLabel(comparePeriod!!)}؛ راجع الأصناف والعملاء والفروع التي ساهمت في الانخفاض."
        // Example: 700 paid of 1000 gives 70.0, which is not below 70, so no collection warning is
        // added.
        if (collectionRate != null && collectionRate < 70.0 && receivables > 0.0) risks += "[تنبيه] معدل التحصيل ${collectionRate.one()}% فقط والذمم ${money(receivables)} ر.س؛ أعطِ أولوية للفواتير الأعلى رصيدًا."
        if (outOfStock > 0) risks += "[عاجل] يوجد $outOfStock صنف نافد؛ راجع إعادة الطلب قبل فقد مبيعات إضافية."
        if (belowReorder.isNotEmpty()) risks += "[تنبيه] ${belowReorder.size} صنف عند أو دون حد إعادة الطلب؛ راجع الكميات المقترحة قبل إنشاء طلب شراء."
        if (currentRatio != null && currentRatio < 1.0) risks += "[تنبيه] نسبة التداول ${currentRatio.two()} أقل من 1؛ راقب السيولة والالتزامات قصيرة الأجل."
        // The -0.005 tolerance keeps rounding-sized negative results from being reported as a
        // loss.
        if (dashboard.netResult < -0.005) risks += "[تنبيه] الإسقاط المحاسبي الحالي يظهر خسارة ${money(dashboard.netResult.abs())} ر.س؛ راجع بنود المصروفات وهوامش الربح."
        if (unbalanced > 0 || dashboard.trialDifference > 0.01) risks += "[عاجل] توجد مشكلة اتزان محاسبي: قيود غير متزنة $unbalanced وفرق ميزان ${money(dashboard.trialDifference)} ر.س."
        if (absentToday > 0 || lateToday > 0) risks += "[متابعة] حضور اليوم: غياب $absentToday وتأخير $lateToday؛ راجع الحالات قبل اعتماد إجراءات الموارد البشرية."
        // This reassurance line is added only when none of the rules above fired; the
        // customer-concentration rule below is checked after it.
        if (risks.isEmpty()) risks += "لا تظهر من المؤشرات المحلية الحالية إشارة حرجة وفق قواعد Stage907؛ استمر في مراقبة الاتجاهات والتحصيل والمخزون."

        // Invoices are grouped by customer code, or by name when the code is blank. Invoices with
        // both blank are left out of the groups but stay in salesTotal, so each share is of the
        // whole period. Example: 6000 of 10000 gives 60.0, which triggers the concentration
        // warning.
        val topCustomerShare = if (salesTotal > 0.0) sales.filter { it.customerCode.isNotBlank() || it.customerName.isNotBlank() }.groupBy { it.customerCode.ifBlank { it.customerName } }.maxOfOrNull { grouped -> grouped.value.sumOf { it.total } / salesTotal * 100.0 } else null
        if (topCustomerShare != null && topCustomerShare >= 50.0) risks += "[مخاطر تركّز] أكبر عميل يمثل ${topCustomerShare.one()}% من مبيعات ${periodLabel(period)}؛ راقب الاعتماد على عميل واحد."

        // The answer is one bullet per area followed by the priority list; the final trim removes
        // the trailing line break.
        val answer = buildString {
            append("تحليل أعمال ${periodLabel(period)}:").appendLine()
            append("• المبيعات ${money(salesTotal)} ر.س، التحصيل ${collectionRate.rate()}، الذمم ${money(receivables)} ر.س")
            if (salesChange != null) append("، والتغير مقابل ${periodLabel(comparePeriod!!)} ${salesChange.signedPercent()}")
            append(".").appendLine()
            append("• المشتريات ${money(purchaseTotal)} ر.س، السداد للموردين ${supplierPaymentRate.rate()}، المستحق ${money(payables)} ر.س")
            if (purchaseChange != null) append("، والتغير ${purchaseChange.signedPercent()}")
            append(".").appendLine()
            append("• المخزون بقيمة تكلفة ${money(inventoryValue)} ر.س؛ نافد $outOfStock، وعند/دون إعادة الطلب ${belowReorder.size}.").appendLine()
            append("• المؤشرات المحاسبية الحالية: صافي النتيجة ${money(dashboard.netResult)} ر.س، نسبة التداول ${currentRatio.ratio()}، رأس المال العامل ${money(dashboard.workingCapital)} ر.س.")
            // The derived-journal note is appended only when the projection reports a positive
            // count.
            if (dashboard.derivedJournalCount > 0) append(" يتضمن العرض ${dashboard.derivedJournalCount} قيدًا مشتقًا للعرض فقط.")
            appendLine()
            append("• الموارد البشرية: ${hrDashboard.activeEmployees} موظف نشط؛ حضور اليوم المسجل ${attendanceToday.size}، غياب $absentToday، تأخير $lateToday.").appendLine()
            append("الأولويات العملية:").appendLine()
            // Only the first seven risks are shown; later ones are dropped silently.
            risks.take(7).forEach { append("• ").append(it).appendLine() }
        }.trim()
        return PelbevexAnalysisReport(
            message = answer,
            tools = listOf("erp-local-cache", "business-analysis-stage907", "financial-projection", "risk-rules"),
            suggestions = listOf("حلّل السيولة", "حلّل التحصيل", "حلّل مخاطر المخزون")
        )
    }

    /**
     * Uses only the accounting projection, with no period filter. Notes come from threshold
     * checks, and a reassurance note is added only when none fire.
     */
    fun financial(snapshot: NativeErpSnapshot): PelbevexAnalysisReport {
        val dashboard = FinancialManagementProjection.dashboard(snapshot)
        val currentRatio = dashboard.currentRatio
        val liabilitiesToAssets = dashboard.liabilitiesToAssets
        val notes = mutableListOf<String>()
        if (dashboard.trialDifference > 0.01) notes += "فرق ميزان المراجعة ${money(dashboard.trialDifference)} ر.س ويجب فحص القيود قبل الاعتماد على التحليل."
        // The else-if means at most one current-ratio note appears: either unavailable or below 1.
        if (currentRatio == null) notes += "نسبة التداول غير متاحة لعدم وجود قاعدة حساب كافية."
        else if (currentRatio < 1.0) notes += "السيولة تحت الضغط لأن نسبة التداول ${currentRatio.two()} أقل من 1."
        // Leverage is flagged only above 70 percent; a null ratio adds no note.
        if (liabilitiesToAssets != null && liabilitiesToAssets > 70.0) notes += "الالتزامات تمثل ${liabilitiesToAssets.one()}% من الأصول؛ راقب الرفع المالي."
        // Uses a strict below-zero test, unlike the -0.005 tolerance in business, so very small
        // losses are noted here.
        if (dashboard.netResult < 0.0) notes += "النتيجة الحالية خسارة ${money(dashboard.netResult.abs())} ر.س."
        if (notes.isEmpty()) notes += "لا تظهر إشارة حرجة من نسب Stage907 الحالية، مع بقاء ضرورة مراجعة القوائم والقيود قبل القرارات الجوهرية."
        val answer = buildString {
            append("التحليل المالي المحلي:").appendLine()
            append("• الأصول ${money(dashboard.assets)} ر.س، الالتزامات ${money(dashboard.liabilities)} ر.س، حقوق الملكية ${money(dashboard.equity)} ر.س.").appendLine()
            append("• الإيرادات ${money(dashboard.revenue)} ر.س، المصروفات ${money(dashboard.expenses)} ر.س، صافي النتيجة ${money(dashboard.netResult)} ر.س.").appendLine()
            append("• نسبة التداول ${currentRatio.ratio()}، الالتزامات/الأصول ${liabilitiesToAssets.percentRate()}، هامش مجمل الربح ${dashboard.grossMargin.percentRate()}، هامش صافي الربح ${dashboard.netMargin.percentRate()}.").appendLine()
            append("• النقدية والبنوك ${money(dashboard.cashAndBank)} ر.س، الذمم المدينة ${money(dashboard.receivables)} ر.س، المخزون ${money(dashboard.inventory)} ر.س، الذمم الدائنة ${money(dashboard.payables)} ر.س، رأس المال العامل ${money(dashboard.workingCapital)} ر.س.").appendLine()
            append("ملاحظات:").appendLine()
            notes.forEach { append("• ").append(it).appendLine() }
            if (dashboard.derivedJournalCount > 0) append("• يوجد ${dashboard.derivedJournalCount} قيد مشتق للعرض؛ لا يعامل كقيد مرحل فعلي إلا عند وجود JournalEntry مرجعي.")
        }.trim()
        return PelbevexAnalysisReport(answer, listOf("accounting-projection", "financial-ratios", "financial-health-stage907"), listOf("حلّل السيولة", "حلّل الربحية", "هل القيود متزنة؟"))
    }

    /**
     * The status picks the first band that matches: null, below 1, below 1.5, otherwise. Example:
     * 1.2 falls in the acceptable band, and exactly 1.5 falls in the top band.
     */
    fun liquidity(snapshot: NativeErpSnapshot): PelbevexAnalysisReport {
        val dashboard = FinancialManagementProjection.dashboard(snapshot)
        val currentRatio = dashboard.currentRatio
        val status = when {
            currentRatio == null -> "لا توجد قاعدة كافية لحساب نسبة التداول."
            currentRatio < 1.0 -> "السيولة تحتاج متابعة؛ نسبة التداول أقل من 1."
            currentRatio < 1.5 -> "السيولة مقبولة لكن هامش الأمان محدود وفق البيانات الحالية."
            else -> "نسبة التداول أعلى من 1.5 وفق الإسقاط الحالي."
        }
        // Negative working capital takes precedence. The receivables rule applies only when
        // receivables are positive and exceed cash and bank.
        val action = when {
            dashboard.workingCapital < 0.0 -> "أولوية عملية: تحسين التحصيل، جدولة المدفوعات، وعدم زيادة المخزون غير الضروري قبل معالجة رأس المال العامل السالب."
            dashboard.receivables > dashboard.cashAndBank && dashboard.receivables > 0.0 -> "أولوية عملية: راجع أعمار الذمم والتحصيل لأن جزءًا مهمًا من السيولة موجود لدى العملاء."
            else -> "راقب التدفقات النقدية ومواعيد الالتزامات مع المحافظة على دورة تحصيل قصيرة."
        }
        val answer = "تحليل السيولة:\n• نسبة التداول ${currentRatio.ratio()}، رأس المال العامل ${money(dashboard.workingCapital)} ر.س.\n• النقدية والبنوك ${money(dashboard.cashAndBank)} ر.س، الذمم المدينة ${money(dashboard.receivables)} ر.س، الذمم الدائنة ${money(dashboard.payables)} ر.س.\n• $status\n• $action".trim()
        return PelbevexAnalysisReport(answer, listOf("accounting-projection", "liquidity-analysis-stage907"), listOf("حلّل التحصيل", "حلّل الوضع المالي", "اعرض الذمم المدينة"))
    }

    /**
     * A negative net result is checked first. A null net margin with a non-negative result falls
     * through to the positive judgement.
     */
    fun profitability(snapshot: NativeErpSnapshot): PelbevexAnalysisReport {
        val dashboard = FinancialManagementProjection.dashboard(snapshot)
        val netMargin = dashboard.netMargin
        val judgement = when {
            dashboard.netResult < 0.0 -> "النتيجة سالبة؛ ابدأ بمراجعة المصروفات الأعلى وتكلفة المبيعات وهوامش الأصناف."
            netMargin != null && netMargin < 5.0 -> "هامش صافي الربح منخفض وفق الإسقاط الحالي؛ راجع التسعير والتكلفة والمصروفات التشغيلية."
            else -> "الربحية موجبة وفق الإسقاط الحالي؛ قارن الهوامش دوريًا ولا تعتمد على الإيراد وحده."
        }
        val answer = "تحليل الربحية:\n• الإيرادات ${money(dashboard.revenue)} ر.س والمصروفات ${money(dashboard.expenses)} ر.س.\n• صافي النتيجة ${money(dashboard.netResult)} ر.س.\n• هامش مجمل الربح ${dashboard.grossMargin.percentRate()} وهامش صافي الربح ${netMargin.percentRate()}.\n• $judgement".trim()
        return PelbevexAnalysisReport(answer, listOf("accounting-projection", "profitability-analysis-stage907"), listOf("حلّل الوضع المالي", "قارن مبيعات هذا الشهر بالشهر الماضي", "اعرض أكثر الأصناف مبيعًا"))
    }

    /**
     * Unlike business, this method takes no comparison period and looks only at sales invoices in
     * the normalized period.
     */
    fun collection(snapshot: NativeErpSnapshot, requestedPeriod: String): PelbevexAnalysisReport {
        val period = normalizeAnalysisPeriod(requestedPeriod)
        val today = LocalDate.now()
        val rows = snapshot.salesInvoices.filter { it.invoiceDate.inPeriod(period, today) }
        val total = rows.sumOf { it.total }
        val collected = rows.sumOf { it.paidAmount }
        val remaining = rows.sumOf { it.remainingAmount.coerceAtLeast(0.0) }
        val rate = collectionRate(collected, total)
        // Only invoices with more than 0.005 remaining and some customer identity are grouped. The
        // label comes from the first invoice in each group, preferring name over code, and the
        // five largest summed balances are kept.
        val topOutstanding = rows.filter { it.remainingAmount > 0.005 && (it.customerName.isNotBlank() || it.customerCode.isNotBlank()) }
            .groupBy { it.customerCode.ifBlank { it.customerName } }
            .map { group -> (group.value.first().let { it.customerName.ifBlank { it.customerCode } }) to group.value.sumOf { it.remainingAmount.coerceAtLeast(0.0) } }
            .sortedByDescending { it.second }
            .take(5)
        // The zero-total case is checked first, so a null rate from a zero total never reaches the
        // rate bands. Example: a rate of 75 gives the medium judgement.
        val quality = when {
            total <= 0.0 -> "لا توجد مبيعات في الفترة لحساب معدل التحصيل."
            rate != null && rate < 60.0 -> "معدل التحصيل منخفض؛ راجع الفواتير الأعلى رصيدًا وشروط الائتمان فورًا."
            rate != null && rate < 80.0 -> "معدل التحصيل متوسط؛ توجد مساحة لتحسين دورة النقد."
            else -> "معدل التحصيل مرتفع نسبيًا في الفترة وفق الفواتير المحلية."
        }
        val answer = buildString {
            append("تحليل التحصيل ${periodLabel(period)}:").appendLine()
            append("• المبيعات ${money(total)} ر.س، المحصل ${money(collected)} ر.س، المتبقي ${money(remaining)} ر.س، معدل التحصيل ${rate.rate()}.").appendLine()
            append("• $quality").appendLine()
            if (topOutstanding.isNotEmpty()) {
                append("أعلى الأرصدة المتبقية:").appendLine()
                topOutstanding.forEachIndexed { index, item -> append("${index + 1}. ${item.first} — ${money(item.second)} ر.س").appendLine() }
            }
        }.trim()
        return PelbevexAnalysisReport(answer, listOf("erp-local-cache", "collection-analysis-stage907"), listOf("اعرض أعلى العملاء حسب الرصيد", "حلّل السيولة", "افتح العملاء"))
    }

    /**
     * Unlike business, inventory value here counts only tracked products.
     */
    fun inventoryRisk(snapshot: NativeErpSnapshot): PelbevexAnalysisReport {
        val tracked = snapshot.products.filter { it.trackInventory }
        val inventoryValue = tracked.sumOf { it.quantity * it.cost }
        val outOfStock = tracked.filter { it.quantity <= 0.0 }
        // Sorted by ascending quantity, so the five names listed are the lowest-stock items.
        val belowReorder = tracked.filter { it.reorderLevel > 0.0 && it.quantity <= it.reorderLevel }.sortedBy { it.quantity }
        val topValue = tracked.maxByOrNull { it.quantity * it.cost }
        // Example: a top item worth 4000 out of 10000 total gives 40.0, which triggers the
        // concentration warning. The value is null when there is no tracked item or the total is
        // not positive.
        val concentration = if (topValue != null && inventoryValue > 0.0) topValue.quantity * topValue.cost / inventoryValue * 100.0 else null
        val answer = buildString {
            append("تحليل مخاطر المخزون:").appendLine()
            append("• قيمة المخزون بالتكلفة ${money(inventoryValue)} ر.س، الأصناف المتتبعة ${tracked.size}، النافد ${outOfStock.size}، عند/دون إعادة الطلب ${belowReorder.size}.").appendLine()
            if (topValue != null) append("• أعلى صنف من حيث قيمة المخزون: ${topValue.arabicName.ifBlank { topValue.code }} بقيمة ${money(topValue.quantity * topValue.cost)} ر.س${concentration?.let { " (${it.one()}% من قيمة المخزون)" }.orEmpty()}.").appendLine()
            // At most five names are listed, and an ellipsis marks that more exist.
            if (outOfStock.isNotEmpty()) append("• أولوية عاجلة: معالجة الأصناف النافدة: ${outOfStock.take(5).joinToString("، ") { it.arabicName.ifBlank { it.code } }}${if (outOfStock.size > 5) "…" else ""}.").appendLine()
            if (belowReorder.isNotEmpty()) append("• راجع إعادة الطلب لـ ${belowReorder.take(5).joinToString("، ") { it.arabicName.ifBlank { it.code } }}${if (belowReorder.size > 5) "…" else ""}.").appendLine()
            if (concentration != null && concentration >= 40.0) append("• تنبيه تركّز: صنف واحد يمثل ${concentration.one()}% من قيمة المخزون؛ راجع خطر تجميد رأس المال.").appendLine()
            if (outOfStock.isEmpty() && belowReorder.isEmpty()) append("• لا تظهر حاليًا مشكلة نفاد أو وصول لحد إعادة الطلب وفق البيانات المحلية.").appendLine()
        }.trim()
        return PelbevexAnalysisReport(answer, listOf("erp-local-cache", "inventory-risk-stage907"), listOf("اعرض الأصناف التي تحتاج إعادة طلب", "أعلى المخزون قيمة", "افتح المخزون"))
    }

    /**
     * Combines the employee projection, the advanced HR projection and today's attendance. The
     * priority lines are added in a fixed order, with a reassurance line only when none apply.
     */
    fun hr(snapshot: NativeErpSnapshot): PelbevexAnalysisReport {
        val basic = snapshot.employees.toHrDashboardProjection()
        val advanced = buildHrAdvancedProjection(
            documents = snapshot.hrDocuments,
            leaves = snapshot.hrLeaves,
            loans = snapshot.hrLoans,
            rewards = snapshot.hrRewards,
            reviews = snapshot.hrPerformanceReviews,
            attendance = snapshot.hrAttendance,
            devices = snapshot.hrBiometricDevices
        )
        val today = LocalDate.now()
        // Same today-by-parsed-date matching as business, so both reports count the same
        // attendance records.
        val attendanceToday = snapshot.hrAttendance.filter { it.attendanceDate.dateOrNull() == today }
        val absentToday = attendanceToday.count { it.status.isAbsent() }
        val lateToday = attendanceToday.count { it.status.isLate() }
        val pending = mutableListOf<String>()
        if (absentToday > 0) pending += "غياب اليوم $absentToday حالة."
        if (lateToday > 0) pending += "تأخير اليوم $lateToday حالة."
        if (advanced.pendingLeaves > 0) pending += "طلبات إجازة معلقة ${advanced.pendingLeaves}."
        if (advanced.expiredDocuments > 0) pending += "وثائق HR منتهية ${advanced.expiredDocuments}."
        if (pending.isEmpty()) pending += "لا تظهر إشارة تشغيلية حرجة من بيانات HR المحلية الحالية."
        val answer = buildString {
            append("تحليل الموارد البشرية:").appendLine()
            append("• إجمالي الموظفين ${basic.totalEmployees}، النشطون ${basic.activeEmployees}، إجمالي الرواتب الأساسية الشهرية ${money(basic.monthlyBasicSalaryTotal)} ر.س، المتوسط ${money(basic.averageBasicSalary)} ر.س.").appendLine()
            append("• سجلات حضور اليوم ${attendanceToday.size}، غياب $absentToday، تأخير $lateToday.").appendLine()
            append("• إجازات معلقة ${advanced.pendingLeaves}، قروض نشطة ${advanced.activeLoans}، وثائق منتهية ${advanced.expiredDocuments}.").appendLine()
            append("الأولويات:").appendLine()
            pending.forEach { append("• ").append(it).appendLine() }
        }.trim()
        return PelbevexAnalysisReport(answer, listOf("erp-local-cache", "hr-analysis-stage907"), listOf("من الغائب اليوم؟", "من المتأخر اليوم؟", "اعرض توزيع الموظفين حسب القسم"))
    }

    /**
     * Only "current" is rewritten. Any other text passes through unchanged and is handled by
     * inPeriod and periodLabel.
     */
    private fun normalizeAnalysisPeriod(period: String): String = if (period == "current") "this_month" else period

    /**
     * Keeping the first ten characters lets timestamps with a date prefix parse. Null, blank or
     * malformed input yields null through runCatching instead of throwing.
     */
    private fun String?.dateOrNull(): LocalDate? = runCatching { this?.trim()?.take(10)?.let(LocalDate::parse) }.getOrNull()

    /**
     * Matches the Arabic word anywhere in the status, or the English word only as the whole
     * status, ignoring case.
     */
    private fun String.isAbsent(): Boolean {
        val s: String = this
        return s.contains("غائب", ignoreCase = true) || s.equals("absent", ignoreCase = true)
    }

    /**
     * Matches any of several spellings as substrings, including the English word, ignoring case.
     */
    private fun String.isLate(): Boolean {
        val s: String = this
        return s.contains("متأخر", ignoreCase = true) || s.contains("تاخير", ignoreCase = true) || s.contains("تأخير", ignoreCase = true) || s.contains("late", ignoreCase = true)
    }

    // Weeks start on Sunday; unknown periods match every dated record.
    private fun String?.inPeriod(period: String, today: LocalDate): Boolean {
        // Records without a parseable date never match any period, including unknown ones.
        val date = dateOrNull() ?: return false
        // All ranges include both ends. last_7_days covers today and the six days before, and
        // previous_7_days covers 13 through 7 days ago, directly before it with no overlap. Month
        // and year periods compare calendar fields, so future-dated records in the current month
        // or year also match.
        return when (period) {
            "today" -> date == today
            "yesterday" -> date == today.minusDays(1)
            "day_before_yesterday" -> date == today.minusDays(2)
            "last_7_days" -> !date.isBefore(today.minusDays(6)) && !date.isAfter(today)
            "previous_7_days" -> !date.isBefore(today.minusDays(13)) && !date.isAfter(today.minusDays(7))
            "last_30_days" -> !date.isBefore(today.minusDays(29)) && !date.isAfter(today)
            "previous_30_days" -> !date.isBefore(today.minusDays(59)) && !date.isAfter(today.minusDays(30))
            "this_week" -> date.inside(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)), 6)
            "last_week" -> date.inside(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)).minusWeeks(1), 6)
            "this_month" -> date.year == today.year && date.monthValue == today.monthValue
            "last_month" -> date.year == today.minusMonths(1).year && date.monthValue == today.minusMonths(1).monthValue
            "this_year" -> date.year == today.year
            "last_year" -> date.year == today.year - 1
            else -> true
        }
    }

    /**
     * The window runs from start through start plus extraDays inclusive, so passing 6 from a
     * Sunday covers Sunday through Saturday.
     */
    private fun LocalDate.inside(start: LocalDate, extraDays: Long): Boolean = !isBefore(start) && !isAfter(start.plusDays(extraDays))

    /**
     * Only today, yesterday and the this/last-N periods have a preceding counterpart. The
     * previous_*, last_week, last_month and last_year periods return null, which turns comparison
     * off.
     */
    private fun comparisonFallback(period: String): String? = when (period) {
        "today" -> "yesterday"
        "yesterday" -> "day_before_yesterday"
        "last_7_days" -> "previous_7_days"
        "last_30_days" -> "previous_30_days"
        "this_week" -> "last_week"
        "this_month" -> "last_month"
        "this_year" -> "last_year"
        else -> null
    }

    /**
     * Unrecognised period names get a generic current-data label, matching inPeriod's rule of
     * accepting every dated record for them.
     */
    private fun periodLabel(period: String): String = when (period) {
        "today" -> "اليوم"
        "yesterday" -> "أمس"
        "day_before_yesterday" -> "قبل أمس"
        "last_7_days" -> "آخر 7 أيام"
        "previous_7_days" -> "السبعة أيام السابقة"
        "last_30_days" -> "آخر 30 يومًا"
        "previous_30_days" -> "الثلاثين يومًا السابقة"
        "this_week" -> "هذا الأسبوع"
        "last_week" -> "الأسبوع الماضي"
        "this_month" -> "هذا الشهر"
        "last_month" -> "الشهر الماضي"
        "this_year" -> "هذه السنة"
        "last_year" -> "السنة الماضية"
        else -> "البيانات الحالية"
    }

    /**
     * Locale.US fixes the separators whatever the device locale: 1234567.891 becomes
     * "1,234,567.89".
     */
    private fun money(value: Double): String = String.format(Locale.US, "%,.2f", value)
    private fun Double.one(): String = String.format(Locale.US, "%.1f", this)
    private fun Double.two(): String = String.format(Locale.US, "%.2f", this)
    /**
     * Returns null when the denominator is within 0.0001 of zero, avoiding division by zero or
     * near zero.
     */
    private fun collectionRate(part: Double, whole: Double): Double? = if (kotlin.math.abs(whole) < 0.0001) null else part / whole * 100.0
    /**
     * Dividing by the absolute previous value keeps the sign tied to the direction of change:
     * current 50 against previous -100 gives +150.0.
     */
    private fun percentChange(current: Double, previous: Double): Double? = if (kotlin.math.abs(previous) < 0.0001) null else ((current - previous) / kotlin.math.abs(previous)) * 100.0
    private fun Double.abs(): Double = kotlin.math.abs(this)
    /**
     * A ±0.05 band counts as stable, so 0.04 prints as stable rather than as a rise, consistent
     * with one-decimal rounding.
     */
    private fun Double.signedPercent(): String = when {
        this > 0.05 -> "ارتفاع ${one()}%"
        this < -0.05 -> "انخفاض ${this.abs().one()}%"
        else -> "استقرار ${this.abs().one()}%"
    }
    /**
     * These three formatters share the same unavailable text for null, so a missing metric never
     * prints as zero.
     */
    private fun Double?.rate(): String = this?.let { "${one()}%" } ?: "غير متاح"
    private fun Double?.ratio(): String = this?.let { "${two()} مرة" } ?: "غير متاح"
    private fun Double?.percentRate(): String = this?.let { "${one()}%" } ?: "غير متاح"
}
