/*
 * Builds an admin decision report from a table of alternatives and a probability per state. Rows
 * and probabilities are parsed through AdmText and turned into a payoff matrix.
 * PlanningTools.analyzeDecision then scores the matrix, returning per-alternative arrays and
 * winning indices. The report shows these as headline figures, two tables, a bar chart and a note.
 * Every index in the result points back into names, so names and payoffs must stay in the same row
 * order.
 */
package com.pelbevex.erp.domain.admintools

object AdminRunner {

    // ===========================================================================
    // إضافي — شجرة القرار (معايير القرار + تحليل الحساسية)
    // ===========================================================================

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
}
