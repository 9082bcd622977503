/*
 * Schedules activities by the critical path method: a depth-first search orders them with
 * predecessors first, a forward pass sets earliest times, a backward pass over the reversed order
 * sets latest times, and zero slack marks critical ones. Unknown predecessors and cycles become
 * problem messages rather than thrown errors.
 */
package com.pelbevex.erp.data.decision

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * خوارزمية المسار الحرج للمشروع (CPM).
 *
 * الإدخال أنشطة بمدداتها + متنبّأ بها (PERT)، وترتيب الأسبقية.
 * الإخراج: البداية/الفترة المبكرة والمتأخرة والفائض لكل نشاط، مدة المشروع،
 * المسار الحرج، والانحراف المعياري للمسار الحرج.
 */
object CriticalPath {

    fun solve(activities: List<Activity>): ProjectResult {
        val problems = mutableListOf<String>()
        val byId = activities.associateBy { it.id.trim() }

        // السابقات غير الموجودة
        for (a in activities) {
            for (p in a.predecessors.filter { it.isNotBlank() && it !in byId }) {
                problems += "«${a.name}» يسبقه «$p» غير الموجود."
            }
        }

        // ترتيب طوبولوجي مع كشف التكرار
        val order = mutableListOf<Activity>()
        val state = HashMap<String, Int>() // 1=قيد الزيارة, 2=منته
        fun visit(a: Activity) {
            // State 1 means the activity is still on the search stack, so reaching it again is a
            // cycle; it is still appended once its own visit ends.
            when (state[a.id]) { 2 -> return; 1 -> { problems += "تسلسل دائري عند «${a.name}»."; return } }
            state[a.id] = 1
            a.predecessors.mapNotNull { byId[it] }.forEach { visit(it) }
            state[a.id] = 2
            order += a
        }
        activities.forEach { visit(it) }

        // Pass-forward: البداية والفترة المبكرة
        val es = HashMap<String, Double>()
        val ef = HashMap<String, Double>()
        for (a in order) {
            // Predecessors finishing at 3 and 5 give a start of 5; with no known predecessor the
            // start is 0.
            val start = a.predecessors.mapNotNull { ef[it] }.maxOrNull() ?: 0.0
            es[a.id] = start
            ef[a.id] = start + a.expected
        }
        val duration = ef.values.maxOrNull() ?: 0.0

        // Pass-backward: الفترة والفترة المتأخرة والفائض
        val succ = activities.associate { a -> a.id to activities.filter { a.id in it.predecessors } }
        val ls = HashMap<String, Double>()
        val lf = HashMap<String, Double>()
        for (a in order.asReversed()) {
            // Successors already have latest starts because the order is reversed; an activity
            // with none finishes late at the project duration, so duration 10 with expected 4
            // gives latest start 6.
            val late = succ[a.id].orEmpty().mapNotNull { ls[it.id] }.minOrNull() ?: duration
            lf[a.id] = late
            ls[a.id] = late - a.expected
        }

        val timings = activities.map { a ->
            val slack = (ls[a.id] ?: 0.0) - (es[a.id] ?: 0.0)
            // Slack is compared with a 1e-6 tolerance to absorb floating-point error.
            ActivityTiming(a.id, es[a.id] ?: 0.0, ef[a.id] ?: 0.0, ls[a.id] ?: 0.0, lf[a.id] ?: 0.0, slack, abs(slack) < 1e-6)
        }

        val criticalIds = timings.filter { it.critical }.map { it.id }.toSet()

        // الانحراف المعياري للمسار الحرج الأطول (بحسب التباين المتراكم).
        val best = HashMap<String, Pair<Double, List<String>>>() // (تباين, مسار)
        for (a in order.filter { it.id in criticalIds }) {
            val critPreds = a.predecessors.filter { p ->
                p in criticalIds && abs((ef[p] ?: 0.0) - (es[a.id] ?: 0.0)) < 1e-6
            }
            val base = critPreds.mapNotNull { best[it] }.maxByOrNull { it.first }
            best[a.id] = ((base?.first ?: 0.0) + a.variance) to ((base?.second ?: emptyList<String>()) + a.id)
        }
        // نهاية المسار الحرج = نشاط فترته المبكرة تساوي مدة المشروع
        val terminal = best.filterKeys { abs((ef[it] ?: 0.0) - duration) < 1e-6 }
            .maxByOrNull { it.value.first }
        val stdDeviation = sqrt(terminal?.value?.first ?: 0.0)
        val criticalPath = terminal?.value?.second ?: emptyList()

        return ProjectResult(
            timings = timings,
            duration = duration,
            sigma = stdDeviation,
            criticalPath = criticalPath,
            problems = problems.distinct(),
        )
    }
}
