/*
 * Turns a NativeErpSnapshot of locally cached HR data into Arabic text reports on headcount,
 * attendance exceptions, payroll cost and trend, leave coverage, document expiry and staffing
 * pressure. Each public method filters the snapshot lists by a period or by the current date, and
 * counts or sums them through shared private helpers: status classifiers, date parsing, period
 * windows and active-employee filtering. It then formats the result with buildString into an
 * HrReport carrying tool tags and follow-up prompts. Employee numbers are matched across lists
 * after trimming and lowercasing with Locale.ROOT. The object keeps no state, and every call reads
 * the clock again, so the same snapshot yields different reports on different days.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.HrAttendanceRecord
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.data.model.HrPayrollRecord
import com.pelbevex.erp.data.model.buildHrAdvancedProjection
import com.pelbevex.erp.data.model.toHrDashboardProjection
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlin.math.abs

object PelbevexHrIntelligenceEngine {
    /**
     * Result of every report: message is multi-line text, tools is a fixed list of tags for the
     * report that produced it, and suggestions are follow-up question prompts.
     */
    data class HrReport(
        val message: String,
        val tools: List<String>,
        val suggestions: List<String>
    )

    /**
     * Per-employee tally built by rankedAttendance. The counters are var because one instance is
     * mutated in place as each attendance row for that employee is read.
     */
    internal data class AttendanceScore(
        val employeeNo: String,
        val employeeName: String,
        var absent: Int = 0,
        var late: Int = 0,
        var earlyLeave: Int = 0,
        var rows: Int = 0
    ) {
        /**
         * Weights are absence 3, late 2 and early leave 1. For example, one absence plus one late
         * row scores 5, while two early leaves alone score 2.
         */
        val riskScore: Int get() = absent * 3 + late * 2 + earlyLeave
    }

    /**
     * Only attendance and payroll follow requestedPeriod. Headcount, document, leave and coverage
     * figures always reflect the current snapshot and today's date.
     */
    fun overview(snapshot: NativeErpSnapshot, requestedPeriod: String = "this_month"): HrReport {
        // Only "current" is rewritten. Any unrecognised value passes through, which makes inPeriod
        // and payrollRowsForPeriod keep every row and makes periodLabel fall back to its generic
        // label.
        val period = normalizePeriod(requestedPeriod)
        val dashboard = snapshot.employees.toHrDashboardProjection()
        val advanced = buildHrAdvancedProjection(
            snapshot.hrDocuments,
            snapshot.hrLeaves,
            snapshot.hrLoans,
            snapshot.hrRewards,
            snapshot.hrPerformanceReviews,
            snapshot.hrAttendance,
            snapshot.hrBiometricDevices
        )
        val attendanceRows = attendanceRows(snapshot, period)
        val absent = attendanceRows.count { isAbsent(it.status) }
        val late = attendanceRows.count { isLate(it.status) }
        val activeRows = activeEmployees(snapshot)
        val payrollRows = payrollRowsForPeriod(snapshot, period)
        // Each row's net salary is clamped to zero before summing, so a negative row cannot lower
        // the total.
        val payrollNet = payrollRows.sumOf { it.netSalary.coerceAtLeast(0.0) }
        // Cost is basic plus allowances, clamped per row in the same way as net.
        val payrollCost = payrollRows.sumOf { (it.basicSalary + it.allowances).coerceAtLeast(0.0) }
        // rankedAttendance sorts by descending score and drops zero scores, so this is the
        // highest-risk employee, or null when nobody has an exception in the period.
        val topRisk = rankedAttendance(snapshot, period).firstOrNull()
        val expiredDocs = advanced.expiredDocuments
        // A null daysUntilExpiry becomes Long.MAX_VALUE and so falls outside 0..60. Negative
        // values are excluded as well, so only documents due today through 60 days ahead are
        // counted here.
        val expiringDocs = snapshot.hrDocuments.count { (it.daysUntilExpiry ?: Long.MAX_VALUE) in 0..60 }
        val pendingLeaves = advanced.pendingLeaves
        val coverageRisks = leaveCoverageRisks(snapshot)
        // Lines are added in fixed severity order. The closing fallback line is added only when
        // none of the checks produced a line.
        val priorities = buildList {
            if (expiredDocs > 0) add("[عاجل] توجد $expiredDocs وثيقة موظف منتهية وتحتاج مراجعة بشرية وتجديدًا حسب السياسة.")
            if (expiringDocs > 0) add("[تنبيه] توجد $expiringDocs وثيقة ستنتهي خلال 60 يومًا.")
            if (pendingLeaves > 0) add("[متابعة] توجد $pendingLeaves إجازة معلقة؛ راجع أثرها على التغطية قبل الاعتماد.")
            if (coverageRisks.isNotEmpty()) add("[تغطية تشغيلية] توجد ${coverageRisks.size} حالة/مجموعة إجازات قد ترفع ضغط التغطية في القسم أو الفرع.")
            // The threshold of 4 admits, for example, two late rows (4) or one absence plus one
            // early leave (4), but not a single absence (3).
            if (topRisk != null && topRisk.riskScore >= 4) add("[حضور] أعلى مؤشر متابعة في ${periodLabel(period)}: ${topRisk.employeeName} (غياب ${topRisk.absent}، تأخير ${topRisk.late}). هذا مؤشر للمراجعة وليس قرارًا عقابيًا.")
            // isEmpty refers to the list being built by buildList, not to any snapshot data.
            if (isEmpty()) add("لا تظهر إشارة HR حرجة من البيانات المحلية الحالية؛ استمر في متابعة الحضور والاستحقاقات والتغطية.")
        }
        val msg = buildString {
            appendLine("ذكاء الموارد البشرية — ${periodLabel(period)}:")
            appendLine("• الموظفون ${dashboard.totalEmployees}، النشطون ${dashboard.activeEmployees}، الرواتب الأساسية الشهرية ${money(dashboard.monthlyBasicSalaryTotal)} ر.س.")
            appendLine("• سجلات الحضور في الفترة ${attendanceRows.size}: غياب $absent، تأخير $late.")
            // With no payroll rows for the period, no net figure is produced; unlike payrollCost,
            // this method does not project from basic salaries.
            if (payrollRows.isNotEmpty()) {
                appendLine("• مسيرات الرواتب في الفترة ${payrollRows.size}: تكلفة أساسي+بدلات ${money(payrollCost)} ر.س، وصافي ${money(payrollNet)} ر.س.")
            } else {
                appendLine("• لا توجد مسيرات رواتب منفصلة موثقة للفترة المطلوبة؛ لن أخمّن صافي الرواتب.")
            }
            appendLine("• الإجازات المعلقة ${advanced.pendingLeaves}، الوثائق المنتهية ${advanced.expiredDocuments}، والتي تنتهي خلال 60 يومًا $expiringDocs.")
            // Blank departments and branches collapse into one "unspecified" bucket before
            // distinct, so that bucket counts as at most one department or one branch.
            appendLine("• التوزيع: ${activeRows.size} موظف نشط عبر ${activeRows.map { it.department.ifBlank { "غير محدد" } }.distinct().size} قسم و${activeRows.map { it.branch.ifBlank { "غير محدد" } }.distinct().size} فرع.")
            appendLine("الأولويات:")
            // The list above holds at most six lines, so this cap does not currently drop any.
            priorities.take(6).forEach { appendLine("• $it") }
        }.trim()
        return HrReport(
            message = msg,
            tools = listOf("erp-local-cache", "hr-intelligence-stage917", "attendance-patterns", "payroll-grounding", "leave-coverage", "document-expiry"),
            suggestions = listOf("من أكثر الموظفين غيابًا أو تأخيرًا هذا الشهر؟", "حلّل تكلفة الرواتب حسب القسم", "ما العقود أو الوثائق التي ستنتهي قريبًا؟")
        )
    }

    /**
     * Applies the same period rules as overview and additionally reports early-leave counts. It
     * lists up to eight ranked employees.
     */
    fun attendanceRisk(snapshot: NativeErpSnapshot, requestedPeriod: String = "this_month"): HrReport {
        val period = normalizePeriod(requestedPeriod)
        val rows = attendanceRows(snapshot, period)
        // rankedAttendance filters the attendance rows again with the same period. Rows whose
        // employee number and name are both blank count in the totals but never appear in the
        // ranking.
        val ranked = rankedAttendance(snapshot, period)
        val msg = buildString {
            appendLine("تحليل الحضور والانصراف — ${periodLabel(period)}:")
            if (rows.isEmpty()) {
                appendLine("• لا توجد سجلات حضور موثقة في الفترة المطلوبة؛ لن أخمّن أسماء أو معدلات.")
            } else {
                val absent = rows.count { isAbsent(it.status) }
                val late = rows.count { isLate(it.status) }
                val early = rows.count { isEarlyLeave(it.status) }
                appendLine("• السجلات ${rows.size}، الغياب $absent، التأخير $late، والخروج المبكر $early.")
                // This branch is reached when rows exist but none of them is classified as absent,
                // late or early leave.
                if (ranked.isEmpty()) {
                    appendLine("• لا توجد حالات غياب/تأخير/خروج مبكر مصنفة في البيانات الحالية.")
                } else {
                    appendLine("أعلى حالات المتابعة (ليست قرارات عقابية):")
                    ranked.take(8).forEachIndexed { index, row ->
                        appendLine("${index + 1}. ${row.employeeName} — غياب ${row.absent}، تأخير ${row.late}, خروج مبكر ${row.earlyLeave}.")
                    }
                }
                appendLine("• يجب تفسير كل حالة وفق سياسة المنشأة والإجازات المعتمدة والعمل الميداني قبل اتخاذ أي إجراء.")
            }
        }.trim()
        return HrReport(msg, listOf("erp-local-cache", "hr-attendance-risk-stage917"), listOf("من الأكثر غيابًا هذا الشهر؟", "من الأكثر تأخيرًا هذا الشهر؟", "حلّل الموارد البشرية هذا الشهر"))
    }

    /**
     * Always covers the current calendar month. The dimension is matched case-insensitively, and
     * any value other than branch or position falls back to department.
     */
    fun payrollCost(snapshot: NativeErpSnapshot, dimension: String = "department"): HrReport {
        // YearMonth.toString gives year-month text, so startsWith matches any payroll period that
        // begins with that prefix, whatever follows it.
        val current = YearMonth.now().toString()
        val roster = snapshot.hrPayroll.filter { it.period.startsWith(current) }
        // Lookup map for grouping. If two employees share a normalised number, associateBy keeps
        // the last one.
        val employeesByNo = snapshot.employees.associateBy { it.employeeNo.trim().lowercase(Locale.ROOT) }
        val normalizedDimension = when (dimension.lowercase(Locale.ROOT)) {
            "branch" -> "branch"
            "position" -> "position"
            else -> "department"
        }
        // Without payroll runs for this month, project from the basic salaries of active employees.
        val rows = roster.ifEmpty {
            // Projected rows use a "projection-" id and the current month as their period, and
            // take the employee's basic salary as their amounts. They exist only for this report
            // and are never written back.
            activeEmployees(snapshot)
                .map { employee ->
                    HrPayrollRecord(
                        "projection-${employee.employeeNo}",
                        employee.employeeNo,
                        employee.fullName,
                        current,
                        employee.basicSalary,
                        0.0,
                        0.0,
                        employee.basicSalary,
                        "إسقاط من الراتب الأساسي"
                    )
                }
        }
        // Rows whose employee number has no matching employee, or whose chosen field is blank,
        // fall into the "unspecified" group.
        val groups = rows.groupBy { row ->
            val employee = employeesByNo[row.employeeNo.trim().lowercase(Locale.ROOT)]
            when (normalizedDimension) {
                "branch" -> employee?.branch.orEmpty()
                "position" -> employee?.position.orEmpty()
                else -> employee?.department.orEmpty()
            }.ifBlank { "غير محدد" }
        }.map { (label, values) ->
            val cost = values.sumOf { (it.basicSalary + it.allowances).coerceAtLeast(0.0) }
            val net = values.sumOf { it.netSalary.coerceAtLeast(0.0) }
            // Each group becomes a triple of (label, cost, net) paired with its row count. Groups
            // are then ordered by cost, highest first.
            Triple(label, cost, net) to values.size
        }.sortedByDescending { it.first.second }
        val dimensionLabel = when (normalizedDimension) { "branch" -> "الفرع"; "position" -> "الوظيفة"; else -> "القسم" }
        // Drives the disclaimer line. groups can only be empty when there is no current payroll
        // and also no active employee to project from.
        val projection = roster.isEmpty()
        val msg = buildString {
            appendLine("تحليل تكلفة الرواتب حسب $dimensionLabel — $current:")
            if (groups.isEmpty()) {
                appendLine("• لا توجد بيانات موظفين/رواتب محلية كافية.")
            } else {
                if (projection) appendLine("• لا توجد مسيرات رواتب للشهر الحالي؛ القيم التالية إسقاط تشغيلي من الرواتب الأساسية للموظفين النشطين وليست مسيرًا معتمدًا.")
                // Only the twelve costliest groups are printed.
                groups.take(12).forEachIndexed { index, row ->
                    appendLine("${index + 1}. ${row.first.first} — ${row.second} موظف/سجل، التكلفة ${money(row.first.second)} ر.س، الصافي ${money(row.first.third)} ر.س.")
                }
            }
        }.trim()
        return HrReport(msg, listOf("erp-local-cache", "hr-payroll-cost-stage917"), listOf("هل زادت تكلفة الرواتب عن الشهر الماضي؟", "حلّل تكلفة الرواتب حسب الفرع", "حلّل توزيع الموظفين"))
    }

    /**
     * Compares the current calendar month with the previous one, using recorded payroll only and
     * no projection.
     */
    fun payrollTrend(snapshot: NativeErpSnapshot): HrReport {
        val current = YearMonth.now()
        val previous = current.minusMonths(1)
        val currentRows = snapshot.hrPayroll.filter { it.period.startsWith(current.toString()) }
        val previousRows = snapshot.hrPayroll.filter { it.period.startsWith(previous.toString()) }
        // The first value of each pair is basic plus allowances, and the second is net, both
        // summed over the rows of that month.
        val currentCost = payrollTrendCost(snapshot, current)
        val previousCost = payrollTrendCost(snapshot, previous)
        // The change is null when the previous cost is 0.005 or less, which avoids dividing by
        // zero. Example: a previous cost of 10,000 and a current cost of 11,500 give 15.0, which
        // prints as a rise and also triggers the review line because it is at least 10.
        val change = if (previousCost.first > 0.005) ((currentCost.first - previousCost.first) / previousCost.first) * 100.0 else null
        val msg = buildString {
            appendLine("اتجاه تكلفة الرواتب:")
            // If only one of the two months has rows the report still prints. A missing previous
            // month yields a null change, while a missing current month against a positive
            // previous cost gives -100.
            if (currentRows.isEmpty() && previousRows.isEmpty()) {
                appendLine("• لا توجد مسيرات رواتب للشهر الحالي أو السابق؛ لن أستنتج اتجاهًا من بيانات غير موجودة.")
            } else {
                appendLine("• $current: تكلفة أساسي+بدلات ${money(currentCost.first)} ر.س، الصافي ${money(currentCost.second)} ر.س، السجلات ${currentRows.size}.")
                appendLine("• $previous: تكلفة أساسي+بدلات ${money(previousCost.first)} ر.س، الصافي ${money(previousCost.second)} ر.س، السجلات ${previousRows.size}.")
                appendLine("• التغير: ${change?.let { signedPct(it) } ?: "غير قابل للحساب لعدم وجود قاعدة مقارنة كافية"}.")
                if (change != null && abs(change) >= 10.0) appendLine("• راجع التعيينات/الإنهاءات والبدلات والاستقطاعات قبل تفسير التغير على أنه تحسن أو تدهور.")
            }
        }.trim()
        return HrReport(msg, listOf("erp-local-cache", "hr-payroll-trend-stage917"), listOf("حلّل تكلفة الرواتب حسب القسم", "حلّل الموارد البشرية هذا الشهر", "اعرض توزيع الموظفين حسب الفرع"))
    }

    /**
     * Recomputes the month filter and returns (cost, net), with each row clamped at zero before
     * summing.
     */
    private fun payrollTrendCost(snapshot: NativeErpSnapshot, month: YearMonth): Pair<Double, Double> {
        val rows = snapshot.hrPayroll.filter { it.period.startsWith(month.toString()) }
        return rows.sumOf { (it.basicSalary + it.allowances).coerceAtLeast(0.0) } to
            rows.sumOf { it.netSalary.coerceAtLeast(0.0) }
    }

    fun leaveRisk(snapshot: NativeErpSnapshot): HrReport {
        // Pending requests are counted whatever their dates are.
        val pending = snapshot.hrLeaves.filter { isPending(it.status) }
        // Keeps leaves whose end date is today or later and whose status is approved or pending.
        // Leaves whose end date does not parse are dropped.
        val activeOrScheduled = snapshot.hrLeaves.filter { leave ->
            val end = dateOf(leave.endDate)
            end != null && !end.isBefore(LocalDate.now()) && (isApproved(leave.status) || isPending(leave.status))
        }
        val coverage = leaveCoverageRisks(snapshot)
        val msg = buildString {
            appendLine("تحليل الإجازات والتغطية التشغيلية:")
            appendLine("• الطلبات المعلقة ${pending.size}، والإجازات المعتمدة/المعلقة الحالية أو القادمة ${activeOrScheduled.size}.")
            if (coverage.isEmpty()) {
                appendLine("• لا يظهر من الربط المحلي الحالي ضغط تغطية واضح على قسم/فرع بسبب تداخل الإجازات.")
            } else {
                appendLine("أعلى نقاط التغطية التي تحتاج مراجعة:")
                coverage.take(8).forEachIndexed { index, value -> appendLine("${index + 1}. $value") }
            }
            appendLine("• هذه إشارة تخطيط فقط؛ اعتماد أو رفض الإجازة يبقى لصاحب الصلاحية بعد مراجعة السياسة والظروف الفعلية.")
        }.trim()
        return HrReport(msg, listOf("erp-local-cache", "hr-leave-coverage-stage917"), listOf("من لديه إجازات معلقة؟", "هل توجد إجازات قد تؤثر على التشغيل؟", "حلّل توزيع الموظفين حسب القسم"))
    }

    /**
     * The horizon is clamped to 7..365 days. For example, 400 becomes 365 and 0 becomes 7.
     */
    fun documentExpiry(snapshot: NativeErpSnapshot, horizonDays: Int = 60): HrReport {
        val horizon = horizonDays.coerceIn(7, 365).toLong()
        // Sorted ascending by days until expiry, with null treated as 0.
        val expired = snapshot.hrDocuments.filter { it.isExpired }.sortedBy { it.daysUntilExpiry ?: 0L }
        // The range 0..horizon is inclusive and null dates are excluded. The soonest expiry comes
        // first.
        val soon = snapshot.hrDocuments.filter { (it.daysUntilExpiry ?: Long.MAX_VALUE) in 0..horizon }.sortedBy { it.daysUntilExpiry ?: Long.MAX_VALUE }
        // The listing puts expired documents first, then upcoming ones, and removes duplicates by
        // document number. When the number is blank, employee number, type and expiry date
        // together serve as the key. At most twelve entries are printed.
        val msg = buildString {
            appendLine("مراقبة مستندات الموظفين:")
            appendLine("• منتهية ${expired.size}، وتنتهي خلال ${horizon.toInt()} يومًا ${soon.size}.")
            (expired + soon).distinctBy { it.documentNo.ifBlank { "${it.employeeNo}-${it.documentType}-${it.expiryDate}" } }
                .take(12).forEachIndexed { index, doc ->
                    val state = if (doc.isExpired) "منتهي منذ ${abs(doc.daysUntilExpiry ?: 0L)} يوم" else "متبقٍ ${doc.daysUntilExpiry} يوم"
                    // Blank name, type or date fall back to the employee number, a generic label
                    // and a "no date" label.
                    appendLine("${index + 1}. ${doc.employeeName.ifBlank { doc.employeeNo }} — ${doc.documentType.ifBlank { "مستند" }} — ${doc.expiryDate.ifBlank { "بلا تاريخ" }} ($state).")
                }
            // The empty-state line is written after the listing, which is itself empty in this
            // case.
            if (expired.isEmpty() && soon.isEmpty()) appendLine("• لا توجد وثائق منتهية أو قريبة الانتهاء ضمن الأفق المحدد في البيانات المحلية.")
        }.trim()
        return HrReport(msg, listOf("erp-local-cache", "hr-document-expiry-stage917"), listOf("ما المستندات التي تنتهي خلال 30 يومًا؟", "حلّل الموارد البشرية هذا الشهر", "افتح الموارد البشرية"))
    }

    /**
     * Builds three independent groupings of active employees through group. Each prints at most
     * ten entries and is skipped only when there are no active employees.
     */
    fun workforceDistribution(snapshot: NativeErpSnapshot): HrReport {
        val rows = activeEmployees(snapshot)
        val byDepartment = group(rows) { it.department }
        val byBranch = group(rows) { it.branch }
        val byPosition = group(rows) { it.position }
        val msg = buildString {
            appendLine("توزيع القوى العاملة النشطة:")
            appendLine("• الإجمالي ${rows.size} موظفًا.")
            if (byDepartment.isNotEmpty()) appendLine("• الأقسام: ${byDepartment.take(10).joinToString("، ") { "${it.first} ${it.second}" }}")
            if (byBranch.isNotEmpty()) appendLine("• الفروع: ${byBranch.take(10).joinToString("، ") { "${it.first} ${it.second}" }}")
            if (byPosition.isNotEmpty()) appendLine("• الوظائف: ${byPosition.take(10).joinToString("، ") { "${it.first} ${it.second}" }}")
        }.trim()
        return HrReport(msg, listOf("erp-local-cache", "hr-workforce-distribution-stage917"), listOf("أي قسم لديه ضغط تغطية؟", "حلّل تكلفة الرواتب حسب القسم", "حلّل الموارد البشرية"))
    }

    /**
     * Runs every report with its defaults (this_month and 60 days) and flattens each message with
     * compact. linkedMapOf keeps the keys in the order written here, and each report repeats its
     * own filtering of the snapshot.
     */
    fun contextExport(snapshot: NativeErpSnapshot): Map<String, String> = linkedMapOf(
        "hrIntelligenceSummary" to overview(snapshot).message.compact(),
        "hrAttendanceRiskSummary" to attendanceRisk(snapshot).message.compact(),
        "hrPayrollDepartmentSummary" to payrollCost(snapshot, "department").message.compact(),
        "hrPayrollBranchSummary" to payrollCost(snapshot, "branch").message.compact(),
        "hrPayrollPositionSummary" to payrollCost(snapshot, "position").message.compact(),
        "hrPayrollTrendSummary" to payrollTrend(snapshot).message.compact(),
        "hrLeaveRiskSummary" to leaveRisk(snapshot).message.compact(),
        "hrDocumentExpirySummary" to documentExpiry(snapshot, 60).message.compact(),
        "hrWorkforceDistributionSummary" to workforceDistribution(snapshot).message.compact(),
        "hrStaffingPressureSummary" to staffingPressure(snapshot).message.compact()
    )

    fun dynamicSuggestions(snapshot: NativeErpSnapshot): List<String> {
        // Only employees with a non-zero score are ranked, so these checks ask whether the current
        // month has at least one absence or late row.
        val ranked = rankedAttendance(snapshot, "this_month")
        return buildList {
            if (ranked.any { it.absent > 0 }) add("من أكثر الموظفين غيابًا هذا الشهر؟")
            if (ranked.any { it.late > 0 }) add("من أكثر الموظفين تأخيرًا هذا الشهر؟")
            if (snapshot.hrPayroll.isNotEmpty()) add("هل زادت تكلفة الرواتب عن الشهر الماضي؟")
            if (snapshot.hrPayroll.isNotEmpty()) add("حلّل تكلفة الرواتب حسب القسم")
            if (snapshot.hrLeaves.any { isPending(it.status) }) add("من لديه إجازات معلقة؟")
            if (leaveCoverageRisks(snapshot).isNotEmpty()) add("هل توجد إجازات قد تؤثر على التشغيل؟")
            // Fires for documents that are already expired or that fall due within 60 days, using
            // the same null handling as overview.
            if (snapshot.hrDocuments.any { it.isExpired || (it.daysUntilExpiry ?: Long.MAX_VALUE) in 0..60 }) add("ما العقود أو الوثائق التي ستنتهي قريبًا؟")
            if (snapshot.employees.isNotEmpty()) add("حلّل توزيع الموظفين حسب الفرع والقسم")
            if (snapshot.employees.isNotEmpty()) add("هل يوجد قسم لديه ضغط أو نقص تغطية؟")
        }.distinct()
    }

    /**
     * Gives a per-department indicator built from the department's size, leaves that cover today
     * and this month's attendance exceptions.
     */
    fun staffingPressure(snapshot: NativeErpSnapshot): HrReport {
        val employees = activeEmployees(snapshot)
        val byDepartment = employees.groupBy { it.department.ifBlank { "غير محدد" } }
        // Keeps approved or pending leaves whose start and end dates both parse and span today
        // inclusively.
        val approvedOrPendingLeaves = snapshot.hrLeaves.filter { leave ->
            val start = dateOf(leave.startDate) ?: return@filter false
            val end = dateOf(leave.endDate) ?: return@filter false
            !LocalDate.now().isBefore(start) && !LocalDate.now().isAfter(end) && (isApproved(leave.status) || isPending(leave.status))
        }
        // Several leaves for the same employee collapse under one normalised key, so each employee
        // counts at most once as away.
        val leaveByEmployee = approvedOrPendingLeaves.groupBy { it.employeeNo.trim().lowercase(Locale.ROOT) }
        val monthlyAttendance = attendanceRows(snapshot, "this_month").groupBy { it.employeeNo.trim().lowercase(Locale.ROOT) }
        val rows = byDepartment.map { (department, rows) ->
            val coveredOut = rows.count { leaveByEmployee.containsKey(it.employeeNo.trim().lowercase(Locale.ROOT)) }
            // Counts this month's absent or late rows for the department's employees. A row
            // matching both counts once, and early leave is ignored here.
            val exceptions = rows.sumOf { employee ->
                val key = employee.employeeNo.trim().lowercase(Locale.ROOT)
                monthlyAttendance[key].orEmpty().count { isAbsent(it.status) || isLate(it.status) }
            }
            // Share of the department not on leave today. For example, 4 employees with 1 away
            // gives 75.0.
            val availablePct = if (rows.isEmpty()) 100.0 else ((rows.size - coveredOut).toDouble() / rows.size.toDouble()) * 100.0
            Triple(department, rows.size, Triple(coveredOut, exceptions, availablePct))
        }.sortedWith(compareBy<Triple<String, Int, Triple<Int, Int, Double>>> { it.second }.thenByDescending { it.third.first + it.third.second })
        return HrReport(
            message = buildString {
                appendLine("مؤشر ضغط القوى العاملة — تمهيدي:")
                appendLine("• المؤشر يعتمد فقط على حجم القسم والإجازات الحالية وملاحظات الحضور المتاحة، وليس على قياس إنتاجية أو عبء عمل كامل.")
                if (rows.isEmpty()) {
                    appendLine("• لا توجد بيانات موظفين نشطين كافية.")
                } else {
                    rows.take(10).forEachIndexed { index, row ->
                        val status = when {
                            row.second <= 2 && (row.third.first > 0 || row.third.second >= 2) -> "مرتفع نسبيًا"
                            row.third.third < 75.0 || row.third.second >= maxOf(3, row.second) -> "يحتاج متابعة"
                            else -> "مستقر مبدئيًا"
                        }
                        appendLine("${index + 1}. ${row.first} — ${row.second} موظف، في إجازة ${row.third.first}، ملاحظات حضور ${row.third.second}، تغطية آنية ${one(row.third.third)}%: $status.")
                    }
                }
                appendLine("• لا يستخدم هذا المؤشر لاتخاذ قرار تعيين/إنهاء آلي؛ يلزم ربطه لاحقًا بعبء العمل والإنتاجية والأهداف.")
            }.trim(),
            tools = listOf("erp-local-cache", "hr-staffing-pressure-stage917"),
            suggestions = listOf("حلّل توزيع الموظفين حسب القسم", "هل توجد إجازات تؤثر على التشغيل؟", "من الأكثر غيابًا هذا الشهر؟")
        )
    }

    /**
     * Blank keys become "unspecified", and groups are sorted by size, largest first. Ties keep
     * first-seen order because sortedByDescending is stable.
     */
    private fun group(employees: List<HrEmployee>, selector: (HrEmployee) -> String): List<Pair<String, Int>> =
        employees.groupBy { selector(it).ifBlank { "غير محدد" } }
            .mapValues { it.value.size }
            .entries
            .sortedByDescending { it.value }
            .map { it.key to it.value }

    /**
     * Scores employees by normalised number, falling back to normalised name when the number is
     * blank. linkedMapOf keeps first-seen order before sorting.
     */
    private fun rankedAttendance(snapshot: NativeErpSnapshot, period: String): List<AttendanceScore> {
        val map = linkedMapOf<String, AttendanceScore>()
        attendanceRows(snapshot, period).forEach { row ->
            val key = row.employeeNo.trim().lowercase(Locale.ROOT).ifBlank { row.employeeName.trim().lowercase(Locale.ROOT) }
            if (key.isBlank()) return@forEach
            // The displayed name comes from the first row seen for that key, falling back to the
            // employee number when the name is blank.
            val score = map.getOrPut(key) { AttendanceScore(row.employeeNo, row.employeeName.ifBlank { row.employeeNo }) }
            score.rows += 1
            if (isAbsent(row.status)) score.absent += 1
            if (isLate(row.status)) score.late += 1
            if (isEarlyLeave(row.status)) score.earlyLeave += 1
        }
        // Drops zero scores, then orders by score, then by absences (both highest first), then by
        // name ascending.
        return map.values.filter { it.riskScore > 0 }.sortedWith(compareByDescending<AttendanceScore> { it.riskScore }.thenByDescending { it.absent }.thenBy { it.employeeName })
    }

    /**
     * today is read once so every row in this call is compared against the same date.
     */
    private fun attendanceRows(snapshot: NativeErpSnapshot, period: String): List<HrAttendanceRecord> {
        val today = LocalDate.now()
        return snapshot.hrAttendance.filter { row -> inPeriod(row.attendanceDate, period, today) }
    }

    /**
     * Reads the first seven characters of the period as year-month and drops rows that do not
     * parse. Day, week and 7/30-day windows match no monthly run, and any other period keeps
     * every parseable row.
     */
    private fun payrollRowsForPeriod(snapshot: NativeErpSnapshot, period: String): List<HrPayrollRecord> {
        val today = LocalDate.now()
        return snapshot.hrPayroll.filter { row ->
            val month = runCatching { YearMonth.parse(row.period.take(7)) }.getOrNull() ?: return@filter false
            when (period) {
                "this_month", "current" -> month == YearMonth.from(today)
                "last_month" -> month == YearMonth.from(today).minusMonths(1)
                "this_year" -> month.year == today.year
                "last_year" -> month.year == today.year - 1
                "today", "yesterday", "day_before_yesterday", "this_week", "last_week",
                "last_7_days", "previous_7_days", "last_30_days", "previous_30_days" -> false
                else -> true
            }
        }
    }

    /**
     * Looks at current and future approved or pending leaves of active employees, grouped by
     * department. A department is flagged when 2 or more distinct employees are affected, or at
     * least 40% are, or the department has at most 2 employees and one is affected. For example, 1
     * of 5 (20%) is not flagged, while 3 of 10 is.
     */
    private fun leaveCoverageRisks(snapshot: NativeErpSnapshot): List<String> {
        val employeesByNo = activeEmployees(snapshot).associateBy { it.employeeNo.trim().lowercase(Locale.ROOT) }
        val leaves = snapshot.hrLeaves.filter { leave ->
            val end = dateOf(leave.endDate) ?: return@filter false
            !end.isBefore(LocalDate.now()) && (isApproved(leave.status) || isPending(leave.status))
        }
        val byDepartment = leaves.mapNotNull { leave ->
            val employee = employeesByNo[leave.employeeNo.trim().lowercase(Locale.ROOT)] ?: return@mapNotNull null
            Triple(employee.department.ifBlank { "غير محدد" }, employee, leave)
        }.groupBy { it.first }
        val activeByDepartment = activeEmployees(snapshot).groupBy { it.department.ifBlank { "غير محدد" } }
        return byDepartment.mapNotNull { (department, rows) ->
            val total = activeByDepartment[department].orEmpty().size.coerceAtLeast(1)
            // affected counts distinct employees, while rows.size in the text counts leave
            // records.
            val affected = rows.map { it.second.employeeNo }.distinct().size
            val ratio = affected.toDouble() / total.toDouble() * 100.0
            if (affected >= 2 || ratio >= 40.0 || total <= 2 && affected >= 1) {
                ratio to "$department: ${rows.size} طلب/إجازة لـ $affected من $total موظف (${one(ratio)}% من القوة النشطة)، راجع التداخل والتغطية."
            } else null
        }.sortedWith(compareByDescending<Pair<Double, String>> { it.first }.thenBy { it.second }).map { it.second }
    }

    /**
     * An employee with a blank status is treated as active. Otherwise the status must equal the
     * Arabic or English word for active, ignoring case.
     */
    private fun activeEmployees(snapshot: NativeErpSnapshot) = snapshot.employees.filter { employee ->
        val status = employee.status.trim()
        status.isBlank() || status.equals("نشط", true) || status.equals("active", true)
    }

    private fun normalizePeriod(raw: String): String = if (raw == "current") "this_month" else raw

    /**
     * Weeks start on Sunday, and previousOrSame makes a Sunday its own week start. last_7_days is
     * today plus the six days before it, and previous_7_days covers 7 to 13 days ago. The 30-day
     * windows follow the same pattern.
     */
    private fun inPeriod(value: String, period: String, today: LocalDate): Boolean {
        val date = dateOf(value) ?: return false
        val startOfWeek = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))
        return when (period) {
            "today" -> date == today
            "yesterday" -> date == today.minusDays(1)
            "day_before_yesterday" -> date == today.minusDays(2)
            "this_week" -> !date.isBefore(startOfWeek) && !date.isAfter(startOfWeek.plusDays(6))
            "last_week" -> !date.isBefore(startOfWeek.minusWeeks(1)) && !date.isAfter(startOfWeek.minusWeeks(1).plusDays(6))
            "this_month" -> date.year == today.year && date.monthValue == today.monthValue
            "last_month" -> YearMonth.from(date) == YearMonth.from(today).minusMonths(1)
            "this_year" -> date.year == today.year
            "last_year" -> date.year == today.year - 1
            "last_7_days" -> !date.isBefore(today.minusDays(6)) && !date.isAfter(today)
            "previous_7_days" -> !date.isBefore(today.minusDays(13)) && !date.isAfter(today.minusDays(7))
            "last_30_days" -> !date.isBefore(today.minusDays(29)) && !date.isAfter(today)
            "previous_30_days" -> !date.isBefore(today.minusDays(59)) && !date.isAfter(today.minusDays(30))
            else -> true
        }
    }

    /**
     * Trims the value and parses only its first ten characters, so a date followed by a time part
     * still parses. Anything else yields null.
     */
    private fun dateOf(value: String): LocalDate? = runCatching { LocalDate.parse(value.trim().take(10)) }.getOrNull()
    /**
     * The status classifiers match case-insensitive substrings of Arabic or English words. English
     * "absent", "pending" and "approved" must match exactly, while "late" matches anywhere within
     * the status.
     */
    private fun isAbsent(status: String) = status.contains("غائب", true) || status.equals("absent", true)
    private fun isLate(status: String) = status.contains("متأخر", true) || status.contains("تأخير", true) || status.contains("تاخير", true) || status.contains("late", true)
    private fun isEarlyLeave(status: String) = status.contains("خروج مبكر", true) || status.contains("early leave", true)
    private fun isPending(status: String) = status.contains("انتظار", true) || status.contains("معلق", true) || status.equals("pending", true)
    private fun isApproved(status: String) = status.contains("معتمد", true) || status.contains("موافق", true) || status.equals("approved", true)
    /**
     * Locale.US fixes comma grouping and a dot decimal whatever the device locale, so 1234.5
     * becomes "1,234.50".
     */
    private fun money(value: Double) = String.format(Locale.US, "%,.2f", value)
    private fun one(value: Double) = String.format(Locale.US, "%.1f", value)
    /**
     * Changes within ±0.05 count as stable, so 0.04 is reported as stable at 0.0%.
     */
    private fun signedPct(value: Double): String = when {
        value > 0.05 -> "ارتفاع ${one(value)}%"
        value < -0.05 -> "انخفاض ${one(abs(value))}%"
        else -> "استقرار ${one(abs(value))}%"
    }
    /**
     * Line breaks become a separator glyph, semicolons become Arabic commas and "=" becomes ":".
     * The result is cut to 900 characters, which may end it mid-word.
     */
    private fun String.compact(): String = replace("\r", " ").replace("\n", " \u23d0 ").replace(";", "،").replace("=", ":").take(900)

    /**
     * Unknown periods get the generic label, which matches the branches in inPeriod and
     * payrollRowsForPeriod that keep all rows for them.
     */
    private fun periodLabel(period: String): String = when (period) {
        "today" -> "اليوم"
        "yesterday" -> "أمس"
        "day_before_yesterday" -> "قبل أمس"
        "this_week" -> "هذا الأسبوع"
        "last_week" -> "الأسبوع الماضي"
        "this_month" -> "هذا الشهر"
        "last_month" -> "الشهر الماضي"
        "this_year" -> "هذه السنة"
        "last_year" -> "السنة الماضية"
        "last_7_days" -> "آخر 7 أيام"
        "previous_7_days" -> "السبعة أيام السابقة"
        "last_30_days" -> "آخر 30 يومًا"
        "previous_30_days" -> "الثلاثون يومًا السابقة"
        else -> "البيانات الحالية"
    }
}
