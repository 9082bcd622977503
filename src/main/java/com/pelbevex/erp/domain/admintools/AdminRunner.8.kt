/*
 * Builds admin reports from a map of raw text inputs for three management-science tools: a project
 * network with three duration estimates per activity, a TOPSIS ranking of alternatives and AHP
 * criterion weights. Each private method parses its fields with AdmText, passes the parsed values
 * to one ManagementScience routine, and turns the result into an AdminReport by adding figures,
 * tables, bars and notes. The methods share no state and can be called in any order.
 */
package com.pelbevex.erp.domain.admintools

import kotlin.math.sqrt

object AdminRunner {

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
}
