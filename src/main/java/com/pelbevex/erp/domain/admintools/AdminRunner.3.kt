/*
 * Turns raw text form fields into AdminReport objects for four sections: a profit-planning lab,
 * general linear programs, transportation and assignment. Each section parses its fields through
 * AdmText and passes the numbers to ManagementScience or OperationsResearch. It then fills the
 * report's verdict, figures, tables and notes, and adds steps when asked. The two linear-program
 * sections share planReport, which builds the common verdict and per-variable table from a solver
 * status and solution vector. No state is kept between calls; each function returns a new report.
 */
package com.pelbevex.erp.domain.admintools

import kotlin.math.abs

internal object AdminRunner {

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
            verdict = if (solved) "${statusText(status)}: $objectiveName ${f(objective)}" else statusText(status),
        )
        if (!solved) return report
        report.figures += objectiveName to f(objective)
        // Each row pairs a variable with its coefficient and their product, and variables beyond
        // the coefficient list show dashes. For variables [2, 3] and coefficients [5], row 1 shows
        // 2, 5 and 10, while row 2 shows 3 and two dashes.
        report.tables += AdminTable(
            title = "قيم المتغيرات",
            columns = listOf(variableName, "الكمية", "المعامل", "المساهمة في الهدف"),
            rows = variables.mapIndexed { index, value ->
                listOf(
                    "$variableName ${index + 1}",
                    f(value),
                    if (index < coefficients.size) f(coefficients[index]) else "—",
                    if (index < coefficients.size) f(value * coefficients[index]) else "—",
                )
            },
            leftAlignedColumns = 1,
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
            verdict = "أقل تكلفة إجمالية للشحن: ${f(answer.cost)}",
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
            columns = listOf("من", "إلى", "الكمية", "تكلفة الوحدة", "التكلفة"),
            rows = rows,
            leftAlignedColumns = 2,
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
            verdict = (if (maximize) "أعلى عائد إجمالي: " else "أقل تكلفة إجمالية: ") + f(answer.totalValue),
        )
        report.figures += (if (maximize) "العائد الإجمالي" else "التكلفة الإجمالية") to f(answer.totalValue)
        // A negative entry in columnForRow marks an employee left without a task, so only
        // non-negative entries are counted as assigned.
        report.figures += "المهام المسندة" to answer.columnForRow.count { it >= 0 }.toString()
        report.tables += AdminTable(
            title = "الإسناد",
            columns = listOf("الموظف", "المهمة", "القيمة"),
            rows = answer.columnForRow.mapIndexed { employee, task ->
                if (task < 0) listOf("الموظف ${employee + 1}", "دون مهمة", "—")
                else listOf("الموظف ${employee + 1}", "المهمة ${task + 1}", f(values[employee][task]))
            },
            leftAlignedColumns = 1,
        )
        report.notes += "الحل بالطريقة الهنغارية؛ كل موظف يُسند إلى مهمة واحدة على الأكثر."
        return report
    }

}
