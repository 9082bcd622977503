/*
 * Compares two to five saved lab scenarios by solving each one's optimization model and building a
 * report with a headline, a results table, profit bars and notes. Each scenario's text inputs are
 * parsed into coefficients and constraint rows, then passed to the integer or the linear solver
 * according to its integers flag. Each outcome becomes a local Row, and the report is built from
 * those rows.
 */
package com.pelbevex.erp.domain.admintools

object AdminRunner {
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
