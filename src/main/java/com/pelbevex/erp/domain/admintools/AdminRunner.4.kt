/*
 * Builds display reports for three planning tools: shift staffing, a multi-item inventory
 * portfolio and single-item EOQ. Each private function reads string fields from the input map and
 * passes each number through n together with an Arabic field label. Malformed rows raise
 * AdminInputException. The calculation itself is delegated to PlanningTools, EnterprisePlanning or
 * ManagementScience. The function then creates an AdminReport and appends figures, tables, bars
 * and notes to it in the order they are displayed.
 */
package com.pelbevex.erp.domain.admintools

/**
 * Computes an administrative report from the user's inputs.
 */
object AdminRunner {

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
            toolId = "shifts",
            statusTone = statusTone(plan.status),
            decision = plan.totalCost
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
                rightAlignFrom = 1,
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
                    display = "${f(plan.coverage[i])} من ${f(req)}",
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
                annualDemand = n(cells[1], "$name: الطلب السنوي"),
                orderCost = n(cells[2], "$name: تكلفة أمر الشراء"),
                holdingCost = n(cells[3], "$name: تكلفة التخزين"),
                leadTimeDays = n(cells[4], "$name: مدة التوريد"),
                safetyStock = n(cells[5], "$name: مخزون الأمان"),
            )
        }
        // Working days are read once and apply to every item in the portfolio.
        val workDays = n(input["workDays"], "أيام العمل")
        // The call returns a pair of per-item results and the portfolio total. The total feeds the
        // decision and the first figure.
        val (results, total) = EnterprisePlanning.skuPortfolio(skus, workDays)

        val report = AdminReport(
            toolId = "enterprise-inventory",
            statusTone = AdminTone.Info,
            decision = "إجمالي تكلفة الطلب والتخزين السنوية: ${f(total)}",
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
            rightAlignFrom = 1,
        )
        report.barsTitle = "التكلفة السنوية لكل صنف"
        results.forEach {
            report.bars += AdminBar(
                label = it.name,
                value = it.cost,
                display = f(it.cost),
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
            holdingCostPerUnit = n(input["holding"], "تكلفة التخزين"),
            workingDays = n(input["days"], "أيام العمل"),
            leadTimeDays = n(input["lead"], "مدة التوريد"),
            safetyStock = n(input["safety"], "مخزون الأمان"),
        )
        // The decision combines the order quantity with the stock level that should trigger
        // reordering.
        val report = AdminReport(
            toolId = "inventory",
            statusTone = AdminTone.Info,
            decision = "اطلب ${f(r.eoq)} وحدة كلما وصل المخزون إلى ${f(r.reorderPoint)}",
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

}
