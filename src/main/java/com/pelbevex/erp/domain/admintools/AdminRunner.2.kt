/*
 * Builds the administrator report for an enterprise production plan. It reads and validates the
 * inputs, solves them once with EnterprisePlanning.optimize, and then adds figures, tables, bars,
 * notes and an optional plot to a single AdminReport by appending to its lists. Each resource's
 * marginal value comes from solving the plan again with that resource's capacity raised slightly.
 * When sensitivity is requested, analyzeCapacities adds a further table driven by the validated
 * step.
 */
package com.pelbevex.erp.domain.admintools

import kotlin.math.abs

object AdminRunner {

    // ═══════════════════ خطة إنتاج المؤسسة ═══════════════════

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
            tool = "enterprise-production",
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
                emphasizedRow = 1,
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
                emphasizedRow = 5,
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
}
