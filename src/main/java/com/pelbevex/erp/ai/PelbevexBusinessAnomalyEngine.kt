/*
 * Scans one snapshot of local ERP data for operational anomalies. It covers sales trends,
 * discounts, invoice values, likely duplicates, inventory, receivables, payables, scanned purchase
 * invoices and today's attendance, and returns ranked findings for a person to review. Each
 * private rule function reads the snapshot on its own and returns a list of findings. scan merges
 * those lists, removes repeats and orders them. report, dynamicSuggestions and topAlert each call
 * scan again and turn its result into report text, follow-up prompts or a single alert. No data is
 * changed; rules that depend on dates compare against LocalDate.now() at the time of the call.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.HrAttendanceRecord
import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.model.SalesInvoice
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/**
 * كاشف الشذوذ التشغيلي.
 * يفحص لقطة بيانات ERP المحلية ويقدم تنبيهات قابلة للمراجعة البشرية
 * دون تنفيذ أي أمر أو تعديل بيانات تلقائياً.
 */
object PelbevexBusinessAnomalyEngine {

    /**
     * rank drives the ordering of findings in scan and must stay unique and descending from
     * CRITICAL to LOW, while label is the display text printed in report lines.
     */
    enum class Severity(val rank: Int, val label: String) {
        CRITICAL(4, "حرج"),
        HIGH(3, "مرتفع"),
        MEDIUM(2, "متوسط"),
        LOW(1, "منخفض")
    }

    /**
     * One rule hit. code names the rule and, for per-invoice rules, carries the invoice number, so
     * several findings can share a rule. confidence is a 0–100 score used as the tie-breaker after
     * severity when sorting, and category is matched by exact string in report and
     * dynamicSuggestions to choose suggestions.
     */
    data class Finding(
        val code: String,
        val severity: Severity,
        val category: String,
        val title: String,
        val evidence: String,
        val action: String,
        val confidence: Int
    )

    /**
     * Runs every rule in a fixed order, then adds a sync finding. The collection order matters
     * only for ties, because the final sort is stable and keeps earlier rules ahead when severity
     * and confidence are equal.
     */
    fun scan(snapshot: NativeErpSnapshot): List<Finding> {
        val findings = mutableListOf<Finding>()
        findings += salesTrendFindings(snapshot)
        findings += discountFindings(snapshot)
        findings += invoiceValueFindings(snapshot)
        findings += duplicateFindings(snapshot)
        findings += inventoryFindings(snapshot)
        findings += receivableFindings(snapshot)
        findings += payableFindings(snapshot)
        findings += purchaseScanFindings(snapshot)
        findings += attendanceFindings(snapshot)
        /**
         * Any positive pending count produces a finding. The count is compared against 20 to pick
         * severity: 19 pending gives MEDIUM and 20 gives HIGH.
         */
        if (snapshot.pendingOperations > 0) {
            findings += Finding(
                code = "SYNC_PENDING",
                severity = if (snapshot.pendingOperations >= 20) Severity.HIGH else Severity.MEDIUM,
                category = "المزامنة",
                title = "عمليات مزامنة معلقة",
                evidence = "يوجد ${snapshot.pendingOperations} عملية محلية لم تُسوَّ بعد.",
                action = "راجع الاتصال والمزامنة قبل الاعتماد على التقارير النهائية أو الإقفال.",
                confidence = 100
            )
        }

        /**
         * Findings whose code, title and evidence all match are kept once. Survivors are ordered
         * by severity rank, then confidence, highest first, so index 0 is always the most severe,
         * most confident finding.
         */
        return findings
            .distinctBy { "${it.code}|${it.title}|${it.evidence}" }
            .sortedWith(
                compareByDescending<Finding> { it.severity.rank }
                    .thenByDescending { it.confidence }
            )
    }

    /**
     * Builds a text report from one scan and packages it with fixed source labels and up to four
     * follow-up suggestions into PelbevexAnalysisReport.
     */
    fun report(snapshot: NativeErpSnapshot): PelbevexAnalysisReport {
        val findings = scan(snapshot)
        val critical = findings.count { it.severity == Severity.CRITICAL }
        val high = findings.count { it.severity == Severity.HIGH }
        val medium = findings.count { it.severity == Severity.MEDIUM }
        // The score counts only the first ten findings after sorting. It can therefore raise the
        // health label even when there is no finding of that severity, for example five MEDIUM
        // findings give 55 and the label for "needs attention soon".
        val riskScore = riskScore(findings)
        // Conditions are tested top-down and the first match wins. Any CRITICAL finding, or a
        // score of 80 or more, selects the most urgent label whatever else is present.
        val healthLabel = when {
            critical > 0 || riskScore >= 80 -> "يحتاج تدخلًا عاجلًا"
            high > 0 || riskScore >= 55 -> "يحتاج انتباهًا قريبًا"
            medium > 0 || riskScore >= 30 -> "توجد نقاط تستحق المراجعة"
            findings.isNotEmpty() -> "مخاطر محدودة"
            else -> "لا توجد إشارة غير طبيعية واضحة الآن"
        }

        val answer = buildString {
            appendLine("مراقب PELBEVEX للشذوذ التشغيلي — $healthLabel")
            appendLine("• درجة المخاطر الحالية: $riskScore/100")
            if (findings.isEmpty()) {
                appendLine("• لم ترصد القواعد المحلية الحالية سلوكًا غير معتاد ذا دلالة في البيانات المتاحة.")
                appendLine("• سأستمر في اعتبار النتيجة فحصًا إرشاديًا؛ غياب التنبيه لا يعني غياب كل المخاطر.")
            } else {
                appendLine("• النتائج: ${findings.size} تنبيه (${critical} حرج، ${high} مرتفع، ${medium} متوسط).")
                appendLine("أهم التنبيهات:")
                // Only the first eight sorted findings are printed in full, so the list shows the
                // most severe ones. The remainder is reported as a count below.
                findings.take(8).forEachIndexed { index, finding ->
                    appendLine("${index + 1}. [${finding.severity.label}] ${finding.category} — ${finding.title}")
                    appendLine("   السبب: ${finding.evidence}")
                    appendLine("   المقترح: ${finding.action}")
                }
                if (findings.size > 8) {
                    appendLine("• توجد ${findings.size - 8} إشارة إضافية؛ اطلب عرض كل التنبيهات إذا أردت التفاصيل.")
                }
            }
            append("هذه إشارات مراجعة وليست اتهامًا أو إثبات احتيال، ولا ينفذ PELBEVEX أي تعديل تلقائيًا بسببها.")
        }.trim()

        val sources = listOf(
            "business-anomaly-detector-stage960",
            "erp-local-cache",
            "robust-baseline",
            "cross-module-alerts"
        )
        // The first suggestion is added whenever there is at least one finding. The others depend
        // on the exact category strings set by the rule functions, so renaming a category there
        // silently removes its suggestion here.
        val suggestions = buildList {
            findings.firstOrNull()?.let { add("اشرح لي أعلى تنبيه ولماذا ظهر") }
            if (findings.any { it.category == "المبيعات" || it.category == "الفواتير" }) {
                add("اعرض الفواتير غير الطبيعية")
            }
            if (findings.any { it.category == "المخزون" }) {
                add("ما الأصناف التي تحتاج تدخلًا الآن؟")
            }
            if (findings.any { it.category == "التحصيل" }) {
                add("رتّب لي متابعة التحصيل هذا الأسبوع")
            }
            // isEmpty here refers to the list being built, not to findings. Because a nonempty
            // findings list always adds the first suggestion, this fallback appears only when scan
            // found nothing.
            if (isEmpty()) add("أعطني الصورة التنفيذية الكاملة")
        }.distinct().take(4)

        return PelbevexAnalysisReport(answer, sources, suggestions)
    }

    /**
     * Returns a single generic prompt when the scan is clean. Otherwise it returns the generic
     * prompt, a prompt about the top alert and category-specific prompts, which is at most five
     * items, so take(5) keeps them all.
     */
    fun dynamicSuggestions(snapshot: NativeErpSnapshot): List<String> {
        val findings = scan(snapshot)
        if (findings.isEmpty()) {
            return listOf(
                "افحص أعمالي وابحث عن أي شيء غير طبيعي"
            )
        }

        return buildList {
            add("افحص أعمالي وابحث عن أي شيء غير طبيعي")
            add("ما أخطر تنبيه اكتشفته الآن؟")
            if (findings.any { it.category == "المخزون" }) add("اشرح تنبيهات المخزون")
            if (findings.any { it.category == "المبيعات" || it.category == "الفواتير" }) {
                add("اشرح تنبيهات المبيعات والفواتير")
            }
            if (findings.any { it.category == "التحصيل" || it.category == "الموردون" }) {
                add("اشرح تنبيهات الذمم والاستحقاقات")
            }
        }.distinct().take(5)
    }

    /**
     * Returns the highest-ranked finding under scan's severity-then-confidence order, or null when
     * nothing was found.
     */
    fun topAlert(snapshot: NativeErpSnapshot): Finding? = scan(snapshot).firstOrNull()

    /**
     * Compares two adjacent seven-day windows of sales totals. The current window runs from today
     * minus 6 to today inclusive, and the previous one from today minus 13 to today minus 7
     * inclusive. Invoices with unparsable dates are ignored.
     */
    private fun salesTrendFindings(snapshot: NativeErpSnapshot): List<Finding> {
        val today = LocalDate.now()
        val current = snapshot.salesInvoices.filter {
            dateOf(it.invoiceDate)?.let { date -> !date.isBefore(today.minusDays(6)) && !date.isAfter(today) } == true
        }
        val previous = snapshot.salesInvoices.filter {
            dateOf(it.invoiceDate)?.let { date ->
                !date.isBefore(today.minusDays(13)) && !date.isAfter(today.minusDays(7))
            } == true
        }
        // Each window needs at least two invoices, and the previous total must be positive. This
        // avoids dividing by zero and reacting to a single sale.
        if (current.size < 2 || previous.size < 2) return emptyList()

        val currentTotal = current.sumOf { it.total }
        val previousTotal = previous.sumOf { it.total }
        if (previousTotal <= 0.0) return emptyList()
        // Example: a current total of 7,000 against a previous 10,000 gives -30%. That passes the
        // -15% gate and maps to HIGH, because -30 <= -30.0. A drop of -14.9% returns nothing.
        val changePct = ((currentTotal - previousTotal) / previousTotal) * 100.0
        if (changePct > -15.0) return emptyList()

        val severity = when {
            changePct <= -45.0 -> Severity.CRITICAL
            changePct <= -30.0 -> Severity.HIGH
            else -> Severity.MEDIUM
        }
        return listOf(
            Finding(
                code = "SALES_7D_DROP",
                severity = severity,
                category = "المبيعات",
                title = "هبوط غير معتاد في مبيعات آخر 7 أيام",
                evidence = "المبيعات ${money(currentTotal)} ر.س مقابل ${money(previousTotal)} ر.س في السبعة أيام السابقة، بانخفاض ${one(Math.abs(changePct))}%.",
                action = "راجع الأصناف والعملاء والفروع التي انخفضت مساهمتها قبل اتخاذ قرار تسعير أو شراء.",
                confidence = if (current.size + previous.size >= 12) 92 else 82
            )
        )
    }

    /**
     * Flags sales invoices whose discount share of the subtotal is far above the typical ratio.
     * Only invoices with a positive subtotal and a positive discount enter the sample, so
     * undiscounted invoices do not pull the median down.
     */
    private fun discountFindings(snapshot: NativeErpSnapshot): List<Finding> {
        val invoiceRatios = snapshot.salesInvoices.mapNotNull { invoice ->
            if (invoice.subtotal <= 0.0 || invoice.discountTotal <= 0.0) return@mapNotNull null
            val ratio = (invoice.discountTotal / invoice.subtotal) * 100.0
            invoice to ratio
        }
        if (invoiceRatios.isEmpty()) return emptyList()
        val sortedRatios = invoiceRatios.map { it.second }.sorted()
        val median = median(sortedRatios)
        val mad = median(sortedRatios.map { abs(it - median) })
        // The threshold is the median plus four times the median absolute deviation, with that
        // margin never below 8 points and the result never below 20%. Example: ratios 5, 6, 7, 8,
        // 30 give a median of 7 and a MAD of 1, so the threshold is max(20, 7+8) = 20. The 30%
        // invoice is flagged as MEDIUM because it is under 40.
        val adaptiveThreshold = max(20.0, median + max(8.0, mad * 4.0))

        return invoiceRatios
            .filter { it.second >= adaptiveThreshold && it.second >= 20.0 }
            .sortedByDescending { it.second }
            .take(5)
            .map { (invoice, ratio) ->
                Finding(
                    code = "SALES_DISCOUNT_${invoice.invoiceNo}",
                    severity = if (ratio >= 40.0) Severity.HIGH else Severity.MEDIUM,
                    category = "المبيعات",
                    title = "خصم مرتفع يحتاج مراجعة",
                    evidence = "فاتورة ${invoice.invoiceNo.ifBlank { "بلا رقم" }} للعميل ${party(
                        invoice.customerName,
                        invoice.customerCode
                    )} تحمل خصمًا ${one(ratio)}%، بينما وسيط العينة ${one(median)}%.",
                    action = "تحقق من سبب الخصم وصلاحية المستخدم وسياسة الخصومات قبل اعتماد النتيجة المحاسبية.",
                    confidence = if (invoiceRatios.size >= 10) 90 else 78
                )
            }
    }

    /**
     * Combines up to three sales and three purchase value outliers. The stable sort by confidence
     * keeps sales ahead of purchases when their confidence is equal.
     */
    private fun invoiceValueFindings(snapshot: NativeErpSnapshot): List<Finding> {
        val sales = unusualSales(snapshot.salesInvoices)
        val purchases = unusualPurchases(snapshot.purchaseInvoices)
        return (sales + purchases)
            .sortedByDescending { it.confidence }
            .take(6)
    }

    /**
     * Needs at least five positive sales totals to form a median. An invoice is flagged only when
     * it is at least three times the median and also at least 500 above it, so small medians do
     * not turn modest invoices into alerts.
     */
    private fun unusualSales(invoices: List<SalesInvoice>): List<Finding> {
        val values = invoices.map { it.total }.filter { it > 0.0 }
        if (values.size < 5) return emptyList()
        val median = median(values.sorted())
        if (median <= 0.0) return emptyList()

        // Example with a median of 200: a 600 invoice is three times the median but only 400 above
        // it, so it is skipped. An 800 invoice is flagged MEDIUM and a 1,200 invoice, at six times
        // the median, is HIGH. Only the three largest are reported.
        return invoices
            .filter { invoice ->
                invoice.total >= median * 3.0 && invoice.total - median >= 500.0
            }
            .sortedByDescending { it.total }
            .take(3)
            .map { invoice ->
                Finding(
                    code = "SALES_VALUE_${invoice.invoiceNo}",
                    severity = if (invoice.total >= median * 6.0) Severity.HIGH else Severity.MEDIUM,
                    category = "الفواتير",
                    title = "قيمة فاتورة بيع بعيدة عن النمط المعتاد",
                    evidence = "فاتورة ${invoice.invoiceNo.ifBlank { "بلا رقم" }} بقيمة ${money(invoice.total)} ر.س، أي ${one(invoice.total / median)}× تقريبًا من وسيط فواتير البيع ${money(median)} ر.س.",
                    action = "راجع الكمية والأسعار والعميل وطريقة الدفع للتأكد أن القيمة مقصودة.",
                    confidence = if (values.size >= 15) 91 else 80
                )
            }
    }

    /**
     * Same median-multiple rule as unusualSales, applied to purchase invoice totals, with the
     * supplier named in the evidence. Keep the thresholds of the two functions aligned if one
     * changes.
     */
    private fun unusualPurchases(invoices: List<PurchaseInvoice>): List<Finding> {
        val values = invoices.map { it.total }.filter { it > 0.0 }
        if (values.size < 5) return emptyList()
        val median = median(values.sorted())
        if (median <= 0.0) return emptyList()

        return invoices
            .filter { invoice ->
                invoice.total >= median * 3.0 && invoice.total - median >= 500.0
            }
            .sortedByDescending { it.total }
            .take(3)
            .map { invoice ->
                Finding(
                    code = "PURCHASE_VALUE_${invoice.invoiceNo}",
                    severity = if (invoice.total >= median * 6.0) Severity.HIGH else Severity.MEDIUM,
                    category = "الفواتير",
                    title = "قيمة فاتورة شراء بعيدة عن النمط المعتاد",
                    evidence = "فاتورة ${invoice.invoiceNo.ifBlank { "بلا رقم" }} للمورد ${party(
                        invoice.supplierName,
                        invoice.supplierCode
                    )} بقيمة ${money(invoice.total)} ر.س، أي ${one(invoice.total / median)}× من وسيط فواتير الشراء ${money(median)} ر.س.",
                    action = "تحقق من الكميات والتكلفة والمورد ومصاريف الشراء قبل الترحيل النهائي.",
                    confidence = if (values.size >= 15) 91 else 80
                )
            }
    }

    /**
     * Groups invoices by a key made of the first ten characters of the date, the lowercased party
     * code (or name when the code is blank), the total rounded to two decimals, and a line
     * signature. Any group of two or more with a positive total is treated as a likely duplicate
     * set.
     */
    private fun duplicateFindings(snapshot: NativeErpSnapshot): List<Finding> {
        val salesGroups = snapshot.salesInvoices
            .groupBy { invoice ->
                listOf(
                    invoice.invoiceDate.take(10),
                    invoice.customerCode.ifBlank { invoice.customerName }.trim().lowercase(Locale.ROOT),
                    invoice.total.round2(),
                    salesLineSignature(invoice)
                ).joinToString("|")
            }
            .values
            .filter { it.size > 1 && it.first().total > 0.0 }

        val purchaseGroups = snapshot.purchaseInvoices
            .groupBy { invoice ->
                listOf(
                    invoice.invoiceDate.take(10),
                    invoice.supplierCode.ifBlank { invoice.supplierName }.trim().lowercase(Locale.ROOT),
                    invoice.total.round2(),
                    purchaseLineSignature(invoice)
                ).joinToString("|")
            }
            .values
            .filter { it.size > 1 && it.first().total > 0.0 }

        // At most three sales groups and three purchase groups are reported. Each finding's code
        // takes the first invoice number of its group, and the evidence lists every invoice number
        // in the group.
        return buildList {
            salesGroups.take(3).forEach { group ->
                val invoice = group.first()
                add(
                    Finding(
                        code = "DUP_SALES_${invoice.invoiceNo}",
                        severity = Severity.HIGH,
                        category = "الفواتير",
                        title = "فواتير بيع مرشحة للتكرار",
                        evidence = "${group.size} فواتير تحمل نفس التاريخ والعميل والإجمالي وبصمة السطور: ${
                            group.joinToString(", ") { it.invoiceNo.ifBlank { "بلا رقم" } }
                        }.",
                        action = "قارن المصدر ووقت الإنشاء والدفع قبل حذف أو تعديل أي فاتورة.",
                        confidence = 96
                    )
                )
            }
            purchaseGroups.take(3).forEach { group ->
                val invoice = group.first()
                add(
                    Finding(
                        code = "DUP_PURCHASE_${invoice.invoiceNo}",
                        severity = Severity.HIGH,
                        category = "الفواتير",
                        title = "فواتير شراء مرشحة للتكرار",
                        evidence = "${group.size} فواتير تحمل نفس التاريخ والمورد والإجمالي وبصمة السطور: ${
                            group.joinToString(", ") { it.invoiceNo.ifBlank { "بلا رقم" } }
                        }.",
                        action = "راجع رقم فاتورة المورد والمصدر قبل اعتماد أو حذف أي سجل.",
                        confidence = 96
                    )
                )
            }
        }
    }

    /**
     * Evaluates only products with trackInventory set and emits at most one aggregated finding per
     * condition, naming up to four example products.
     */
    private fun inventoryFindings(snapshot: NativeErpSnapshot): List<Finding> {
        val trackedProducts = snapshot.products.filter { it.trackInventory }
        // A tolerance of 0.0001 separates true negatives from floating-point noise. A quantity of
        // -0.00005 counts as out of stock, not negative.
        val negative = trackedProducts.filter { it.quantity < -0.0001 }
        val zero = trackedProducts.filter { it.quantity <= 0.0 && it.quantity >= -0.0001 }
        // Requires a positive quantity, so zero and negative products are not also reported as
        // below reorder level. A product sitting exactly at its reorder level is included.
        val belowReorder = trackedProducts.filter {
            it.reorderLevel > 0.0 && it.quantity > 0.0 && it.quantity <= it.reorderLevel
        }
        // Applies only when a maximum is set, and allows a 15% margin. With maximumStock 100, a
        // quantity of 115 passes and 116 is flagged.
        val overMax = trackedProducts.filter {
            it.maximumStock > 0.0 && it.quantity > it.maximumStock * 1.15
        }

        val findings = mutableListOf<Finding>()
        if (negative.isNotEmpty()) {
            findings += Finding(
                code = "INVENTORY_NEGATIVE",
                severity = Severity.CRITICAL,
                category = "المخزون",
                title = "مخزون سالب",
                evidence = "${negative.size} صنفًا برصيد سالب، منها: ${
                    negative.take(4).joinToString("، ") { productName(it.arabicName, it.englishName, it.code) }
                }.",
                action = "راجع حركات البيع/التحويل والجرد قبل أي إقفال أو طلب شراء جديد.",
                confidence = 100
            )
        }
        if (zero.isNotEmpty()) {
            findings += Finding(
                code = "INVENTORY_OUT",
                severity = if (zero.size >= 5) Severity.HIGH else Severity.MEDIUM,
                category = "المخزون",
                title = "أصناف نافدة",
                evidence = "${zero.size} صنفًا متتبعًا وصل إلى صفر، منها: ${
                    zero.take(4).joinToString("، ") { productName(it.arabicName, it.englishName, it.code) }
                }.",
                action = "رتب الأصناف حسب سرعة البيع وهامش الربح ثم راجع إعادة الطلب.",
                confidence = 100
            )
        }
        if (belowReorder.isNotEmpty()) {
            findings += Finding(
                code = "INVENTORY_LOW",
                severity = if (belowReorder.size >= 8) Severity.HIGH else Severity.MEDIUM,
                category = "المخزون",
                title = "مخزون تحت نقطة إعادة الطلب",
                evidence = "${belowReorder.size} صنفًا تحت/عند نقطة إعادة الطلب، منها: ${
                    belowReorder.sortedBy { it.quantity }.take(4)
                        .joinToString("، ") { productName(it.arabicName, it.englishName, it.code) }
                }.",
                action = "احسب الاحتياج وفق المبيعات والسيولة قبل إنشاء طلب الشراء.",
                confidence = 100
            )
        }
        if (overMax.isNotEmpty()) {
            findings += Finding(
                code = "INVENTORY_OVER",
                severity = Severity.MEDIUM,
                category = "المخزون",
                title = "تجاوز الحد الأعلى للمخزون",
                evidence = "${overMax.size} صنفًا تجاوز الحد الأعلى المحدد بأكثر من 15%، ما قد يجمد رأس المال.",
                action = "راجع الشراء القادم والعروض أو التحويل بين الفروع للأصناف المتراكمة.",
                confidence = 95
            )
        }

        // الركود لا يُقاس إلا إذا غطّى تاريخ المبيعات المتاح 90 يومًا على الأقل.
        val datedInvoices = snapshot.salesInvoices.mapNotNull { invoice -> dateOf(invoice.invoiceDate)?.let { invoice to it } }
        // The span runs from the earliest to the latest dated sales invoice, and it is counted
        // only when at least eight invoices have parsable dates. Otherwise it is 0 and the
        // dormancy check is skipped.
        val salesHistoryDays = if (datedInvoices.size >= 8) {
            val first = datedInvoices.minOf { it.second }
            val last = datedInvoices.maxOf { it.second }
            ChronoUnit.DAYS.between(first, last)
        } else 0L
        if (salesHistoryDays >= 90L) {
            val cutoff = LocalDate.now().minusDays(90)
            // Builds the set of product keys sold in the last 90 days. The key is the line's
            // product code, trimmed and lowercased, or its product name when the code is blank.
            val soldKeys = snapshot.salesInvoices
                .filter { invoice -> dateOf(invoice.invoiceDate)?.let { !it.isBefore(cutoff) } == true }
                .flatMap { invoice -> invoice.lines }
                .map { line -> line.productCode.trim().lowercase(Locale.ROOT).ifBlank { line.productName.trim().lowercase(Locale.ROOT) } }
                .toSet()
            // A product with positive stock is dormant when its key is missing from the sold set.
            // Its key uses the code or, when that is blank, the Arabic name, so the name fallback
            // matches only if sales lines carry the same name. Products whose key is blank are
            // never flagged.
            val dormant = trackedProducts
                .filter { it.quantity > 0.0 }
                .filter { product ->
                    val key = product.code.trim().lowercase(Locale.ROOT).ifBlank { product.arabicName.trim().lowercase(Locale.ROOT) }
                    key.isNotBlank() && key !in soldKeys
                }
            if (dormant.isNotEmpty()) {
                findings += Finding(
                    code = "INVENTORY_DORMANT_90D",
                    severity = Severity.MEDIUM,
                    category = "المخزون",
                    title = "أصناف راكدة خلال 90 يومًا",
                    evidence = "${dormant.size} صنفًا لديه رصيد حالي ولم يظهر في مبيعات آخر 90 يومًا ضمن التاريخ المتاح.",
                    action = "راجع الطلب الفعلي والتسعير والعرض قبل إعادة شراء هذه الأصناف.",
                    confidence = 88
                )
            }
        }

        return findings
    }

    /**
     * Treats a sales invoice as overdue when more than 0.005 remains unpaid and its maturity date
     * is strictly before today. The maturity date comes from maturityDate, so a missing due date
     * means 30 days after the invoice date.
     */
    private fun receivableFindings(snapshot: NativeErpSnapshot): List<Finding> {
        val today = LocalDate.now()
        val overdue = snapshot.salesInvoices.filter { invoice ->
            invoice.remainingAmount > 0.005 &&
                maturityDate(invoice.dueDate, invoice.invoiceDate)
                    ?.isBefore(today) == true
        }
        if (overdue.isEmpty()) return emptyList()

        // Negative remaining amounts are clamped to zero before summing, so credits cannot hide
        // overdue debt in the totals or in the per-customer shares.
        val overdueAmount = overdue.sumOf { it.remainingAmount.coerceAtLeast(0.0) }
        val byCustomer = overdue.groupBy {
            party(it.customerName, it.customerCode)
        }.mapValues { (_, rows) -> rows.sumOf { it.remainingAmount.coerceAtLeast(0.0) } }
        val topCustomer = byCustomer.maxByOrNull { it.value }
        // The share is the largest customer's overdue amount as a percent of all overdue. Example:
        // 7,000 of 10,000 gives 70%, which alone makes the finding HIGH.
        val topShare = if (overdueAmount > 0.0 && topCustomer != null) {
            topCustomer.value / overdueAmount * 100.0
        } else 0.0
        val hasOldOverdue = overdue.any { invoice ->
            val due = maturityDate(invoice.dueDate, invoice.invoiceDate)
            due != null && ChronoUnit.DAYS.between(due, today) >= 60L
        }

        // HIGH when any overdue invoice is at least 60 days past maturity or one customer holds at
        // least 60% of the overdue amount; otherwise MEDIUM.
        val severity = when {
            hasOldOverdue || topShare >= 60.0 -> Severity.HIGH
            else -> Severity.MEDIUM
        }
        return listOf(
            Finding(
                code = "RECEIVABLE_OVERDUE",
                severity = severity,
                category = "التحصيل",
                title = "ذمم متأخرة تحتاج متابعة",
                evidence = "${overdue.size} فاتورة متأخرة بإجمالي ${money(overdueAmount)} ر.س" +
                    topCustomer?.let { "؛ أعلى عميل ${it.key} بقيمة ${money(it.value)} ر.س (${one(topShare)}% من المتأخر)" }.orEmpty() + ".",
                action = "رتب التحصيل حسب العمر والقيمة وتركيز العميل، ولا تؤخر المتابعة للفواتير الأقدم.",
                confidence = 94
            )
        )
    }

    /**
     * Reports supplier invoices that are overdue or falling due within the next week as one
     * combined finding. It is HIGH and uses the overdue title whenever any overdue amount is
     * positive.
     */
    private fun payableFindings(snapshot: NativeErpSnapshot): List<Finding> {
        val today = LocalDate.now()
        val weekLater = today.plusDays(7)
        // The due-soon window includes both today and today plus seven, so an invoice due today is
        // counted as due soon, not overdue.
        val dueSoon = snapshot.purchaseInvoices.filter { invoice ->
            invoice.remainingAmount > 0.005 &&
                maturityDate(invoice.dueDate, invoice.invoiceDate)
                    ?.let { due -> !due.isBefore(today) && !due.isAfter(weekLater) } == true
        }
        val overdue = snapshot.purchaseInvoices.filter { invoice ->
            invoice.remainingAmount > 0.005 &&
                maturityDate(invoice.dueDate, invoice.invoiceDate)?.isBefore(today) == true
        }
        if (dueSoon.isEmpty() && overdue.isEmpty()) return emptyList()
        val overdueAmount = overdue.sumOf { it.remainingAmount.coerceAtLeast(0.0) }
        val soonAmount = dueSoon.sumOf { it.remainingAmount.coerceAtLeast(0.0) }
        return listOf(
            Finding(
                code = "PAYABLE_PRESSURE",
                severity = if (overdueAmount > 0.0) Severity.HIGH else Severity.MEDIUM,
                category = "الموردون",
                title = if (overdueAmount > 0.0) "التزامات موردين متأخرة" else "استحقاقات موردين قريبة",
                evidence = "المتأخر ${money(overdueAmount)} ر.س، والمستحق خلال 7 أيام ${money(soonAmount)} ر.س.",
                action = "اربط أولوية السداد بالسيولة والتحصيل وأهمية المورد بدل الدفع بترتيب عشوائي.",
                confidence = 94
            )
        )
    }

    private fun purchaseScanFindings(snapshot: NativeErpSnapshot): List<Finding> {
        // Only confidences from 0 to 69 count as low, so negative values are excluded along with
        // 70 and above.
        val lowConfidence = snapshot.purchaseInvoices.filter { it.scanConfidence in 0..69 }
        val warned = snapshot.purchaseInvoices.filter { it.scanWarnings.isNotEmpty() }
        if (lowConfidence.isEmpty() && warned.isEmpty()) return emptyList()
        // An invoice that has both low confidence and warnings is counted once, using its internal
        // and supplier invoice numbers together as the identity.
        val affected = (lowConfidence + warned).distinctBy { "${it.invoiceNo}|${it.supplierInvoiceNo}" }
        return listOf(
            Finding(
                code = "PURCHASE_SCAN_REVIEW",
                severity = Severity.MEDIUM,
                category = "المشتريات",
                title = "فواتير ممسوحة تحتاج تحققًا",
                evidence = "${affected.size} فاتورة شراء ممسوحة تحمل ثقة منخفضة أو تحذيرات قراءة.",
                action = "راجع اسم الصنف والكمية والسعر والضريبة مقابل صورة الفاتورة قبل اعتمادها.",
                confidence = 100
            )
        )
    }

    /**
     * Looks only at attendance records dated today and needs at least three, so one absence in a
     * tiny team does not raise an alert.
     */
    private fun attendanceFindings(snapshot: NativeErpSnapshot): List<Finding> {
        val today = LocalDate.now()
        val records = snapshot.hrAttendance.filter { dateOf(it.attendanceDate) == today }
        if (records.size < 3) return emptyList()
        val absents = records.count { it.isAbsent() }
        val lates = records.count { it.isLate() }
        val absentPct = absents.toDouble() / records.size * 100.0
        val latePct = lates.toDouble() / records.size * 100.0
        // An alert is raised when absence reaches 20% or lateness reaches 30%. Example: 1 absent
        // out of 5 is exactly 20% and is reported, as MEDIUM because it is under 40%.
        if (absentPct < 20.0 && latePct < 30.0) return emptyList()
        return listOf(
            Finding(
                code = "HR_ATTENDANCE_SPIKE",
                severity = if (absentPct >= 40.0) Severity.HIGH else Severity.MEDIUM,
                category = "الموارد البشرية",
                title = "ضغط غير معتاد في حضور اليوم",
                evidence = "من ${records.size} سجل حضور اليوم: غياب $absents (${one(absentPct)}%) وتأخير $lates (${one(latePct)}%).",
                action = "تحقق من التغطية التشغيلية والأسباب قبل إعادة توزيع المهام أو اتخاذ إجراء إداري.",
                confidence = 90
            )
        )
    }

    /**
     * Adds fixed weights for the ten highest-ranked findings. Example: one CRITICAL, two HIGH and
     * one MEDIUM give 30+40+11 = 81.
     */
    private fun riskScore(findings: List<Finding>): Int {
        if (findings.isEmpty()) return 0
        val raw = findings.take(10).sumOf { finding ->
            when (finding.severity) {
                Severity.CRITICAL -> 30
                Severity.HIGH -> 20
                Severity.MEDIUM -> 11
                Severity.LOW -> 5
            }
        }
        // Ten CRITICAL findings would sum to 300, so the result is capped to stay within 0–100.
        return raw.coerceIn(0, 100)
    }

    /**
     * The lines are sorted after being turned into key, quantity and price strings, so two
     * invoices with the same lines in a different order produce the same signature.
     */
    private fun salesLineSignature(invoice: SalesInvoice): String = invoice.lines
        .map { line ->
            val key = line.productCode.ifBlank { line.productName }.trim().lowercase(Locale.ROOT)
            "$key:${line.quantity.round2()}:${line.unitPrice.round2()}"
        }
        .sorted()
        .joinToString(";")

    /**
     * Purchase counterpart of salesLineSignature. It uses unitCost in place of unitPrice so that
     * duplicate keys compare cost per unit.
     */
    private fun purchaseLineSignature(invoice: PurchaseInvoice): String = invoice.lines
        .map { line ->
            val key = line.productCode.ifBlank { line.productName }.trim().lowercase(Locale.ROOT)
            "$key:${line.quantity.round2()}:${line.unitCost.round2()}"
        }
        .sorted()
        .joinToString(";")

    /**
     * Every date-based rule goes through this helper. An unparsable date yields null, and the
     * affected invoice or record is then skipped by those rules.
     */
    private fun dateOf(raw: String): LocalDate? = raw.toLocalDateOrNull()

    /**
     * Parses only the first ten characters as an ISO yyyy-MM-dd date, so a value carrying a time
     * suffix still parses. Any failure becomes null instead of an exception.
     */
    private fun String.toLocalDateOrNull(): LocalDate? = try {
        LocalDate.parse(trim().take(10))
    } catch (_: Throwable) {
        null
    }

    /**
     * An explicit due date wins. Without a parsable one, the invoice date plus 30 days is used,
     * and if neither parses the result is null and the invoice is never counted as due.
     */
    private fun maturityDate(explicitDue: String, invoiceDate: String): LocalDate? =
        explicitDue.toLocalDateOrNull() ?: invoiceDate.toLocalDateOrNull()?.plusDays(30)

    /**
     * Matches the Arabic word anywhere in the status, but the English word only as the whole
     * status, ignoring case.
     */
    private fun HrAttendanceRecord.isAbsent(): Boolean =
        status.contains("غائب", ignoreCase = true) || status.equals("absent", ignoreCase = true)

    private fun HrAttendanceRecord.isLate(): Boolean =
        status.contains("متأخر", ignoreCase = true) ||
            status.contains("تأخير", ignoreCase = true) ||
            status.contains("تاخير", ignoreCase = true) ||
            status.contains("late", ignoreCase = true)

    /**
     * Falls back from name to code to a fixed placeholder, so grouping and evidence text never get
     * an empty party.
     */
    private fun party(name: String, code: String): String =
        name.trim().ifBlank { code.trim().ifBlank { "غير مسمى" } }

    /**
     * Prefers the Arabic name, then the English name, then the code. Unlike the names, the code is
     * not trimmed before the blank check.
     */
    private fun productName(ar: String, en: String, code: String): String =
        ar.trim().ifBlank { en.trim().ifBlank { code.ifBlank { "صنف غير مسمى" } } }

    /**
     * Sorts its own copy, so callers may pass unsorted values. Even-sized lists average the two
     * middle values, for example 2, 4, 6, 8 gives 5, and an empty list gives 0.0.
     */
    private fun median(values: List<Double>): Double {
        if (values.isEmpty()) return 0.0
        val sorted = values.sorted()
        val middle = sorted.size / 2
        return if (sorted.size % 2 == 0) (sorted[middle - 1] + sorted[middle]) / 2.0 else sorted[middle]
    }

    /**
     * Locale.US fixes the decimal point, so the strings built into duplicate keys and signatures
     * compare the same on every device locale.
     */
    private fun Double.round2(): String = String.format(Locale.US, "%.2f", this)

    /**
     * Two decimals with US thousands separators, for example 12345.6 becomes 12,345.60.
     */
    private fun money(value: Double): String = String.format(Locale.US, "%,.2f", value)

    /**
     * One decimal, used for percentages and multiples in evidence text, for example 33.333 becomes
     * 33.3.
     */
    private fun one(value: Double): String = String.format(Locale.US, "%.1f", value)
}
