/*
 * Builds read-only Arabic cash and affordability reports from an ERP snapshot. digitalCfo clamps
 * the horizon and tries to pull a purchase amount out of the prompt. A positive amount goes to
 * purchaseDecision, which compares paying now, splitting 50/50 and deferring. Otherwise
 * financialCockpit summarizes the financial position. Both rely on cashWindow, which projects cash
 * from today over N days using cash and bank balances, open invoices due in the window and
 * prorated basic salaries, then derives a reserve target and free capacity. Nothing is cached, so
 * each call recomputes from the snapshot and the current system date.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.FinancialManagementProjection
import com.pelbevex.erp.data.model.toHrDashboardProjection
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate
import java.util.Locale

object PelbevexDigitalCfoEngine {
    fun digitalCfo(
        snapshot: NativeErpSnapshot,
        prompt: String,
        requestedHorizonDays: Int = 30
    ): PelbevexAnalysisReport {
        // The horizon is clamped to 7..180 days, so a request of 365 becomes 180 and a request of
        // 0 becomes 7.
        val horizon = requestedHorizonDays.coerceIn(7, 180)
        val amount = extractDecisionAmount(prompt)

        // extractDecisionAmount drops values under 100, so a prompt that only mentions something
        // like "30 days" falls through to the general cockpit.
        return if (amount != null && amount > 0.0) {
            purchaseDecision(snapshot, amount, horizon)
        } else {
            financialCockpit(snapshot, horizon)
        }
    }

    private fun financialCockpit(snapshot: NativeErpSnapshot, horizon: Int): PelbevexAnalysisReport {
        val projection = FinancialManagementProjection.dashboard(snapshot)
        val window = cashWindow(snapshot, horizon)
        val debtToAssets = projection.liabilitiesToAssets
        val netMargin = projection.netMargin
        // The trial balance counts as balanced whenever the reported difference is at most 0.01.
        val trialBalanced = projection.trialDifference <= 0.01

        val body = buildString {
            appendLine("Digital CFO — الصورة المالية التنفيذية خلال $horizon يومًا:")
            appendLine("1) السيولة والقدرة على القرار")
            appendLine("• نقدية وبنوك حالية ${money(window.openingCash)} ر.س.")
            appendLine("• تحصيلات متوقعة/مستحقة ${money(window.collections)} ر.س، ومدفوعات موردين ${money(window.supplierPayments)} ر.س، ورواتب أساسية محسوبة ${money(window.salaries)} ر.س.")
            appendLine("• الرصيد السيناريوي قبل أي قرار جديد ${money(window.beforeDecision)} ر.س.")
            appendLine("• احتياطي تشغيلي محافظ ${money(window.reserveTarget)} ر.س؛ قدرة شراء/التزام إضافية استرشادية دون كسر الاحتياطي ${money(window.freeCapacity)} ر.س.")
            appendLine("2) المركز المالي")
            appendLine("• الأصول ${money(projection.assets)} ر.س، الالتزامات ${money(projection.liabilities)} ر.س، حقوق الملكية ${money(projection.equity)} ر.س.")
            appendLine("• رأس المال العامل ${money(projection.workingCapital)} ر.س، ونسبة التداول ${ratio(projection.currentRatio)}.")
            appendLine("• نتيجة الفترة ${money(projection.netResult)} ر.س، وهامش صافي الربح ${pctNullable(netMargin)}، ونسبة الالتزامات إلى الأصول ${pctNullable(debtToAssets)}.")
            appendLine("3) جودة القرار")
            appendLine("• تغطية تواريخ استحقاق الذمم المدينة ${percent(window.receivableCoverage)}، والدائنة ${percent(window.payableCoverage)}.")
            appendLine("• ميزان المراجعة ${if (trialBalanced) "متزن ضمن هامش 0.01" else "يحتاج مراجعة؛ الفرق ${money(projection.trialDifference)} ر.س"}.")
            appendLine("4) قراءة CFO")
            appendLine(financialReading(
                currentRatio = projection.currentRatio,
                workingCapital = projection.workingCapital,
                freeCapacity = window.freeCapacity,
                netResult = projection.netResult
            ))
            appendLine("اسألني مثلًا: «هل أستطيع شراء بضاعة بـ120000 خلال 30 يومًا؟» وسأقارن الشراء الآن، التقسيط 50/50، وتأجيل 14 يومًا دون تنفيذ أي عملية مالية.")
        }.trim()

        return PelbevexAnalysisReport(
            message = body,
            tools = listOf(
                "digital-cfo-stage964",
                "financial-dashboard",
                "due-date-cash-window",
                "working-capital",
                "operating-reserve",
                "scenario-decision-support"
            ),
            suggestions = listOf(
                "هل أستطيع شراء بضاعة بـ120000 خلال 30 يومًا؟",
                "كم أستطيع الالتزام به دون ضغط على السيولة؟",
                "قارن لي الشراء الآن والتقسيط والتأجيل"
            )
        )
    }

    private fun purchaseDecision(
        snapshot: NativeErpSnapshot,
        amount: Double,
        horizon: Int
    ): PelbevexAnalysisReport {
        val fullWindow = cashWindow(snapshot, horizon)
        // The horizon is at least 7, so the near window is always 7..14 days long and never longer
        // than the full horizon.
        val nearWindow = cashWindow(snapshot, minOf(14, horizon))
        // Each near-window scenario subtracts what leaves before day 14. Pay-now subtracts the
        // full amount, split subtracts half and defer subtracts nothing.
        val payNearBalance = nearWindow.beforeDecision - amount
        val splitNearBalance = nearWindow.beforeDecision - (amount * 0.50)
        val deferNearBalance = nearWindow.beforeDecision
        val fullBalance = fullWindow.beforeDecision - amount
        val reserve = fullWindow.reserveTarget
        val gap = reserve - fullBalance
        // Coverage is the number of times free capacity covers the amount. digitalCfo only passes
        // positive amounts, so the zero guard just avoids a division by zero.
        val coverage = if (amount <= 0.0) 0.0 else fullWindow.freeCapacity / amount
        // Branch order matters: deficit first, then reserve breach, then thin margin. Example:
        // beforeDecision 200,000, amount 120,000 and reserve 30,000 give fullBalance 80,000,
        // freeCapacity 170,000 and coverage about 1.42, which lands in the last case.
        val gate = when {
            fullBalance < 0.0 -> "غير مغطى ضمن البيانات المسجلة"
            fullBalance < reserve -> "ممكن حسابيًا لكنه يضغط الاحتياطي التشغيلي"
            coverage < 1.20 -> "مغطى بهامش محدود"
            else -> "مغطى بهامش تشغيلي أعلى من الاحتياطي"
        }
        // The first matching rule wins. The split advice only appears when paying in full within
        // the near window goes negative but paying half does not.
        val recommendation = when {
            fullBalance < 0.0 -> "التأجيل أو خفض قيمة الطلب؛ الدفع الكامل يولد عجزًا سيناريويًا."
            payNearBalance < 0.0 && splitNearBalance >= 0.0 -> "التقسيط 50/50 يقلل خطر فجوة السيولة القصيرة مقارنة بالدفع الكامل الآن."
            // This rule fires when pay-now leaves short-term cash below 35% of the reserve.
            // Example: with a reserve of 30,000, any near balance under 10,500.
            payNearBalance < 0.35 * reserve && deferNearBalance > payNearBalance -> "تأجيل الدفع 14 يومًا يحافظ على سيولة قصيرة الأجل أعلى، إذا كان المورد والمخزون يسمحان بذلك."
            fullBalance < reserve -> "تقليل الطلب أو تقسيمه أفضل من استهلاك الاحتياطي التشغيلي كاملًا."
            else -> "الدفع الكامل لا يكسر الاحتياطي وفق البيانات الحالية، مع بقاء البنود غير المسجلة خارج السيناريو."
        }

        val body = buildString {
            appendLine("Digital CFO — قرار شراء بقيمة ${money(amount)} ر.س خلال $horizon يومًا:")
            appendLine("• الرصيد السيناريوي قبل القرار ${money(fullWindow.beforeDecision)} ر.س؛ الاحتياطي التشغيلي المستهدف ${money(reserve)} ر.س.")
            appendLine("• بعد دفع كامل القيمة ضمن الفترة: ${money(fullBalance)} ر.س. الحالة: $gate.")
            // The gap line is printed only when the post-purchase balance falls short of the
            // reserve target.
            if (gap > 0.0) appendLine("• الفجوة عن الاحتياطي المستهدف ${money(gap)} ر.س.")
            appendLine("مقارنة السيناريوهات على نافذة ${nearWindow.days} يومًا:")
            appendLine("1. شراء/دفع الآن: سيولة قصيرة الأجل ${money(payNearBalance)} ر.س.")
            appendLine("2. تقسيم 50/50: سيولة قصيرة الأجل بعد الدفعة الأولى ${money(splitNearBalance)} ر.س؛ الدفعة الثانية ${money(amount * 0.50)} ر.س لاحقًا.")
            appendLine("3. تأجيل 14 يومًا: تبقى السيولة القصيرة قبل الدفع ${money(deferNearBalance)} ر.س.")
            appendLine("قراءة CFO: $recommendation")
            appendLine("مصادر الحساب: النقدية/البنوك، الذمم ذات الاستحقاق، الموردون، الرواتب الأساسية، ورأس المال العامل من ERP المحلي.")
            appendLine("هذا تحليل Read-only ولا ينشئ أمر شراء أو دفعة أو قيدًا. أي تنفيذ يبقى عبر Agent وبموافقة صريحة منفصلة.")
        }.trim()

        return PelbevexAnalysisReport(
            message = body,
            tools = listOf(
                "digital-cfo-stage964",
                "purchase-affordability",
                "cash-scenario-comparison",
                "operating-reserve",
                "due-date-coverage",
                "read-only-decision-support"
            ),
            suggestions = listOf(
                "قارن تقسيم طلب ${money(amount)} ر.س على دفعتين 50/50",
                "ما الحد الأقصى الذي أستطيع شراءه دون كسر الاحتياطي؟",
                "اعمل لي خطة شراء ذكية"
            )
        )
    }

    private fun cashWindow(snapshot: NativeErpSnapshot, days: Int): CashWindow {
        // The window starts at the device's current date. Only the end bound filters due dates, so
        // overdue invoices are included in full.
        val today = LocalDate.now()
        val end = today.plusDays(days.toLong())
        val projection = FinancialManagementProjection.dashboard(snapshot)
        // Balances of 0.005 or less are treated as settled and are left out of both the sums and
        // the coverage counts.
        val receivables = snapshot.salesInvoices.filter { it.remainingAmount > 0.005 }
        val explicitReceivableDates = receivables.count { dateOf(it.dueDate) != null }
        // A missing or unparsable due date falls back to invoice date plus 30 days. An invoice
        // with neither date contributes nothing but still lowers receivable coverage.
        val collections = receivables.sumOf { invoice ->
            val due = dateOf(invoice.dueDate)
                ?: dateOf(invoice.invoiceDate)?.plusDays(30)
            if (due != null && !due.isAfter(end)) invoice.remainingAmount.coerceAtLeast(0.0) else 0.0
        }
        val payables = snapshot.purchaseInvoices.filter { it.remainingAmount > 0.005 }
        val explicitPayableDates = payables.count { dateOf(it.dueDate) != null }
        // Payables follow the same rules as receivables, including the 30-day fallback and the
        // inclusion of overdue amounts.
        val payments = payables.sumOf { invoice ->
            val due = dateOf(invoice.dueDate)
                ?: dateOf(invoice.invoiceDate)?.plusDays(30)
            if (due != null && !due.isAfter(end)) invoice.remainingAmount.coerceAtLeast(0.0) else 0.0
        }
        val monthlySalary = snapshot.employees.toHrDashboardProjection().monthlyBasicSalaryTotal
        // Salaries are prorated on a 30-day month. A monthly basic total of 60,000 over a 14-day
        // window gives 28,000.
        val salaries = monthlySalary * (days / 30.0)
        val beforeDecision = projection.cashAndBank + collections - payments - salaries
        // The reserve is the larger of half a month's salary or 10% of the window's outflows.
        // Example: monthly salary 60,000, payments 100,000 and 30-day salaries 60,000 give
        // max(30,000, 16,000) = 30,000.
        val reserve = maxOf(0.50 * monthlySalary, (payments + salaries) * 0.10).coerceAtLeast(0.0)
        // Free capacity is floored at zero. Coverage ratios report 1.0 when there are no open
        // invoices of that kind.
        return CashWindow(
            days = days,
            openingCash = projection.cashAndBank,
            collections = collections,
            supplierPayments = payments,
            salaries = salaries,
            beforeDecision = beforeDecision,
            reserveTarget = reserve,
            freeCapacity = (beforeDecision - reserve).coerceAtLeast(0.0),
            receivableCoverage = if (receivables.isEmpty()) 1.0 else explicitReceivableDates.toDouble() / receivables.size,
            payableCoverage = if (payables.isEmpty()) 1.0 else explicitPayableDates.toDouble() / payables.size
        )
    }

    private fun extractDecisionAmount(raw: String): Double? {
        // Eastern Arabic and Persian digits become ASCII and commas are removed, so "١٢٠,٠٠٠"
        // becomes "120000" before matching.
        val normalized = normalizeDigits(raw).replace(",", "")
        // Amounts written with a thousand/million word take precedence over bare numbers.
        Regex("""(\d+(?:\.\d+)?)\s*(الف|ألف|آلاف|مليون|ملايين)""", RegexOption.IGNORE_CASE)
            .findAll(normalized)
            .mapNotNull { match ->
                val value = match.groupValues[1].toDoubleOrNull() ?: return@mapNotNull null
                val unit = match.groupValues[2]
                // Million words multiply by 1,000,000 and thousand words by 1,000. Example: "1.5
                // مليون" becomes 1,500,000 and "120 ألف" becomes 120,000. The largest scaled value
                // wins.
                if (unit.contains("مليون") || unit.startsWith("ملاي")) value * 1_000_000.0 else value * 1_000.0
            }
            .toList()
            .let { scaled -> if (scaled.isNotEmpty()) return scaled.maxOrNull() }

        // Bare numbers are used only when no scaled amount was found. Example: in "120000 خلال 30
        // يومًا" the value 30 is dropped because it is followed by a day word and is under 100,
        // leaving 120000.
        return Regex("""\d+(?:\.\d+)?""").findAll(normalized)
            .mapNotNull { match ->
                val tail = normalized.substring(match.range.last + 1, minOf(normalized.length, match.range.last + 13)).trim()
                if (tail.startsWith("يوم") || tail.startsWith("أيام") || tail.startsWith("ايام") || tail.startsWith("%") || tail.startsWith("٪")) null
                else match.value.toDoubleOrNull()
            }
            .filter { it >= 100.0 }
            .toList()
            .maxOrNull()
    }

    /**
     * Only the first ten characters are parsed as an ISO yyyy-MM-dd date, so a trailing time part
     * is ignored. Unparsable input yields null.
     */
    private fun dateOf(raw: String): LocalDate? = runCatching { LocalDate.parse(raw.trim().take(10)) }.getOrNull()
    /**
     * Each digit is offset from its script's zero, so '٣' maps to '3'. All other characters pass
     * through unchanged.
     */
    private fun normalizeDigits(value: String): String = value.map { char ->
        when (char) {
            in '٠'..'٩' -> '0' + (char - '٠')
            in '۰'..'۹' -> '0' + (char - '۰')
            else -> char
        }
    }.joinToString("")

    /**
     * Money is formatted with grouping and two decimals in US format, for example 1234.5 becomes
     * "1,234.50".
     */
    private fun money(value: Double): String = String.format(Locale.US, "%,.2f", value)
    private fun ratio(value: Double?): String = value?.let { String.format(Locale.US, "%.2f", it) } ?: "غير متاحة"
    /**
     * The value is printed as-is with a percent sign and no scaling, unlike percent below, which
     * expects a 0..1 fraction.
     */
    private fun pctNullable(value: Double?): String = value?.let { String.format(Locale.US, "%.1f%%", it) } ?: "غير متاح"
    /**
     * The fraction is clamped to 0..1 before scaling, so 0.75 prints "75%" and 1.3 prints "100%".
     */
    private fun percent(value: Double): String = String.format(Locale.US, "%.0f%%", value.coerceIn(0.0, 1.0) * 100.0)
    /**
     * Up to four warning flags are collected. A null current ratio raises no flag, and zero free
     * capacity counts as a risk.
     */
    private fun financialReading(currentRatio: Double?, workingCapital: Double, freeCapacity: Double, netResult: Double): String {
        val risks = buildList {
            if (currentRatio != null && currentRatio < 1.0) add("نسبة التداول أقل من 1")
            if (workingCapital < 0.0) add("رأس المال العامل سالب")
            if (freeCapacity <= 0.0) add("لا توجد سعة إضافية فوق الاحتياطي في السيناريو الحالي")
            if (netResult < 0.0) add("نتيجة الفترة سالبة")
        }
        return if (risks.isEmpty()) {
            "لا تظهر إشارة ضغط رئيسية من المؤشرات الأربع المستخدمة، لكن القرار النهائي يجب أن يراعي التزامات أو مواسم غير مسجلة في ERP."
        } else {
            "نقاط تحتاج انتباهًا قبل التزام جديد: ${risks.joinToString("؛ ")}."
        }
    }

    /**
     * CashWindow holds one projection, in which beforeDecision equals openingCash plus collections
     * minus supplierPayments minus salaries.
     */
    private data class CashWindow(
        val days: Int,
        val openingCash: Double,
        val collections: Double,
        val supplierPayments: Double,
        val salaries: Double,
        val beforeDecision: Double,
        val reserveTarget: Double,
        val freeCapacity: Double,
        val receivableCoverage: Double,
        val payableCoverage: Double
    )
}
