/*
 * AdminRunner turns a tool key and a map of raw text inputs into an AdminReport. run is the entry
 * point: it hands the key to calculate, which dispatches to one calculation per key, and converts
 * anything thrown into an error report through failure. statusText and statusTone map a solver
 * status code to display text and a tone. productionInput parses the production fields and
 * validates them before use.
 */
package com.pelbevex.erp.domain.admintools

import java.time.YearMonth
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

object AdminRunner {

    private fun f(v: Double): String = AdminFormat.number(v)
    private fun pct(v: Double): String = AdminFormat.percent(v)
    private fun whole(v: Long): String = AdminFormat.whole(v)
    private fun n(raw: String?, where: String): Double = AdmText.number(raw, where)

    /**
     * Unknown status codes come back unchanged, so a new code still shows as its raw text.
     */
    fun statusText(status: String): String = when (status) {
        "optimal" -> "حل أمثل مثبت"
        "feasible_not_proven" -> "حل ممكن غير مثبت الأمثلية"
        "infeasible" -> "لا يوجد حل يحقق القيود"
        "unbounded" -> "دالة الهدف غير محدودة"
        "unbounded_relaxation" -> "النموذج غير محدود؛ أضف قيدًا على الكميات"
        "numerical_failure" -> "تعذر التحقق العددي من الحل"
        "node_limit" -> "توقف البحث عند حدّه دون إثبات"
        "not_applicable" -> "غير قابل للتطبيق"
        "not_comparable" -> "غير قابلة للمقارنة"
        "invalid" -> "مدخلات غير صالحة"
        else -> status
    }

    /**
     * Only "optimal" gives Success, and the two partial outcomes give Warning. Every other status,
     * including unrecognised ones, falls to Error.
     */
    fun statusTone(status: String): AdminTone = when (status) {
        "optimal" -> AdminTone.Success
        "feasible_not_proven", "node_limit" -> AdminTone.Warning
        else -> AdminTone.Error
    }

    /**
     * Argument, state and arithmetic exceptions show only their own message, which is empty if
     * null. Any other throwable gets a generic prefix before its message.
     */
    fun failure(section: String, error: Throwable): AdminReport = AdminReport(
        section,
        AdminTone.Error,
        if (error is IllegalArgumentException || error is IllegalStateException || error is ArithmeticException) error.message.orEmpty()
        else "تعذر إكمال الحساب لهذه المدخلات: ${error.message.orEmpty()}"
    )

    /**
     * run never throws, because catching Throwable means every failure, errors included, becomes
     * an Error-tone report whose section is the key.
     */
    fun run(key: String, i: Map<String, String>, options: AdminOptions, variant: String = ""): AdminReport =
        try {
            calculate(key, i, options, variant)
        } catch (error: Throwable) {
            // OutOfMemoryError and StackOverflowError are wrapped in an IllegalStateException, so
            // failure takes its message-only branch and shows the fixed memory text.
            if (error is OutOfMemoryError || error is StackOverflowError) {
                failure(key, IllegalStateException("تجاوز الحساب حدود الذاكرة؛ قلّل حجم النموذج."))
            } else failure(key, error)
        }

    // Dispatches a tool key to its calculation.
    private fun calculate(
        key: String,
        i: Map<String, String>,
        o: AdminOptions,
        variant: String,
    ): AdminReport =
        when (key) {
            "transport" -> transport(i)
            "shifts" -> shifts(i)
            "lab" -> lab(i, o)
            "ahp" -> ahp(i)
            "decision-tree" -> decisionTree(i)
            "capital" -> capital(i)
            "decision" -> topsis(i)
            "enterprise-production" -> production(i, variant == "sensitivity")
            "linear" -> linear(i, o)
            "inventory" -> eoq(i)
            "pricing" -> pricing(i)
            "projects" -> projects(i)
            "enterprise-inventory" -> portfolio(i)
            "forecast" -> forecast(i, o)
            "break-even" -> breakEven(i)
            "finance" -> finance(i)
            "assignment" -> assignment(i)
            "simulation" -> if (i["simMode"] == "profit") profitSimulation(i) else simulation(i)
            else -> AdminReport(key, AdminTone.Error, "أداة غير معروفة.")
        }

    /**
     * whole defaults to the parsed "whole" flag, and validate runs before the input is returned,
     * so callers get either a checked input or an exception.
     */
    private fun productionInput(i: Map<String, String>, whole: Boolean = AdmText.flag(i["whole"])) =
        EnterprisePlanning.ProductionInput(
            AdmText.vector(i["margin"], "هامش المساهمة"),
            AdmText.matrix(i["resourceUsage"], "استهلاك الموارد", "المورد", "المنتج"),
            AdmText.vector(i["capacity"], "الطاقة المتاحة"),
            AdmText.vector(i["minimum"], "الحد الأدنى"),
            AdmText.vector(i["maximum"], "الحد الأقصى"),
            whole,
        ).also(EnterprisePlanning::validate)

    // ═══════════════════ خطة إنتاج المؤسسة ═══════════════════

    /*
     * Builds the administrator report for an enterprise production plan. It reads and validates the
     * inputs, solves them once with EnterprisePlanning.optimize, and then adds figures, tables, bars,
     * notes and an optional plot to a single AdminReport by appending to its lists. Each resource's
     * marginal value comes from solving the plan again with that resource's capacity raised slightly.
     * When sensitivity is requested, analyzeCapacities adds a further table driven by the validated
     * step.
     */
    private fun production(values: Map<String, String>, sensitivity: Boolean): AdminReport {
        val input = productionInput(values)
        val step = n(values["step"], "مدى اختبار الحساسية")
        // The step is checked only when sensitivity is requested, and it must lie in (0, 0.5]. For
        // example, 0.1 means each capacity is moved by ±10%.
        if (sensitivity && (step <= 0.0 || step > 0.5)) {
            throw AdminInputException("مدى اختبار الحساسية يجب أن يكون أكبر من صفر وحتى 0.5.")
        }
        val result = EnterprisePlanning.optimize(input)

        val report = AdminReport(
            section = "enterprise-production",
            tone = statusTone(result.status),
            headline = result.contribution
                ?.let { "${statusText(result.status)}: إجمالي هامش المساهمة ${f(it)}" }
                ?: statusText(result.status),
        )
        // All figures, tables and bars below need a non-null contribution. Without one, the report
        // keeps only the status headline, any sensitivity table and the closing notes.
        result.contribution?.let { contribution ->
            report.figures += "إجمالي هامش المساهمة" to f(contribution)
            report.figures += "إجمالي الوحدات" to f(result.quantities.sum())
            if (result.resources.isNotEmpty()) {
                // This is the index of the resource with the highest utilization, shown 1-based in
                // the label.
                val busiest = result.resources.indices.maxBy { result.resources[it].utilization }
                report.figures += "أعلى استغلال (المورد ${busiest + 1})" to "${f(result.resources[busiest].utilization)}%"
            }

            report.tables += AdminTable(
                title = "الكميات المقترحة",
                headers = listOf("المنتج", "الكمية", "هامش الوحدة", "المساهمة"),
                rows = result.quantities.mapIndexed { index, quantity ->
                    listOf(
                        "المنتج ${index + 1}", f(quantity),
                        f(input.margins[index]),
                        f(quantity * input.margins[index]),
                    )
                },
                highlight = 1,
            )
            // This solves the plan once more for every resource, so its cost grows with the number
            // of resources.
            val marginal = marginalValues(input, contribution)
            report.tables += AdminTable(
                title = "استخدام الموارد وقيمة الوحدة الإضافية",
                headers = listOf("المورد", "المستخدم", "المتاح", "المتبقي", "الاستغلال", "قيمة وحدة إضافية"),
                rows = result.resources.mapIndexed { i, use ->
                    listOf(
                        "المورد ${i + 1}", f(use.used), f(use.capacity),
                        f(use.slack), "${f(use.utilization)}%",
                        marginal[i]?.let(::f) ?: "—",
                    )
                },
                highlight = 5,
            )
            // العنق الفعلي = أعلى قيمة إضافية بين الموارد المُشبعة (قيمة ظلية موجبة)
            val bottleneck = marginal.indices.filter { (marginal[it] ?: 0.0) > 1e-9 }.maxByOrNull { marginal[it]!! }
            // Null values count as zero, so only resources with a value above 1e-9 can qualify. If
            // none do, no bottleneck figure or bars are added. On a tie, maxByOrNull keeps the
            // earliest index.
            if (bottleneck != null) {
                report.figures += "القيد الأهم: المورد ${bottleneck + 1}" to
                        "+${f(marginal[bottleneck]!!)} لكل وحدة"
                report.barsTitle = "قيمة الوحدة الإضافية من كل مورد"
                report.bars += marginal.mapIndexed { i, v -> AdminBar("المورد ${i + 1}", v ?: 0.0, v?.let(::f) ?: "—") }
            }
            report.notes += if (input.whole)
                "قيمة الوحدة الإضافية: ربح الخطة بعد زيادة المورد وحدة كاملة واحدة ناقص ربحها الحالي (وحدات صحيحة)."
            else
                "قيمة الوحدة الإضافية (سعر الظل): ما يضيفه للربح توفير وحدة أخرى من المورد ما دامت الخطة على أساسها الحالي؛ صفر يعني أن المورد فائض."
        }

        if (sensitivity) {
            val rows = EnterprisePlanning.analyzeCapacities(input, step)
            report.tables += AdminTable(
                title = "حساسية الموارد (±${f(step * 100.0)}% من الطاقة)",
                headers = listOf("المورد", "مقدار التغيير", "بعد الزيادة", "تغير الربح", "بعد النقص", "تغير الربح"),
                rows = rows.map { row ->
                    if (row.delta == 0.0) {
                        // Rows with a zero delta get placeholder cells instead of up/down results.
                        listOf("المورد ${row.resource + 1}", "0", "طاقته صفر", "—", "—", "—")
                    } else {
                        listOf(
                            "المورد ${row.resource + 1}", "±${f(row.delta)}",
                            statusText(row.upStatus), row.gain?.let(::f) ?: "غير مثبت",
                            statusText(row.downStatus), row.loss?.let(::f) ?: "غير مثبت",
                        )
                    }
                },
            )
            report.notes += "يُعاد حل النموذج بعد تغيير طاقة كل مورد وحده؛ فروق الربح ليست أسعار ظل."
        }

        // The plot is drawn only for continuous plans with exactly two products.
        if (!input.whole && input.margins.size == 2) {
            report.plot = EnterprisePlanning.plotTwoProducts(input)
        }
        report.notes += result.explanation
        report.notes += "النتائج توصيات حسابية؛ لا تُنشأ أوامر إنتاج أو شراء."
        return report
    }

    /** قيمة الوحدة الإضافية (سعر الظل) لكل مورد: (ربح زيادة الطاقة − الربح الحالي) ÷ مقدار الزيادة. */
    private fun marginalValues(input: EnterprisePlanning.ProductionInput, baseline: Double): List<Double?> =
        input.capacities.indices.map { index ->
            val delta = if (input.whole) 1.0 else maxOf(1e-4, abs(input.capacities[index]) * 1e-4)
            val bumped = input.capacities.copyOf().also { it[index] += delta }
            val up = EnterprisePlanning.optimize(input.copy(capacities = bumped))
            // A re-solve that is not "optimal" or has no contribution gives null, which the table
            // shows as "—".
            val value = if (up.status == "optimal" && up.contribution != null) {
                // For example, a baseline of 1000, a bumped contribution of 1000.15 and a delta of
                // 0.05 give a raw value of 3.0 per unit.
                val raw = (up.contribution - baseline) / delta
                // إزالة أثر التقريب قرب الصفر.
                if (abs(raw) < 1e-7) 0.0 else raw
            } else null
            value
        }

    /*
     * Turns raw text form fields into AdminReport objects for four sections: a profit-planning lab,
     * general linear programs, transportation and assignment. Each section parses its fields through
     * AdmText and passes the numbers to ManagementScience or OperationsResearch. It then fills the
     * report's verdict, figures, tables and notes, and adds steps when asked. The two linear-program
     * sections share planReport, which builds the common verdict and per-variable table from a solver
     * status and solution vector. No state is kept between calls; each function returns a new report.
     */
    private fun planReport(
        section: String,
        status: String,
        objective: Double,
        variables: DoubleArray,
        coefficients: DoubleArray,
        objectiveName: String,
        variableName: String = "المنتج",
    ): AdminReport {
        // A plan counts as solved only for the statuses "optimal" or "feasible_not_proven", and
        // only when at least one variable came back. Any other result yields a report holding just
        // section, tone and verdict.
        val solved = (status == "optimal" || status == "feasible_not_proven") && variables.isNotEmpty()
        val report = AdminReport(
            section = section,
            tone = statusTone(status),
            headline = if (solved) "${statusText(status)}: $objectiveName ${f(objective)}" else statusText(status),
        )
        if (!solved) return report
        report.figures += objectiveName to f(objective)
        // Each row pairs a variable with its coefficient and their product, and variables beyond
        // the coefficient list show dashes. For variables [2, 3] and coefficients [5], row 1 shows
        // 2, 5 and 10, while row 2 shows 3 and two dashes.
        report.tables += AdminTable(
            title = "قيم المتغيرات",
            headers = listOf(variableName, "الكمية", "المعامل", "المساهمة في الهدف"),
            rows = variables.mapIndexed { index, value ->
                listOf(
                    "$variableName ${index + 1}",
                    f(value),
                    if (index < coefficients.size) f(coefficients[index]) else "—",
                    if (index < coefficients.size) f(value * coefficients[index]) else "—",
                )
            },
            highlight = 1,
        )
        return report
    }

    /**
     * Constraints are parsed against objective.size so their width matches the number of
     * variables. The integers flag sends the problem to optimizeInteger, which reports explored
     * nodes but never pivot steps. Otherwise solveLinear runs, and its pivot steps are added only
     * when options.showSteps is set.
     */
    private fun lab(input: Map<String, String>, options: AdminOptions): AdminReport {
        val objective = AdmText.vector(input["objective"], "ربح الوحدة")
        val constraints = AdmText.constraints(input["constraints"], objective.size)
        return if (AdmText.flag(input["integers"])) {
            val result = ManagementScience.optimizeInteger(objective, constraints)
            planReport("lab", result.status, result.objective, result.variables, objective, "الربح").also { report ->
                report.figures += "عقد البحث المستكشفة" to result.exploredNodes.toString()
                report.notes += result.explanation
                report.notes += "الخطة توصية حسابية؛ لا تُنشأ أوامر إنتاج أو شراء."
            }
        } else {
            val result = OperationsResearch.solveLinear(objective, constraints)
            planReport("lab", result.status, result.objective, result.variables, objective, "الربح").also { report ->
                if (options.showSteps) report.steps += result.pivotSteps
                report.notes += result.explanation
                report.notes += "الخطة توصية حسابية؛ لا تُنشأ أوامر إنتاج أو شراء."
            }
        }
    }

    /**
     * Unlike lab, the direction comes from the maximize flag, which is passed to solveLinear and
     * also picks the objective label shown in the verdict.
     */
    private fun linear(input: Map<String, String>, options: AdminOptions): AdminReport {
        val objective = AdmText.vector(input["objective"], "دالة الهدف")
        val maximize = AdmText.flag(input["maximize"])
        val result = OperationsResearch.solveLinear(objective, AdmText.constraints(input["constraints"], objective.size), maximize)
        return planReport("linear", result.status, result.objective, result.variables, objective, if (maximize) "أكبر قيمة للهدف" else "أقل قيمة للهدف", "س").also { report ->
            if (result.status == "optimal") report.figures += "عدد محاور السمبلكس" to result.iterations.toString()
            if (options.showSteps) report.steps += result.pivotSteps
            report.notes += result.explanation
        }
    }

    private fun transport(input: Map<String, String>): AdminReport {
        val supply = AdmText.vector(input["supply"], "العرض")
        val demand = AdmText.vector(input["demand"], "الطلب")
        val costs = AdmText.matrix(input["costs"], "تكلفة الشحن", "المصدر", "الوجهة")
        // The cost matrix needs one row per supply entry and one column per demand entry.
        // Otherwise the section stops with AdminInputException before any solving.
        if (costs.size != supply.size || costs[0].size != demand.size) {
            throw AdminInputException("أبعاد جدول التكلفة لا تطابق عدد المصادر والوجهات.")
        }
        val answer = OperationsResearch.solveTransportation(supply, demand, costs)
        val report = AdminReport(
            section = "transport",
            tone = AdminTone.Success,
            headline = "أقل تكلفة إجمالية للشحن: ${f(answer.cost)}",
        )
        report.figures += "أقل تكلفة إجمالية" to f(answer.cost)
        report.figures += "حل فوجل الابتدائي" to f(answer.vogelCost)
        report.figures += "حل الركن الشمالي الغربي" to f(answer.northWestCost)
        // Savings are the northwest-corner cost minus the final cost; for example, 1200 and 1050
        // give 150.
        report.figures += "الوفر مقابل الركن الشمالي الغربي" to f(answer.northWestCost - answer.cost)
        val rows = mutableListOf<List<String>>()
        for (source in answer.sourceNames.indices) {
            for (destination in answer.destinationNames.indices) {
                val amount = answer.shipments[source][destination]
                // Amounts at or below 1e-8 are treated as zero and left out of the plan table.
                if (amount <= 1e-8) continue
                // The name lists may be longer than the input vectors. Cells in such extra rows or
                // columns have no entry in costs, so they are shown at unit cost 0.
                val unit = if (source < supply.size && destination < demand.size) costs[source][destination] else 0.0
                rows += listOf(
                    answer.sourceNames[source],
                    answer.destinationNames[destination],
                    f(amount),
                    f(unit),
                    f(unit * amount),
                )
            }
        }
        report.tables += AdminTable(
            title = "خطة الشحن",
            headers = listOf("من", "إلى", "الكمية", "تكلفة الوحدة", "التكلفة"),
            rows = rows,
            highlight = 2,
        )
        report.notes += "الحل النهائي محسوب بخوارزمية تدفق بأقل تكلفة؛ الحلان الابتدائيان للمقارنة."
        // A gap above 1e-9 between total supply and total demand adds the surplus-or-shortage
        // note. For example, supply summing to 50 against demand of 40 triggers it.
        if (abs(supply.sum() - demand.sum()) > 1e-9) {
            report.notes += "العرض لا يساوي الطلب: الكميات المسندة إلى المصدر أو الوجهة الافتراضية تمثل الفائض أو العجز."
        }
        return report
    }

    private fun assignment(input: Map<String, String>): AdminReport {
        // Rows are employees and columns are tasks, and the maximize flag switches the totals
        // between return and cost.
        val values = AdmText.matrix(input["assignment"], "جدول التخصيص", "الموظف", "المهمة")
        val maximize = AdmText.flag(input["assignmentMaximize"])
        val answer = OperationsResearch.solveAssignment(values, maximize)
        val report = AdminReport(
            section = "assignment",
            tone = AdminTone.Success,
            headline = (if (maximize) "أعلى عائد إجمالي: " else "أقل تكلفة إجمالية: ") + f(answer.totalValue),
        )
        report.figures += (if (maximize) "العائد الإجمالي" else "التكلفة الإجمالية") to f(answer.totalValue)
        // A negative entry in columnForRow marks an employee left without a task, so only
        // non-negative entries are counted as assigned.
        report.figures += "المهام المسندة" to answer.columnForRow.count { it >= 0 }.toString()
        report.tables += AdminTable(
            title = "الإسناد",
            headers = listOf("الموظف", "المهمة", "القيمة"),
            rows = answer.columnForRow.mapIndexed { employee, task ->
                if (task < 0) listOf("الموظف ${employee + 1}", "دون مهمة", "—")
                else listOf("الموظف ${employee + 1}", "المهمة ${task + 1}", f(values[employee][task]))
            },
            highlight = 1,
        )
        report.notes += "الحل بالطريقة الهنغارية؛ كل موظف يُسند إلى مهمة واحدة على الأكثر."
        return report
    }

    /**
     * Computes an administrative report from the user's inputs.
     */

    /*
     * Builds display reports for three planning tools: shift staffing, a multi-item inventory
     * portfolio and single-item EOQ. Each private function reads string fields from the input map and
     * passes each number through n together with an Arabic field label. Malformed rows raise
     * AdminInputException. The calculation itself is delegated to PlanningTools, EnterprisePlanning or
     * ManagementScience. The function then creates an AdminReport and appends figures, tables, bars
     * and notes to it in the order they are displayed.
     */
    private fun shifts(input: Map<String, String>): AdminReport {
        val need = AdmText.vector(input["shiftNeed"], "الاحتياج")
        val rows = AdmText.rowsOf(input["shiftRows"])
        val shifts = rows.mapIndexed { index, cells ->
            if (cells.size != need.size + 2) {
                throw AdminInputException(
                    "النمط ${index + 1}: حدّد التكلفة وتغطية كل فترة.",
                )
            }
            // The fallback applies only when the name cell is blank, and the result is trimmed
            // afterwards. Row 2 with a blank name becomes "وردية 2".
            val name = cells[0].ifBlank { "وردية ${index + 1}" }.trim()
            // A period counts as covered only when its trimmed cell is exactly "1". Any other
            // text, including "1.0", leaves that period uncovered.
            PlanningTools.Shift(
                name = name,
                cost = n(cells[1], "$name: التكلفة"),
                covers = BooleanArray(need.size) { i -> cells[i + 2].trim() == "1" },
            )
        }
        // The plan's staff and coverage arrays are indexed by shift and by period, matching the
        // shifts list and need.
        val plan = PlanningTools.scheduleShifts(need, shifts)
        val report = AdminReport(
            section = "shifts",
            tone = statusTone(plan.status),
            headline = plan.totalCost
                ?.let { "${statusText(plan.status)}: ${plan.staff.sum()} موظفًا بتكلفة ${f(it)}" }
                ?: statusText(plan.status),
        )
        // Figures, tables and bars are only reported when the plan has a total cost.
        plan.totalCost?.let { total ->
            report.figures += "إجمالي التكلفة" to f(total)
            report.figures += "عدد الموظفين" to plan.staff.sum().toString()
            // Overage adds coverage minus need over every period. With need [2, 3] and coverage
            // [3, 3], the sum is 1 + 0 = 1.
            val overage = need.indices.sumOf { plan.coverage[it] - need[it] }
            report.figures += "الفائض الكلي (موظف × فترة)" to f(overage)
            // Shifts whose staff count prints as "0" are filtered out after mapping, so the table
            // lists only patterns that were actually used.
            report.tables += AdminTable(
                title = "التعيين على الورديات",
                headers = listOf("الوردية", "عدد الموظفين", "التكلفة"),
                rows = shifts.mapIndexed { i, s ->
                    listOf(s.name, plan.staff[i].toString(), f(plan.staff[i] * s.cost))
                }.filter { it[1] != "0" },
                highlight = 1,
            )
            report.tables += AdminTable(
                title = "التغطية",
                headers = listOf("الفترة", "المطلوب", "المتوفر", "الفائض"),
                rows = need.mapIndexed { i, req ->
                    listOf(
                        AdminForms.periodName(i, need.size),
                        f(req),
                        f(plan.coverage[i]),
                        f(plan.coverage[i] - req),
                    )
                },
            )
            report.barsTitle = "المتوفر في كل فترة"
            // Each period gets one bar sized by its coverage and labelled as available out of
            // required, for example "3 من 2".
            need.forEachIndexed { i, req ->
                report.bars += AdminBar(
                    label = AdminForms.periodName(i, need.size),
                    value = plan.coverage[i],
                    caption = "${f(plan.coverage[i])} من ${f(req)}",
                )
            }
        }
        // Both notes are added even when there is no total cost, so a plan without a total still
        // explains its status.
        report.notes += plan.explanation
        report.notes += "لا يُنشأ جدول دوام في الموارد البشرية؛ النتيجة عدد الموظفين اللازم لكل نمط."
        return report
    }

    private fun portfolio(input: Map<String, String>): AdminReport {
        val rows = AdmText.rowsOf(input["skuRows"])
        val skus = rows.mapIndexed { index, cells ->
            if (cells.size != 6) {
                throw AdminInputException("الصنف ${index + 1}: يلزم الاسم وخمس قيم.")
            }
            val name = cells[0].ifBlank { "صنف ${index + 1}" }
            EnterprisePlanning.SkuInput(
                name = name,
                demand = n(cells[1], "$name: الطلب السنوي"),
                orderCost = n(cells[2], "$name: تكلفة أمر الشراء"),
                holding = n(cells[3], "$name: تكلفة التخزين"),
                leadDays = n(cells[4], "$name: مدة التوريد"),
                safety = n(cells[5], "$name: مخزون الأمان"),
            )
        }
        // Working days are read once and apply to every item in the portfolio.
        val workDays = n(input["workDays"], "أيام العمل")
        // The call returns a pair of per-item results and the portfolio total. The total feeds the
        // decision and the first figure.
        val (results, total) = EnterprisePlanning.skuPortfolio(skus, workDays)

        val report = AdminReport(
            section = "enterprise-inventory",
            tone = AdminTone.Info,
            headline = "إجمالي تكلفة الطلب والتخزين السنوية: ${f(total)}",
        )
        report.figures += "التكلفة السنوية للمحفظة" to f(total)
        report.figures += "عدد الأصناف" to results.size.toString()
        report.figures += "أوامر الشراء في السنة" to f(results.sumOf { it.orders })
        // Rows and bars keep the order of results exactly as skuPortfolio returns them. This code
        // does not re-sort them.
        report.tables += AdminTable(
            title = "الأصناف مرتبة بالتكلفة السنوية",
            headers = listOf("الصنف", "الكمية الاقتصادية", "نقطة إعادة الطلب", "أوامر في السنة", "التكلفة السنوية"),
            rows = results.map { s ->
                listOf(s.name, f(s.eoq), f(s.reorder), f(s.orders), f(s.cost))
            },
            highlight = 1,
        )
        report.barsTitle = "التكلفة السنوية لكل صنف"
        results.forEach {
            report.bars += AdminBar(
                label = it.name,
                value = it.cost,
                caption = f(it.cost),
            )
        }
        report.notes += "EOQ يفترض ثبات الطلب ومهلة التوريد، ولا يحسب خصومات الكمية أو تكلفة الشراء أو نقص المخزون."
        report.notes += "لا تُنشأ أوامر شراء أو حركات مخزنية."
        return report
    }

    /**
     * These input keys differ from the portfolio tool's keys; for example, holding cost comes from
     * "holding" and working days from "days".
     */
    private fun eoq(input: Map<String, String>): AdminReport {
        // The EOQ formula and reorder point are computed by ManagementScience.
        val r = ManagementScience.inventoryEoq(
            annualDemand = n(input["annualDemand"], "الطلب السنوي"),
            orderingCost = n(input["orderCost"], "تكلفة أمر الشراء"),
            holding = n(input["holding"], "تكلفة التخزين"),
            workingDays = n(input["days"], "أيام العمل"),
            leadDays = n(input["lead"], "مدة التوريد"),
            safetyStock = n(input["safety"], "مخزون الأمان"),
        )
        // The decision combines the order quantity with the stock level that should trigger
        // reordering.
        val report = AdminReport(
            section = "inventory",
            tone = AdminTone.Info,
            headline = "اطلب ${f(r.eoq)} وحدة كلما وصل المخزون إلى ${f(r.reorderPoint)}",
        )
        report.figures += "الكمية الاقتصادية" to f(r.eoq)
        report.figures += "نقطة إعادة الطلب" to f(r.reorderPoint)
        report.figures += "أوامر الشراء في السنة" to f(r.ordersPerYear)
        report.figures += "تكلفة الطلب السنوية" to f(r.annualOrdering)
        report.figures += "تكلفة التخزين السنوية" to f(r.annualHolding)
        // Every value shown here comes straight from the ManagementScience result. None of them is
        // recomputed at this point.
        report.figures += "الإجمالي السنوي" to f(r.relevantCost)
        report.notes += "التكلفة لا تشمل سعر شراء البضاعة ولا تكلفة نفاد المخزون."
        return report
    }

    // The builders for the break-even, finance and capital reports.

    /*
     * Turns raw form inputs, given as a map of string fields, into AdminReport objects for three
     * planning tools: break-even, discounted cash flow and budget-constrained project selection. Each
     * builder parses its fields with n or AdmText and hands the arithmetic to ManagementScience or
     * PlanningTools. It then fills the report's figures, tables, bars and notes in the order they are
     * displayed. Tone follows the sign of the key profit or value result.
     */
    /** نقطة التعادل: كميّة التعادل والكمية-الهدف وهامش الأمان. */
    private fun breakEven(inputs: Map<String, String>): AdminReport {
        // Each field is parsed by n with an Arabic label for its messages, and the five values go
        // straight to ManagementScience, which does all the break-even arithmetic.
        val r = ManagementScience.breakEven(
            price = n(inputs["price"], "سعر البيع"),
            variable = n(inputs["variable"], "التكلفة المتغيرة"),
            fixed = n(inputs["fixed"], "التكاليف الثابتة"),
            target = n(inputs["target"], "الربح المستهدف"),
            expected = n(inputs["expected"], "المبيعات المتوقعة"),
        )
        // A zero expected profit still counts as Success, since the test is >= 0.
        val report = AdminReport(
            section = "break-even",
            tone = if (r.expectedProfit >= 0) AdminTone.Success else AdminTone.Warning,
            headline = "التعادل عند ${whole(r.wholeUnits)} وحدة؛ الربح المتوقع ${f(r.expectedProfit)}",
        )
        // Figures are appended in display order; the unit counts use the whole-unit results, while
        // the note below reports the exact fractional ones.
        report.figures += "هامش مساهمة الوحدة" to f(r.unitContribution)
        report.figures += "نسبة هامش المساهمة" to pct(r.ratio)
        report.figures += "وحدات التعادل" to whole(r.wholeUnits)
        report.figures += "إيرادات التعادل" to f(r.revenue)
        report.figures += "وحدات الربح المستهدف" to whole(r.wholeTargetUnits)
        report.figures += "الربح عند المبيعات المتوقعة" to f(r.expectedProfit)
        report.figures += "هامش الأمان" to "${f(r.safetyUnits)} وحدة (${pct(r.safetyRatio)})"
        report.notes += "نقطة التعادل الدقيقة ${f(r.exactUnits)} وحدة، وللربح المستهدف " +
            "${f(r.exactTargetUnits)} وحدة؛ المعروض أعلاه أقرب عدد كامل من الوحدات يحققها."
        return report
    }

    /** المالية: صافي القيمة الحالية والعائد الداخلي ولوح الخصم. */
    private fun finance(inputs: Map<String, String>): AdminReport {
        // Flows are indexed by period, so the first entry is period 0 and is never discounted.
        val flows = AdmText.vector(inputs["flows"], "التدفقات النقدية")
        val rate = n(inputs["rate"], "معدل الخصم")
        val r = ManagementScience.discountedCashFlow(flows, rate)
        val tone = if (r.npv >= 0) AdminTone.Success else AdminTone.Warning
        val report = AdminReport(
            section = "finance",
            tone = tone,
            headline = if (r.npv >= 0)
                "المشروع يضيف قيمة: صافي القيمة الحالية ${f(r.npv)}"
            else
                "المشروع لا يغطي معدل الخصم: صافي القيمة الحالية ${f(r.npv)}",
        )
        report.figures += "صافي القيمة الحالية" to f(r.npv)
        // When no IRR is returned, the figure shows a text placeholder, and irrStatus is added to
        // the notes.
        report.figures += "معدل العائد الداخلي" to (r.irr?.let(::pct) ?: "غير متاح")
        report.figures += "معدل الخصم" to pct(rate)

        // This running total is mutated inside the closure below; mapIndexed visits flows in
        // order, so each row's cumulative is the sum of present values up to that period. Example:
        // rate 0.1 and flows -100, 110 give present values -100 and 100, so the cumulative column
        // reads -100 then 0.
        var cumulative = 0.0
        val rows = flows.mapIndexed { period, flow ->
            val discounted = flow / (1.0 + rate).pow(period)
            cumulative += discounted
            listOf(
                period.toString(),
                f(flow),
                f(1.0 / (1.0 + rate).pow(period)),
                f(discounted),
                f(cumulative),
            )
        }
        report.tables += AdminTable(
            title = "القيمة الحالية لكل فترة",
            headers = listOf("الفترة", "التدفق", "معامل الخصم", "القيمة الحالية", "التراكمي"),
            rows = rows,
            highlight = 3,
        )
        report.notes += r.irrStatus
        report.notes += "لا تشمل النتائج التضخم أو الضرائب أو المخاطر إلا إذا أدرجتها في التدفقات ومعدل الخصم."
        return report
    }

    /** الميزانية الرأسمالية: اختيار الأفضل تحت قيد الميزانية بالبحث الشامل. */
    private fun capital(inputs: Map<String, String>): AdminReport {
        val rows = AdmText.rowsOf(inputs["capitalRows"])
        val projects = rows.mapIndexed { i, row ->
            if (row.size != 4) {
                throw AdminInputException(
                    "المشروع ${i + 1}: أدخل الاسم والتكلفة والعائد.")
            }
            // A blank name falls back to a numbered label, so error messages and table rows stay
            // identifiable.
            val name = row[0].ifBlank { "مشروع ${i + 1}" }.trim()
            // Only a flag cell that trims to exactly "1" marks a project as required; anything
            // else, including blank, means optional.
            PlanningTools.Project(
                name = name,
                cost = n(row[1], "$name: التكلفة"),
                value = n(row[2], "$name: العائد"),
                required = row[3].trim() == "1",
            )
        }
        val budget = n(inputs["budget"], "الميزانية")
        val result = PlanningTools.selectProjects(projects, budget)
        // result.chosen is read as one flag per project in input order, so chosen keeps the
        // original order.
        val chosen = projects.filterIndexed { i, _ -> result.chosen[i] }

        val report = AdminReport(
            section = "capital",
            tone = AdminTone.Info,
            headline = "${chosen.size} مشاريع بعائد ${f(result.totalValue)} " +
                "وتكلفة ${f(result.totalCost)} من ${f(budget)}",
        )
        report.figures += "إجمالي العائد" to f(result.totalValue)
        report.figures += "إجمالي التكلفة" to f(result.totalCost)
        report.figures += "المتبقي من الميزانية" to f(budget - result.totalCost)
        // The zero-cost guard covers the case where nothing is selected, where the division would
        // otherwise give NaN or infinity.
        report.figures += "العائد لكل ريال" to
            if (result.totalCost > 0) f(result.totalValue / result.totalCost) else "—"

        val tableRows = projects.mapIndexed { i, p ->
            listOf(
                p.name,
                when {
                    // The not-chosen case is tested first, so a required project that was not
                    // selected still shows as deferred.
                    !result.chosen[i] -> "يؤجَّل"
                    p.required -> "يُنفَّذ (إلزامي)"
                    else -> "يُنفَّذ"
                },
                f(p.cost),
                f(p.value),
                if (p.cost > 0) f(p.value / p.cost) else "—",
            )
        }
        report.tables += AdminTable(
            title = "القرار لكل مشروع",
            headers = listOf("المشروع", "القرار", "التكلفة", "العائد", "العائد ÷ التكلفة"),
            rows = tableRows,
            highlight = 1,
        )
        report.barsTitle = "عائد المشاريع المختارة"
        // Bars cover only the selected projects, in input order, each labelled with its formatted
        // value.
        chosen.forEach { p ->
            report.bars += AdminBar(p.name, p.value, f(p.value))
        }
        report.notes += "فُحصت كل المجموعات الممكنة ضمن الميزانية (${whole(result.combinations.toLong())} مجموعة)، " +
            "فالاختيار هو الأفضل فعلًا وليس تقريبيًا."
        report.notes += "الترتيب حسب «العائد ÷ التكلفة» وحده قد يخطئ؛ المجموعة المختارة تستغل الميزانية بأعلى عائد إجمالي."
        return report
    }

    /*
     * Turns a form's text inputs into an AdminReport for one of two planning tools: price optimisation
     * or a profit risk simulation. Each builder parses table rows with AdmText.rowsOf and checks each
     * cell with n. It passes the values to PlanningTools or RiskSimulation, then fills the report's
     * figures, table, bars and notes inside one apply block. Bad input stops the build with an
     * AdminInputException whose message names the observation or input at fault. Tone becomes Warning
     * when a threshold on the result is crossed, and Success otherwise.
     */
    /**
     * [PlanningTools.optimizePrice]: تُجرّب منحنيات طلب وتختار الأفضل.
     */
    private fun pricing(i: Map<String, String>): AdminReport {
        val rows = AdmText.rowsOf(i["priceRows"])
        val points = rows.mapIndexed { index, r ->
            if (r.size != 2) {
                throw AdminInputException("المشاهدة ${index + 1}: أدخل السعر والكمية.")
            }
            PlanningTools.PricePoint(
                price = n(r[0], "المشاهدة ${index + 1}: السعر"),
                quantity = n(r[1], "المشاهدة ${index + 1}: الكمية"),
            )
        }
        val cost = n(i["priceCost"], "التكلفة المتغيرة")

        val result = PlanningTools.optimizePrice(points, cost)
        val best = result.best

        // مقارنة بما تحقق: أفضل مشاهدة بنفس منطق الهامش.
        val current = points.maxBy { (it.price - cost) * it.quantity }
        val currentMargin = (current.price - cost) * current.quantity

        // السعر الأمثل خارج المُجرّب أو ضعف ملاءمة منحنى الطلب يجعلان النتيجة تحذيرًا.
        val tone = if (result.outsideRange || best.rSquared < 0.6) {
            AdminTone.Warning
        } else {
            AdminTone.Success
        }

        val report = AdminReport(
            section = "pricing",
            tone = tone,
            headline = "السعر الأمثل ${f(best.optimalPrice)}: " +
                "يبيع نحو ${f(best.quantity)} بهامش ${f(best.profit)}",
        ).apply {
            figures += "السعر الأمثل" to f(best.optimalPrice)
            figures += "الكمية المتوقعة" to f(best.quantity)
            figures += "هامش المساهمة المتوقع" to f(best.profit)
            figures += "أفضل ما تحقق فعلًا" to
                "${f(currentMargin)} عند ${f(current.price)}"
            figures += "دقة منحنى الطلب R²" to f(best.rSquared)

            tables += AdminTable(
                title = "منحنيات الطلب المجرّبة",
                headers = listOf(
                    "المنحنى", "R²", "السعر الأمثل", "الكمية", "الهامش", "الوصف",
                ),
                rows = result.models.map { m ->
                    listOf(
                        m.name,
                        f(m.rSquared),
                        f(m.optimalPrice),
                        f(m.quantity),
                        f(m.profit),
                        m.equation,
                    )
                },
                highlight = 2,
            )

            // أسعار الشريط من 80% من أدنى سعر مُجرّب (لا تحت التكلفة) إلى 120% من أعلاه.
            val floor = maxOf(cost, result.minPrice * 0.8)
            // Keeping the ceiling at least 1% above the floor stops the range from collapsing when
            // cost exceeds 120% of the highest price. For example, with prices 10–20 and cost 6:
            // floor = max(6, 8) = 8 and ceiling = max(8.08, 24) = 24.
            val ceilPrice = maxOf(floor * 1.01, result.maxPrice * 1.2)
            barsTitle = "هامش المساهمة عند كل سعر"
            val steps = 10
            // The range 0..steps includes both ends, so it yields 11 evenly spaced prices, 1.6
            // apart in the example above.
            for (s in 0..steps) {
                val p = floor + (ceilPrice - floor) * s.toDouble() / steps
                // الطلب لا يقل عن الصفر.
                val demand = maxOf(0.0, best.demand(p))
                // The floor is never below cost and demand is clamped at zero, so every bar's
                // margin is zero or more.
                val margin = (p - cost) * demand
                bars += AdminBar(
                    label = "بسعر ${f(p)}",
                    value = margin,
                    caption = f(margin),
                )
            }

            if (result.outsideRange) {
                notes += "السعر الأمثل خارج الأسعار التي جُرّبت " +
                    "(${f(result.minPrice)}–${f(result.maxPrice)}): " +
                    "اختبره تدريجيًا، فالمنحنى هناك تقدير."
            }
            notes += "يفترض أن الكمية تتغير بالسعر وحده؛ " +
                "المواسم والعروض والمنافسون قد تغير الطلب."
        }
        return report
    }

    /**
     * [RiskSimulation.simulateProfit]: الربح من عدة مدخلات متغيرة.
     */
    private fun profitSimulation(i: Map<String, String>): AdminReport {
        val rows = AdmText.rowsOf(i["riskTable"])
        val names = AdminForms.riskInputs
        // There must be one row per name in AdminForms.riskInputs, each with min, most likely and
        // max. Rows match names by position.
        if (rows.size != names.size || rows.any { it.size != 3 }) {
            throw AdminInputException("أدخل أدنى قيمة والأكثر احتمالًا وأعلى قيمة لكل مدخل.")
        }
        val ranges = rows.mapIndexed { idx, r ->
            RiskSimulation.Range3(
                name = names[idx],
                low = n(r[0], "${names[idx]}: أدنى قيمة"),
                likely = n(r[1], "${names[idx]}: الأكثر احتمالًا"),
                high = n(r[2], "${names[idx]}: أعلى قيمة"),
            )
        }

        // The ranges are passed positionally, so the first four rows must follow the order of
        // riskInputs.
        val result = RiskSimulation.simulateProfit(
            ranges[0], ranges[1], ranges[2], ranges[3],
            AdmText.integer(i["simCount"], "عدد التجارب", 100, 200_000),
            AdmText.integer(i["simSeed"], "بذرة التكرار", Int.MIN_VALUE, Int.MAX_VALUE),
        )

        // tone: خسارة في أكثر من 20% من التجارب تحذير.
        val tone = if (result.probabilityOfLoss > 0.2) AdminTone.Warning else AdminTone.Success
        // The first tornado entry is treated as the most influential input, matching the table's
        // largest-first order.
        val top = result.tornado[0]

        val report = AdminReport(
            section = "simulation",
            tone = tone,
            headline = "الربح المتوقع ${f(result.mean)}، " +
                "واحتمال الخسارة ${pct(result.probabilityOfLoss)}؛ " +
                "أكثر ما يؤثر: ${top.name}",
        ).apply {
            figures += "متوسط الربح" to f(result.mean)
            figures += "الربح في الحالة الأرجح" to f(result.mostLikelyProfit)
            figures += "المئين 5 (حالة سيئة)" to f(result.p05)
            figures += "الوسيط" to f(result.p50)
            figures += "المئين 95 (حالة جيدة)" to f(result.p95)
            figures += "احتمال الخسارة" to pct(result.probabilityOfLoss)
            // The average loss is shown only when at least one trial lost money.
            if (result.probabilityOfLoss > 0.0) {
                figures += "متوسط الخسارة إن وقعت" to f(result.expectedLoss)
            }

            tables += AdminTable(
                title = "أثر كل مدخل على الربح (من الأكثر تأثيرًا)",
                headers = listOf(
                    "المدخل",
                    "الربح عند قيمته المنخفضة (م10)",
                    "الربح عند قيمته المرتفعة (م90)",
                    "مدى التأثير",
                ),
                rows = result.tornado.map { b ->
                    listOf(b.name, f(b.atLow), f(b.atHigh), f(b.width))
                },
                highlight = 3,
            )

            barsTitle = "توزيع الربح (عدد التجارب في كل نطاق)"
            for (bar in result.histogram) {
                bars += AdminBar(
                    label = "${f(bar.from)} إلى ${f(bar.to)}",
                    value = bar.count.toDouble(),
                    caption = pct(bar.count.toDouble() / result.samples),
                )
            }

            notes += "90% من التجارب بين ${f(result.p05)} و${f(result.p95)}، " +
                "بافتراض استقلال المدخلات وصحة نطاقاتها."
            notes += "مدى التأثير: الفرق في الربح بين القيمة المنخفضة والمرتفعة للمدخل " +
                "مع بقاء البقية على قيمتها الأرجح؛ ركّز على تقليل عدم اليقين في المدخل الأول."
            // The seed is echoed back so the user can reproduce the same run.
            notes += "البذرة ${result.seed}: إعادة التشغيل بها تعطي النتائج نفسها."
        }
        return report
    }

    /*
     * Turns raw form text into AdminReport objects, one for a triangular-distribution simulation and
     * one for a forecast. Each private builder parses its inputs through AdmText and hands the math to
     * ManagementScience or Forecasting. It then fills the report's figures, tables, bars and notes in
     * the order they are shown. Tone becomes Warning when a negative outcome is more than 20% likely
     * or when the best forecast model's relative error is above 30%.
     */
    private fun simulation(inputs: Map<String, String>): AdminReport {
        // The trial count is limited to 100..50,000. The seed is reported back in the notes so the
        // same run can be reproduced.
        val r = ManagementScience.simulateTriangular(
            n(inputs["simMin"], "أسوأ قيمة"),
            n(inputs["simLikely"], "القيمة الأكثر احتمالًا"),
            n(inputs["simMax"], "أفضل قيمة"),
            AdmText.integer(inputs["simCount"], "عدد التجارب", 100, 50_000),
            AdmText.integer(inputs["simSeed"], "بذرة التكرار", Int.MIN_VALUE, Int.MAX_VALUE),
        )
        val r2 = AdminReport(
            "simulation",
            if (r.probabilityBelowZero > 0.2) AdminTone.Warning else AdminTone.Success,
            "المتوسط المتوقع ${f(r.mean)}، واحتمال نتيجة سالبة ${pct(r.probabilityBelowZero)}",
        )
        r2.figures += "المتوسط" to f(r.mean)
        r2.figures += "الوسيط" to f(r.median)
        r2.figures += "المئين 5 (حالة سيئة)" to f(r.p05)
        r2.figures += "المئين 95 (حالة جيدة)" to f(r.p95)
        r2.figures += "احتمال نتيجة سالبة" to pct(r.probabilityBelowZero)
        r2.figures += "التجارب" to whole(r.samples.toLong())
        r2.notes += "90% من النتائج المحاكاة بين ${f(r.p05)} و${f(r.p95)}، بافتراض صحة التوزيع المدخل."
        r2.notes += "البذرة ${r.seed}: إعادة التشغيل بها تعطي النتائج نفسها."
        return r2
    }

    // ---------- التنبؤ ----------

    private fun nextMonth(month: String): String =
        runCatching { YearMonth.parse(month).plusMonths(1).toString() }.getOrDefault(month)

    private fun forecast(inputs: Map<String, String>, opts: AdminOptions): AdminReport {
        val series = AdmText.vector(inputs["forecast"], "القيم")
        val labels = AdminForms.forecastLabels(series.size, opts)
        // Labels count as months only when one month was given for every value, for example 24
        // months for 24 values.
        val monthly = opts.forecastMonths.size == series.size
        // coerceIn keeps a stored choice that is out of range from indexing past the list. A
        // negative second value means automatic.
        val chosen = AdminForms.seasonChoices[
            opts.seasonChoice.coerceIn(0, AdminForms.seasonChoices.lastIndex)
        ].second
        // For example, automatic mode on a monthly series uses a season length of 12, while a
        // non-monthly series gets 0.
        val season = when {
            chosen >= 0 -> chosen
            // في الوضع التلقائي: الشهري يُجرَّب موسميًا سنويًا، والباقي ينتظر إعدادًا صريحًا
            monthly -> 12
            else -> 0
        }
        val cmp = Forecasting.compare(series, opts.horizon, season)
        val best = cmp.best
        val futureLabels = mutableListOf<String>()
        // Monthly labels are chained, each one month after the previous, starting from the last
        // observed label. If a label does not parse as a year-month, nextMonth returns it
        // unchanged. Non-monthly labels keep counting on, so a 10-value series continues with
        // periods 11, 12 and so on.
        for (h in 0 until best.forecast.size) {
            futureLabels += when {
                monthly -> nextMonth(if (h == 0) labels.last() else futureLabels[h - 1])
                else -> "الفترة ${series.size + h + 1}"
            }
        }

        val report = AdminReport(
            "forecast",
            if ((best.mape ?: 0.0) > 0.30) AdminTone.Warning else AdminTone.Success,
            "التوقع لـ${futureLabels[0]}: ${f(best.forecast[0])} • " +
                "أدق نموذج: ${best.name}" +
                (if (opts.forecastSourceName.isNotEmpty() && monthly) " • ${opts.forecastSourceName}" else ""),
        )
        report.figures += "توقع ${futureLabels[0]}" to f(best.forecast[0])
        report.figures += "مجموع الفترات الـ${futureLabels.size} القادمة" to f(best.forecast.sum())
        report.figures += "أدق نموذج" to best.name
        report.figures += "متوسط الخطأ المطلق" to f(best.mae)
        report.figures += "متوسط الخطأ النسبي" to (best.mape?.let(::pct) ?: "—")

        report.tables += AdminTable(
            "التوقع",
            listOf("الفترة", "القيمة المتوقعة"),
            futureLabels.mapIndexed { i, l -> listOf(l, f(best.forecast[i])) },
            1,
        )
        report.tables += AdminTable(
            "مقارنة النماذج على السلسلة نفسها",
            listOf("الترتيب", "النموذج", "متوسط الخطأ المطلق", "متوسط الخطأ النسبي", "المعاملات"),
            cmp.models.mapIndexed { i, m ->
                listOf((i + 1).toString(), m.name, f(m.mae),
                    m.mape?.let(::pct) ?: "—", m.parameters)
            },
            1,
        )

        report.barsTitle = "الفعلي مقابل «${best.name}» ثم التوقع"
        // Where the best model's fitted value is NaN, the bar label shows only the actual value.
        series.forEachIndexed { i, v ->
            report.bars += AdminBar(labels[i], v,
                if (best.fitted[i].isNaN()) f(v)
                else "${f(v)} (النموذج ${f(best.fitted[i])})")
        }
        futureLabels.forEachIndexed { i, l ->
            report.bars += AdminBar("$l (توقع)", best.forecast[i], f(best.forecast[i]))
        }

        // evaluationStart is zero-based, so 1 is added for display.
        report.notes += "كل نموذج يتوقع كل فترة من الفترات السابقة لها فقط، وتُقارن الأخطاء من الفترة " +
            "${cmp.evaluationStart + 1} حتى الأخيرة."
        report.notes += if (cmp.seasonLength > 0)
            "النماذج الموسمية مفعّلة بموسم من ${cmp.seasonLength} فترات."
        else "النماذج الموسمية تحتاج موسمين كاملين على الأقل وتحديد طول الموسم."
        if ((best.mape ?: 0.0) > 0.30) {
            report.notes += "الخطأ النسبي أعلى من 30%: السلسلة متقلبة؛ استخدم التوقع نطاقًا تقريبيًا لا رقمًا دقيقًا."
        }
        return report
    }

    /*
     * Builds admin reports from a map of raw text inputs for three management-science tools: a project
     * network with three duration estimates per activity, a TOPSIS ranking of alternatives and AHP
     * criterion weights. Each private method parses its fields with AdmText, passes the parsed values
     * to one ManagementScience routine, and turns the result into an AdminReport by adding figures,
     * tables, bars and notes. The methods share no state and can be called in any order.
     */
    private fun projects(i: Map<String, String>): AdminReport {
        val tasks = AdmText.rowsOf(i["tasks"]).mapIndexed { idx, cells ->
            if (cells.size != 5) throw AdminInputException("النشاط ${idx + 1}: يلزم الرمز والسوابق وثلاث مدد.")
            val id = cells[0].trim()
            if (id.isEmpty()) throw AdminInputException("النشاط ${idx + 1}: أدخل رمز النشاط.")
            // A blank cell, a dash or one of the listed words means the activity has no
            // predecessors. Any other value is split on '+', and empty pieces are dropped, so "A +
            // B" and "A++B" both give [A, B].
            val predecessors = if (cells[1].trim() in setOf("", "-", "—", "لا", "none")) emptyList()
            else cells[1].split('+').map { it.trim() }.filter { it.isNotEmpty() }
            ManagementScience.TaskInput(
                id = id,
                predecessors = predecessors,
                optimistic = n(cells[2], "$id: المدة المتفائلة"),
                mostLikely = n(cells[3], "$id: المدة المرجحة"),
                pessimistic = n(cells[4], "$id: المدة المتشائمة"),
            )
        }
        val result = ManagementScience.analyzeProjectNetwork(tasks)
        val report = AdminReport("projects", AdminTone.Info,
            "المدة المتوقعة للمشروع ${f(result.duration)}؛ المسار الحرج " +
            result.criticalPath.joinToString(separator = " ← "))
        report.figures += "المدة المتوقعة" to f(result.duration)
        report.figures += "الأنشطة الحرجة" to result.activities.count { it.critical }.toString()
        // The path variance is turned into a standard deviation. For example, a variance of 4 is
        // shown as 2.
        report.figures += "الانحراف المعياري للمسار" to f(sqrt(result.pathVariance))
        report.tables += AdminTable(
            title = "جدول الأنشطة",
            headers = listOf("النشاط", "المدة المتوقعة", "أبكر بداية", "أبكر نهاية",
                "أبطأ بداية", "أبطأ نهاية", "السماح", "حرج"),
            rows = result.activities.map { listOf(
                it.id, f(it.expected), f(it.earlyStart),
                f(it.earlyFinish), f(it.lateStart), f(it.lateFinish),
                f(it.totalFloat), if (it.critical) "نعم" else "—") },
            7,
        )
        // This note is added only when the network has more than one critical path. In that case
        // the single-path deviation shown above does not cover the whole project.
        if (result.multipleCritical) {
            report.notes += "للشبكة أكثر من مسار حرج؛ انحراف المسار المعروض لا يمثل تباين المشروع كله."
        }
        report.notes += "علاقات «نهاية ثم بداية» دون فترات انتظار أو قيود موارد."
        report.notes += result.explanation
        return report
    }

    private fun topsis(i: Map<String, String>): AdminReport {
        val matrix = AdmText.matrix(i["alternatives"], "تقييم البدائل", "البديل", "المعيار")
        val weights = AdmText.vector(i["weights"], "الأوزان")
        // A direction cell marks a non-benefit criterion only when its trimmed text is exactly
        // "0". Any other text, such as "1" or "x", counts as benefit.
        val benefit = AdmText.vectorCells(i["directions"]).map { it.trim() != "0" }.toBooleanArray()
        val result = ManagementScience.rankTopsis(matrix, weights, benefit)
        // ranks holds 0-based alternative indices ordered best first, and scores is indexed by
        // alternative.
        val best = result.ranks[0]
        val report = AdminReport("decision", AdminTone.Info,
            "الأفضل: البديل ${best + 1} بدرجة قرب ${f(result.scores[best])}")
        report.tables += AdminTable(
            "الترتيب", listOf("المرتبة", "البديل", "درجة القرب من المثالي"),
            result.ranks.mapIndexed { rank, i -> listOf((rank + 1).toString(), "البديل ${i + 1}", f(result.scores[i])) },
            1,
        )
        report.barsTitle = "درجة القرب (1 = المثالي)"
        // Bars are added in rank order, not input order, so the best alternative's bar comes
        // first.
        result.ranks.forEach { i -> report.bars += AdminBar("البديل ${i + 1}", result.scores[i], f(result.scores[i])) }
        report.notes += result.explanation
        report.notes += "الترتيب يتبع الأوزان؛ جرّب أوزانًا أخرى لاختبار ثباته."
        return report
    }

    private fun ahp(i: Map<String, String>): AdminReport {
        val result = ManagementScience.ahpWeights(
            AdmText.matrix(i["ahp"], "المقارنات", "المعيار", "المعيار"))
        // Both the tone and the headline depend on result.acceptable. The failing headline refers
        // to a 10% consistency threshold.
        val report = AdminReport("ahp",
            if (result.acceptable) AdminTone.Success else AdminTone.Warning,
            if (result.acceptable) "الأحكام متسقة (نسبة الاتساق ${pct(result.cr)})"
            else "الأحكام غير متسقة بما يكفي (نسبة الاتساق ${pct(result.cr)} > 10%)؛ راجع المقارنات")
        report.figures += "نسبة الاتساق CR" to pct(result.cr)
        report.figures += "مؤشر الاتساق CI" to f(result.ci)
        report.figures += "λmax" to f(result.lambdaMax)
        report.barsTitle = "أوزان المعايير"
        // One bar is added per criterion in input order, labelled with its 1-based position.
        result.weights.forEachIndexed { i, w -> report.bars += AdminBar("المعيار ${i + 1}", w, pct(w)) }
        report.notes += result.explanation
        return report
    }

    // ===========================================================================
    // إضافي — شجرة القرار (معايير القرار + تحليل الحساسية)
    // ===========================================================================

    /*
     * Builds an admin decision report from a table of alternatives and a probability per state. Rows
     * and probabilities are parsed through AdmText and turned into a payoff matrix.
     * PlanningTools.analyzeDecision then scores the matrix, returning per-alternative arrays and
     * winning indices. The report shows these as headline figures, two tables, a bar chart and a note.
     * Every index in the result points back into names, so names and payoffs must stay in the same row
     * order.
     */
    /**
     * المدخلات: decisionRows («الاسم» ثم العوائد لكل حالة) + probabilities
     * (بالترتيب نفسه). يُخرج: توصية البديل بكل معيار، مع رسم بياني للقيمة
     * المتوقعة، وتحليل الحساسية (قيمة المعلومة الكاملة).
     */
    private fun decisionTree(i: Map<String, String>): AdminReport {
        val rows = AdmText.rowsOf(i["decisionRows"])
        val probs = AdmText.vector(i["probabilities"], "الاحتمالات")
        // Each row needs one name cell plus one payoff per probability. With 3 probabilities every
        // row must have 4 cells, or the whole input is rejected.
        if (rows.any { it.size != probs.size + 1 }) {
            throw AdminInputException("لكل بديل عائد في كل حالة.")
        }
        // A blank name falls back to a 1-based label, so an unnamed second row is shown as "بديل
        // 2".
        val names = rows.mapIndexed { idx, r -> r[0].ifBlank { "بديل ${idx + 1}" }.trim() }
        // payoffs[idx][s] reads cell s + 1 because cell 0 holds the name.
        val payoffs = Array(rows.size) { idx ->
            DoubleArray(probs.size) { s ->
                n(rows[idx][s + 1], "${names[idx]}، الحالة ${s + 1}")
            }
        }
        val result = PlanningTools.analyzeDecision(payoffs, probs)
        val report = AdminReport(
            "decision-tree",
            AdminTone.Info,
            "الأفضل بالقيمة المتوقعة: «${names[result.bestExpected]}» (${f(result.expected[result.bestExpected])})",
        )
        report.figures += ("أعلى قيمة متوقعة" to f(result.expected[result.bestExpected]))
        report.figures += ("قيمة المعلومة الكاملة" to f(result.valueOfInformation))
        report.tables += AdminTable(
            "البدائل بمعايير القرار",
            listOf("البديل", "القيمة المتوقعة", "أسوأ عائد", "أفضل عائد", "أكبر ندم"),
            names.mapIndexed { idx, n ->
                listOf(
                    n,
                    f(result.expected[idx]),
                    f(result.worst[idx]),
                    f(result.best[idx]),
                    f(result.maxRegret[idx]),
                )
            },
            1,
        )
        // Each criterion can select a different alternative, so each gets its own row naming its
        // winner.
        report.tables += AdminTable(
            "ماذا يختار كل أسلوب",
            listOf("الأسلوب", "البديل", "المعنى"),
            listOf(
                listOf(
                    "القيمة المتوقعة",
                    names[result.bestExpected],
                    "الأفضل في المتوسط مع الاحتمالات",
                ),
                listOf(
                    "الحذر (أفضل الأسوأ)",
                    names[result.bestWorst],
                    "يحمي من أسوأ حالة",
                ),
                listOf(
                    "التفاؤل (أفضل الأفضل)",
                    names[result.bestBest],
                    "يطمح لأعلى عائد ممكن",
                ),
                listOf(
                    "أقل ندم",
                    names[result.bestRegret],
                    "أقل فرصة ضائعة مقارنة بالأفضل في كل حالة",
                ),
            ),
            1,
        )
        report.barsTitle = "القيمة المتوقعة لكل بديل"
        // One bar is drawn per alternative, in input order.
        names.forEachIndexed { idx, n ->
            report.bars += AdminBar(n, result.expected[idx], f(result.expected[idx]))
        }
        report.notes += "قيمة المعلومة الكاملة (${f(result.valueOfInformation)}) هي أقصى ما يستحق دفعه لدراسة سوق أو معلومة تكشف الحالة قبل القرار."
        return report
    }

    /*
     * Compares two to five saved lab scenarios by solving each one's optimization model and building a
     * report with a headline, a results table, profit bars and notes. Each scenario's text inputs are
     * parsed into coefficients and constraint rows, then passed to the integer or the linear solver
     * according to its integers flag. Each outcome becomes a local Row, and the report is built from
     * those rows.
     */
    fun compareLab(scenarios: List<AdminScenario>): AdminReport {
        // Outside the 2..5 range, an error report is returned before any parsing or solving.
        if (scenarios.size !in 2..5) {
            return AdminReport("lab", AdminTone.Error, "حدد من سيناريوهين إلى خمسة سيناريوهات للمقارنة.")
        }
        class Row(val name: String, val status: String, val objective: Double?, val variables: DoubleArray)
        val rows = scenarios.map { s ->
            try {
                // Coefficients may be split by commas, semicolons, spaces or line breaks, and
                // blank pieces are dropped, so "3; 5" gives [3.0, 5.0]. A missing key makes
                // getValue throw, and the catch turns that into an invalid row.
                val objective = s.inputs.getValue("objective").split(',', ';', '\n', '\r', ' ').filter { it.isNotBlank() }.map { AdminScenarios.finite(it.trim()) }.toDoubleArray()
                val constraints = s.inputs.getValue("constraints").split('\n').map { it.trim() }.filter { it.isNotEmpty() }.map { line ->
                    val p = line.split(',').map { it.trim() }
                    // A line needs one coefficient per variable, then the operator, then the
                    // right-hand side. With two variables, "1,2,<=,10" has four parts.
                    if (p.size != objective.size + 2) throw AdminInputException("عدد معاملات القيد غير صالح.")
                    OperationsResearch.Constraint(p.take(objective.size).map { AdminScenarios.finite(it) }.toDoubleArray(), p[p.size - 2], AdminScenarios.finite(p.last()))
                }
                val integral = AdminScenarios.parseBool(s.inputs.getValue("integers"))
                // Comparable only when every scenario is a lab scenario with the same profit coefficients and integer setting
                if (scenarios.any { !(it.section == "lab" && it.inputs["objective"] == s.inputs["objective"] && it.inputs["integers"] == s.inputs["integers"]) }) {
                    // Because this check runs after parsing, a scenario that fails to parse is
                    // reported as invalid rather than not_comparable.
                    return@map Row(s.name, "not_comparable", null, doubleArrayOf())
                }
                if (integral) {
                    val result = ManagementScience.optimizeInteger(objective, constraints, true, 800)
                    // An integer result keeps its objective for feasible_not_proven, but that row
                    // still fails the all-optimal test below.
                    Row(s.name, result.status, if (result.status == "optimal" || result.status == "feasible_not_proven") result.objective else null, result.variables)
                } else {
                    val result = OperationsResearch.solveLinear(objective, constraints, true)
                    Row(s.name, result.status, if (result.status == "optimal") result.objective else null, result.variables)
                }
            } catch (e: Exception) { Row(s.name, "invalid", null, doubleArrayOf()) }
        }
        // A winner is named only when every row is optimal. One unproven or failed row turns the
        // whole report into a warning.
        val provenComparable = rows.all { it.status == "optimal" && it.objective != null }
        val report = AdminReport("lab")
        if (provenComparable) {
            val winner = rows.maxBy { it.objective ?: 0.0 }
            report.tone = AdminTone.Success
            report.headline = "الأعلى ربحًا: «${winner.name}» بقيمة ${f(winner.objective ?: 0.0)}"
        } else {
            report.tone = AdminTone.Warning
            report.headline = "لا ترتيب قطعي: إحدى الخطط غير مثبتة الأمثلية أو بلا حل."
        }
        report.tables += AdminTable("النتائج", listOf("الخطة", "الحالة", "الربح", "الكميات"), rows.map {
            listOf(it.name, statusText(it.status), it.objective?.let(::f) ?: "—", it.variables.mapIndexed { i, v -> "م${i + 1}=${f(v)}" }.joinToString("، "))
        }, 2)
        // Only rows with an objective get a bar.
        val bars = rows.filter { it.objective != null }
        if (bars.isNotEmpty()) { report.barsTitle = "الربح لكل خطة"; bars.forEach { report.bars += AdminBar(it.name, it.objective!!, f(it.objective)) } }
        if (rows.any { it.status == "not_comparable" }) report.notes += "لا تقارن النتائج: يجب أن تتطابق معاملات الربح ونوع المتغيرات؛ يجوز تغيير حدود الموارد."
        report.notes += "استخدم عملة ووحدات وفترات متماثلة في الخطط المقارنة."
        return report
    }
}
