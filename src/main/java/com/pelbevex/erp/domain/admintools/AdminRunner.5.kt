/*
 * Turns raw form inputs, given as a map of string fields, into AdminReport objects for three
 * planning tools: break-even, discounted cash flow and budget-constrained project selection. Each
 * builder parses its fields with n or AdmText and hands the arithmetic to ManagementScience or
 * PlanningTools. It then fills the report's figures, tables, bars and notes in the order they are
 * displayed. Tone follows the sign of the key profit or value result.
 */
package com.pelbevex.erp.domain.admintools

import kotlin.math.pow

// This file shows part 5 of the AdminRunner object: the builders for the break-even,
// finance and capital reports. Members it uses that are declared in other parts:
//   fun f(v: Double): String
//   fun pct(v: Double): String
//   fun whole(v: Long): String
//   fun n(raw: String?, where: String): Double
object AdminRunner {

    /** نقطة التعادل: كميّة التعادل والكمية-الهدف وهامش الأمان. */
    private fun breakEven(inputs: Map<String, String>): AdminReport {
        // Each field is parsed by n with an Arabic label for its messages, and the five values go
        // straight to ManagementScience, which does all the break-even arithmetic.
        val r = ManagementScience.breakEven(
            price = n(inputs["price"], "سعر البيع"),
            variable = n(inputs["variable"], "التكلفة المتغيرة"),
            fixedCosts = n(inputs["fixed"], "التكاليف الثابتة"),
            targetProfit = n(inputs["target"], "الربح المستهدف"),
            expectedUnits = n(inputs["expected"], "المبيعات المتوقعة"),
        )
        // A zero expected profit still counts as Success, since the test is >= 0.
        val report = AdminReport(
            alias = "break-even",
            tone = if (r.expectedProfit >= 0) AdminTone.Success else AdminTone.Warning,
            summary = "التعادل عند ${whole(r.wholeUnits)} وحدة؛ الربح المتوقع ${f(r.expectedProfit)}",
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
            alias = "finance",
            tone = tone,
            summary = if (r.npv >= 0)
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
            columns = listOf("الفترة", "التدفق", "معامل الخصم", "القيمة الحالية", "التراكمي"),
            rows = rows,
            numericFrom = 3,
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
            alias = "capital",
            tone = AdminTone.Info,
            summary = "${chosen.size} مشاريع بعائد ${f(result.totalValue)} " +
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
            columns = listOf("المشروع", "القرار", "التكلفة", "العائد", "العائد ÷ التكلفة"),
            rows = tableRows,
            numericFrom = 1,
        )
        report.barsTitle = "عائد المشاريع المختارة"
        // Bars cover only the selected projects, in input order, each labelled with its formatted
        // value.
        chosen.forEach { p ->
            report.bars += AdminBar(p.name, p.value, f(p.value))
        }
        report.notes += "فُحصت كل المجموعات الممكنة ضمن الميزانية (${whole(result.combinations)} مجموعة)، " +
            "فالاختيار هو الأفضل فعلًا وليس تقريبيًا."
        report.notes += "الترتيب حسب «العائد ÷ التكلفة» وحده قد يخطئ؛ المجموعة المختارة تستغل الميزانية بأعلى عائد إجمالي."
        return report
    }

}
