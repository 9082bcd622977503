/*
 * Builds a critical-path schedule for a project plan and derives earned-value analysis, workload,
 * sprint burndown, a planned-value curve and text and CSV reports from it. pmSchedule is the hub.
 * It reads each task's plan from the workspace, resolves parent links and dependencies, and runs
 * forward and backward passes over leaf tasks on the workspace calendar. It then rolls summaries
 * up from their children and emits rows in WBS order. Every later function reads the resulting
 * PmSchedule (its leaves, start, finish and calendar), so the schedule must be built first and
 * passed in.
 */
package com.pelbevex.erp.data.model

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt

// ─── تخزين ─────────────────────────────────────────────────────────────────

val projectPlanTables: Map<String, RecordTable> = listOf(
    RecordTable(
        "PmWorkspaces", "خطط المشاريع", "خطة",
        listOf(
            RecordField("Name", "المشروع", required = true),
            RecordField("Data", "الخطة"),
            RecordField("UpdatedAt", "آخر تعديل"),
        ),
    ),
).associateBy { it.name }

/**
 * Each pair maps a stored key to its display label, kept in list order.
 */
val PmPriorities = listOf("urgent" to "عاجلة", "high" to "عالية", "normal" to "عادية", "low" to "منخفضة")
val PmMethods = listOf("waterfall" to "تقليدي (شلالي)", "agile" to "رشيق (Agile/Scrum)", "hybrid" to "هجين")
val PmRoles = listOf("manager" to "مدير", "member" to "عضو فريق", "viewer" to "مشاهد")

// ─── التواريخ ──────────────────────────────────────────────────────────────

fun pmNow(): String =
    LocalDateTime.now().withSecond(0).withNano(0).toString().replace('T', ' ')

/**
 * Only the first ten characters are parsed, so text carrying a time suffix, such as pmNow output,
 * still yields its date part. Null, blank or malformed text gives null instead of throwing.
 */
fun pmDate(text: String?): LocalDate? =
    text?.trim()?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

/** نهاية يوم الاستحقاق بتوقيت UTC. */
fun pmDueText(date: LocalDate): String =
    date.atTime(23, 59, 59).toInstant(ZoneOffset.UTC).toString()

// ─── الجدولة ───────────────────────────────────────────────────────────────

/**
 * جدولة المسار الحرج: تمرير أمامي ثم خلفي على المهام الورقية، ثم تُجمَّع المهام
 * الملخّصة من أبنائها وتُرقَّم بترميز WBS.
 */
fun pmSchedule(
    project: ErpProject,
    ws: PmWorkspace,
    tasks: List<ErpProjectTask>,
    today: LocalDate = LocalDate.now(),
): PmSchedule {
    // This one calendar drives every working-day step below and is handed on inside each row and
    // the result.
    val cal = PmCalendar.of(ws)
    // With duplicate task numbers, associateBy keeps the last task.
    val byNo = tasks.associateBy { it.taskNo }

    // الأبوّة المعتبرة: أب موجود، ليس المهمة نفسها، ولا يصنع حلقة.
    val parentOf = HashMap<String, String>()
    // A proposed parent is accepted only if walking up from it, for at most 100 steps, never
    // reaches the task itself. For example, if A names B and B names A, both links are dropped and
    // both tasks become roots.
    for (t in tasks) {
        val p = ws.plan(t.taskNo).parent
        if (p.isNotBlank() && p != t.taskNo && byNo.containsKey(p)) {
            var x: String? = p
            var g = 0
            var loops = false
            while (x != null && g++ < 100) {
                if (x == t.taskNo) { loops = true; break }
                x = ws.plan(x).parent.takeIf { it.isNotBlank() && byNo.containsKey(it) }
            }
            if (!loops) parentOf[t.taskNo] = p
        }
    }
    // Built only from accepted links, so parentOf and children together always form a forest.
    val children: Map<String, List<String>> = parentOf.entries.groupBy({ it.value }, { it.key })

    // The start comes from the workspace start, else the earliest task plan start or due date,
    // else today. It is then passed through cal.snap.
    val projectStart = cal.snap(
        pmDate(ws.start)
            ?: tasks.mapNotNull { pmDate(ws.plan(it.taskNo).start) ?: pmDate(it.dueDate) }.minOrNull()
            ?: today,
        1,
    )

    fun isSummary(no: String): Boolean = !children[no].isNullOrEmpty()

    // Recursion ends because accepted parent links contain no cycles.
    fun leavesOf(no: String): List<String> =
        if (isSummary(no)) children.getValue(no).flatMap { leavesOf(it) }
        else listOf(no)

    // Returns the nearest parent first, capped at 50 levels.
    fun ancestors(no: String): List<String> {
        val a = mutableListOf<String>()
        var g = 0
        var p = parentOf[no]
        while (p != null && g++ < 50) { a += p; p = parentOf[p] }
        return a
    }

    data class Base(
        val t: ErpProjectTask,
        val p: PmTaskPlan,
        val start: LocalDate,
        val dur: Int,
        val preds: List<PmDep>,
    )

    // Insertion order follows the input task order, and that order seeds the topological queue.
    val base = LinkedHashMap<String, Base>()
    for (t in tasks) {
        if (isSummary(t.taskNo)) continue
        val p = ws.plan(t.taskNo)
        val due = pmDate(t.dueDate)
        val s0 = pmDate(p.start)
        /**
         * A milestone lasts 1 day. Otherwise an explicit duration wins. Failing that, the working
         * span from plan start to due date is used, at least 1. With neither, the default is 5.
         */
        val dur = when {
            p.milestone -> 1
            p.duration > 0 -> p.duration
            s0 != null && due != null && !due.isBefore(s0) -> cal.span(s0, due).coerceAtLeast(1)
            else -> 5
        }
        /**
         * With no plan start, the task is placed backwards from its due date so that it ends on
         * it. For example, with dur 3 the start is due minus 2 working days.
         */
        val start = s0?.let { cal.snap(it, 1) }
            ?: due?.let { cal.addWork(it, -(dur - 1)) }
            ?: projectStart
        // تبعيات المهمة وتبعيات أسلافها، وتبعية الملخّص تُفكّ إلى أوراقه.
        val anc = ancestors(t.taskNo)
        /**
         * Dependencies declared on ancestors are inherited. Links to unknown tasks or to the
         * task's own ancestors are dropped. A link to a summary expands to every leaf under it,
         * excluding the task itself.
         */
        val own = (listOf(p) + anc.map { ws.plan(it) }).flatMap { it.deps }
        val preds = own.filter { byNo.containsKey(it.id) && it.id !in anc }
            .flatMap { dep ->
                leavesOf(dep.id).filter { it != t.taskNo }.map { PmDep(it, dep.type, dep.lag) }
            }
        base[t.taskNo] = Base(t, p, start, dur, preds)
    }

    // ترتيب طوبولوجي؛ ما بقي خارجه واقع في حلقة.
    val indeg = base.mapValues { (_, b) -> b.preds.count { base.containsKey(it.id) } }.toMutableMap()
    // Reverses each predecessor edge into a successor edge that keeps its type and lag, for the
    // backward pass.
    val succ = HashMap<String, MutableList<PmDep>>()
    for ((n, b) in base) {
        for (d in b.preds) {
            if (base.containsKey(d.id)) succ.getOrPut(d.id) { mutableListOf() } += PmDep(n, d.type, d.lag)
        }
    }
    // Kahn's algorithm: tasks whose in-degree never reaches zero are exactly those caught in
    // dependency cycles.
    val queue = ArrayDeque(indeg.filter { it.value == 0 }.keys)
    val order = mutableListOf<String>()
    while (queue.isNotEmpty()) {
        val n = queue.removeFirst()
        order += n
        succ[n]?.forEach { d ->
            indeg[d.id] = indeg.getValue(d.id) - 1
            if (indeg.getValue(d.id) == 0) queue.addLast(d.id)
        }
    }
    // Cycle members are appended in base order and are later scheduled only from their own start,
    // ignoring their links.
    val cycles = order.size < base.size
    val inCycle = base.keys - order.toSet()
    order += inCycle

    // التمرير الأمامي.
    val es = HashMap<String, LocalDate>()
    val ef = HashMap<String, LocalDate>()
    // The forward pass can only push a start later than its base start, never earlier. The default
    // finish-to-start link puts the start lag+1 working days after the predecessor's finish, so
    // with lag 0 it is the next working day. FF and SF shift the start back by dur-1 so that the
    // finish lands on the constraint.
    for (n in order) {
        val b = base.getValue(n)
        var s = b.start
        if (n !in inCycle) {
            for (d in b.preds) {
                val pes = es[d.id] ?: continue
                val pef = ef.getValue(d.id)
                val c = when (d.type) {
                    "SS" -> cal.addWork(pes, d.lag)
                    "FF" -> cal.addWork(cal.addWork(pef, d.lag), -(b.dur - 1))
                    "SF" -> cal.addWork(cal.addWork(pes, d.lag), -(b.dur - 1))
                    else -> cal.addWork(pef, d.lag + 1)
                }
                if (c.isAfter(s)) s = c
            }
        }
        es[n] = s
        // Finish is inclusive: a 1-day task starts and finishes on the same day.
        ef[n] = cal.addWork(s, b.dur - 1)
    }

    // The workspace end extends the finish if it is later. LocalDate.MIN keeps a missing end out
    // of the comparison.
    val finish = maxOf(ef.values.maxOrNull() ?: projectStart, pmDate(ws.end) ?: LocalDate.MIN)

    // التمرير الخلفي.
    val ls = HashMap<String, LocalDate>()
    val lf = HashMap<String, LocalDate>()
    // Late dates start at the project finish and are pulled earlier by each successor, mirroring
    // the forward formulas with the lag negated. Cycle members keep the project finish as their
    // late finish.
    for (n in order.asReversed()) {
        val b = base.getValue(n)
        var f = finish
        if (n !in inCycle) {
            for (s in succ[n].orEmpty()) {
                if (s.id in inCycle) continue
                val sls = ls[s.id] ?: continue
                val slf = lf.getValue(s.id)
                val c = when (s.type) {
                    "SS" -> cal.addWork(cal.addWork(sls, -s.lag), b.dur - 1)
                    "FF" -> cal.addWork(slf, -s.lag)
                    "SF" -> cal.addWork(cal.addWork(slf, -s.lag), b.dur - 1)
                    else -> cal.addWork(sls, -(s.lag + 1))
                }
                if (c.isBefore(f)) f = c
            }
        }
        lf[n] = f
        ls[n] = cal.addWork(f, -(b.dur - 1))
    }

    val logsBy = ws.logs.groupBy { it.task }
    val rows = HashMap<String, PmScheduled>()
    for (n in order) {
        val b = base.getValue(n)
        // A column set on the plan takes precedence over one derived from the task.
        val col = b.p.column.takeIf { it.isNotBlank() }?.let { PmColumn.of(it) } ?: PmColumn.fromTask(b.t)
        // Float is measured in working days from early to late start. Zero or negative float marks
        // the task critical.
        val fl = cal.between(es.getValue(n), ls.getValue(n))
        val logs = logsBy[n].orEmpty()
        // Planned cost is budget plus estimate hours times the assignee's rate. Actual cost prices
        // each log at its author's rate, or the assignee's rate when the log has no author. A task
        // in Done always reports 100% progress.
        rows[n] = PmScheduled(
            task = b.t, plan = b.p, start = es.getValue(n), finish = ef.getValue(n), duration = b.dur,
            earlyStart = es.getValue(n), earlyFinish = ef.getValue(n),
            lateStart = ls.getValue(n), lateFinish = lf.getValue(n),
            float = fl, critical = fl <= 0, column = col,
            progress = if (col == PmColumn.Done) 100.0 else b.t.progressPercent.coerceIn(0.0, 100.0),
            parent = parentOf[n].orEmpty(), links = b.preds,
            plannedCost = b.p.budget + b.p.estimateHours * ws.rate(b.t.assignedTo),
            actualCost = b.p.actualCost + logs.sumOf { it.hours * ws.rate(it.who.ifBlank { b.t.assignedTo }) },
            loggedHours = logs.sumOf { it.hours },
            estimateHours = b.p.estimateHours,
            cal = cal,
        )
    }

    // Memoised in rows, so nested summaries are computed once, bottom-up through the recursion on
    // children.
    fun summaryOf(no: String): PmScheduled {
        rows[no]?.let { return it }
        val kids = children.getValue(no).map { summaryOf(it) }
        val t = byNo.getValue(no)
        val p = ws.plan(no)

        // Unlike the file-level weight helper, this picks cost, hours or duration per child. For
        // example, children with costs 300 at 50% and 100 at 100% give (15000+10000)/400 = 62.5,
        // which is Doing.
        val w = { r: PmScheduled ->
            when {
                r.plannedCost > 0 -> r.plannedCost
                r.estimateHours > 0 -> r.estimateHours
                else -> r.duration.toDouble()
            }
        }

        // The 1.0 fallback avoids dividing by zero when all weights are zero.
        val tw = kids.sumOf { w(it) }.takeIf { it > 0 } ?: 1.0
        val s = kids.minOf { it.start }; val f = kids.maxOf { it.finish }
        val prog = kids.sumOf { w(it) * it.progress } / tw
        val col = when {
            prog >= 100 -> PmColumn.Done
            prog > 0 -> PmColumn.Doing
            else -> PmColumn.Todo
        }
        // A summary spans its earliest child start to its latest child finish and takes the
        // smallest child float. It is critical if any child is. Its own budget and actual cost are
        // added on top of its children's.
        return PmScheduled(
            task = t, plan = p, start = s, finish = f, duration = cal.span(s, f),
            earlyStart = s, earlyFinish = f,
            lateStart = kids.minOf { it.lateStart }, lateFinish = kids.maxOf { it.lateFinish },
            float = kids.minOf { it.float }, critical = kids.any { it.critical },
            column = col, progress = prog, summary = true, parent = parentOf[no].orEmpty(),
            plannedCost = kids.sumOf { it.plannedCost } + p.budget,
            actualCost = kids.sumOf { it.actualCost } + p.actualCost,
            loggedHours = kids.sumOf { it.loggedHours },
            estimateHours = kids.sumOf { it.estimateHours },
            cal = cal,
        ).also { rows[no] = it }
    }

    // All summaries must be in rows before walk, which reads rows with getValue.
    tasks.filter { isSummary(it.taskNo) }.forEach { summaryOf(it.taskNo) }

    /** المعرّفات الموجودة في الصفوف مُرتَّبة بتاريخ البداية ثم رقم المهمة. */
    fun ordered(ids: List<String>): List<String> {
        val byStart = Comparator<String> { a, b -> rows.getValue(a).start.compareTo(rows.getValue(b).start) }
        return ids.filter { it in rows }.sortedWith(byStart.then(Comparator { a, b -> a.compareTo(b) }))
    }

    val list = mutableListOf<PmScheduled>()

    // Pre-order, depth-first traversal that numbers siblings by start date. For example, the first
    // child of the second root gets code 2.1 and level 1.
    fun walk(no: String, code: String, level: Int) {
        list += rows.getValue(no).copy(wbs = code, level = level)
        ordered(children[no].orEmpty()).forEachIndexed { i, c ->
            walk(c, "$code.${i + 1}", level + 1)
        }
    }

    // Roots include tasks whose parent link was rejected above.
    ordered(tasks.map { it.taskNo }.filter { !parentOf.containsKey(it) }).forEachIndexed { i, no ->
        walk(no, "${i + 1}", 0)
    }

    // With no rows, the schedule start falls back to projectStart.
    return PmSchedule(list, list.minOfOrNull { it.start } ?: projectStart, finish, cycles, cal)
}

/** وزن المهمة: التكلفة المخططة إن كانت الخطة مُكلَّفة، وإلا الساعات ثم المدة. */
private fun PmScheduled.weight(costed: Boolean): Double =
    if (costed) plannedCost
    else if (estimateHours > 0) estimateHours
    else duration.toDouble()

// ─── التحليل ───────────────────────────────────────────────────────────────

fun pmAnalyze(
    project: ErpProject,
    ws: PmWorkspace,
    schedule: PmSchedule,
    costs: List<ErpProjectCost>,
    today: LocalDate = LocalDate.now(),
): PmAnalysis {
    val rows = schedule.leaves
    val cal = schedule.cal
    // Once any leaf has a planned cost, every leaf is weighed by cost, so zero-cost leaves then
    // add nothing to progress.
    val costed = rows.any { it.plannedCost > 0 }
    val totalW = rows.sumOf { it.weight(costed) }.takeIf { it > 0 } ?: 1.0
    // Progress is a fraction from 0 to 1. With no leaves, the project's own percentage is used.
    val progress = if (rows.isEmpty()) project.progressPercent / 100.0
    else rows.sumOf { it.weight(costed) * it.progress / 100.0 } / totalW
    val planned = if (rows.isEmpty()) 0.0
    else rows.sumOf { it.weight(costed) * it.plannedShare(today) } / totalW
    val bac = if (costed) rows.sumOf { it.plannedCost } else project.plannedCost
    val projectCosts = costs.sumOf { it.amount }
    // Project-level costs are added to actual cost but not to BAC.
    val ac = rows.sumOf { it.actualCost } + projectCosts
    val ev = bac * progress
    val pv = bac * planned
    // For example, EV 40 against PV 50 gives an SPI of 0.8. When PV is zero, SPI is 1.2 if some
    // progress exists and 1.0 otherwise.
    val spi = if (pv > 0) ev / pv else if (progress > 0) 1.2 else 1.0
    val cpi = if (ac > 0) ev / ac else 1.0
    // With EV zero but costs incurred, CPI is 0 and EAC falls back to BAC.
    val eac = if (cpi > 0) bac / cpi else bac
    val start = schedule.start
    val plannedFinish = schedule.finish
    // The forecast stretches the planned working span by 1/SPI, with SPI clamped to 0.2–3. For
    // example, 20 days at an SPI of 0.8 gives 25 days, that is start plus 24. A finished project
    // forecasts today.
    val totalWork = cal.span(start, plannedFinish).coerceAtLeast(1)
    val forecast = if (progress >= 1.0) today
    else cal.addWork(start, (totalWork / spi.coerceIn(0.2, 3.0)).roundToInt() - 1)
    val delay = cal.between(plannedFinish, forecast)
    val late = rows.count { it.late(today) }
    val lateCritical = rows.count { it.late(today) && it.critical }
    val open = ws.risks.filter { it.status != "closed" }
    // Open risks scoring 15 or more count as high.
    val high = open.count { it.score >= 15 }
    val logged = rows.sumOf { it.loggedHours }
    val estimated = rows.sumOf { it.estimateHours }

    // Conditions are tested in order and the first match wins. For example, an SPI of 0.9 with no
    // late tasks or risks gives AtRisk.
    val health = when {
        rows.isEmpty() && progress <= 0 -> PmHealth.NotStarted
        start.isAfter(today) && progress <= 0 -> PmHealth.NotStarted
        spi < 0.85 || cpi < 0.85 || (lateCritical > 0 && delay > 5) || high >= 2 -> PmHealth.OffTrack
        spi < 0.95 || cpi < 0.95 || late > 0 || high >= 1 -> PmHealth.AtRisk
        else -> PmHealth.OnTrack
    }

    val notes = mutableListOf<String>()
    if (schedule.cycles) {
        notes += "توجد علاقات اعتماد دائرية بين بعض المهام؛ صحّحها ليُحسب المسار الحرج بدقة."
    }
    if (lateCritical > 0) {
        notes += "$lateCritical مهمة متأخرة على المسار الحرج — كل يوم تأخير فيها يؤخر المشروع كله. ابدأ بها."
    }
    if (delay > 0) {
        notes += "بالوتيرة الحالية (SPI ${"%.2f".format(spi)}) يُتوقع الانتهاء في $forecast، بتأخير $delay يوم عمل عن المخطط."
    }
    if (cpi < 0.95 && ac > 0) {
        notes += "التكلفة أعلى من القيمة المنجزة (CPI ${"%.2f".format(cpi)}): التقدير النهائي ${"%,.0f".format(eac)} مقابل ميزانية ${"%,.0f".format(bac)}."
    }
    // Flags a leaf whose actual cost exceeds its planned cost times its progress plus 10 points.
    // For example, planned 1000 at 40% gives a threshold of 500.
    val over = rows.filter {
        it.plannedCost > 0 && !it.done && it.actualCost > it.plannedCost * (it.progress / 100.0 + 0.1)
    }
    if (over.isNotEmpty()) {
        notes += "${over.size} مهمة تجاوزت تكلفتها المتوقعة لإنجازها الحالي: " +
            over.take(3).joinToString("، ") { it.task.taskName } + "."
    }
    if (high > 0) {
        notes += "$high خطر مرتفع مفتوح؛ ضع لكل منها إجراء استجابة ومسؤولًا."
    }
    val unassigned = rows.count { it.task.assignedTo.isBlank() && !it.done }
    if (unassigned > 0) {
        notes += "$unassigned مهمة بلا مسؤول."
    }
    if (!costed && rows.isNotEmpty()) {
        notes += "أدخل ميزانية أو ساعات وسعر ساعة لكل مهمة لتُحسب القيمة المكتسبة من تكلفة المهام نفسها."
    }
    // Warns when logged hours exceed 1.25 times the estimate scaled by progress, once progress
    // passes 10%.
    if (estimated > 0 && logged > estimated * progress * 1.25 && progress > 0.1) {
        notes += "الساعات المسجلة تتجاوز المتوقع لمرحلة الإنجاز الحالية بأكثر من 25٪."
    }
    if (ws.baseline == null && rows.isNotEmpty()) {
        notes += "احفظ خط الأساس لتقارن التنفيذ بالخطة المعتمدة."
    }
    if (notes.isEmpty() && rows.isNotEmpty()) {
        notes += "المشروع يسير وفق الخطة. تابع المهام القادمة خلال الأسبوع."
    }

    // Arguments are positional and must keep this order. The eighth and ninth arguments are EAC−AC
    // and BAC−EAC, and progress and planned are converted to percentages.
    return PmAnalysis(
        bac, pv, ev, ac, spi, cpi, eac, eac - ac, bac - eac, progress * 100.0, planned * 100.0,
        forecast, plannedFinish, delay, late, lateCritical, open.size, high, logged, estimated, health, notes,
        costed, projectCosts,
    )
}

// ─── الأحمال ───────────────────────────────────────────────────────────────

/** حمل كل مسؤول خلال عشرة أيام عمل قادمة، مقارنة بطاقة أسبوعين. */
fun pmWorkload(schedule: PmSchedule, capacityPerWeek: Double, today: LocalDate = LocalDate.now()): List<PmLoad> {
    val cal = schedule.cal
    // The window covers today plus nine working days, ten in all.
    val horizon = cal.addWork(today, 9)
    return schedule.leaves.filter { !it.done }
        .groupBy { it.task.assignedTo.ifBlank { "غير مسند" } }
        .map { (who, items) ->
            var inWindow = 0.0
            for (r in items) {
                // Remaining hours come from the estimate, or 6 hours per duration day when there
                // is none, scaled by the unfinished fraction.
                val remaining = (if (r.estimateHours > 0) r.estimateHours else 6.0 * r.duration) *
                    (1.0 - r.progress / 100.0)
                val from = maxOf(r.start, today)
                val to = minOf(r.finish, horizon)
                // Remaining hours are spread evenly over the task's unfinished span. For example,
                // 30 hours over 6 working days with 3 of them in the window adds 15.
                val span = cal.span(maxOf(r.start, today), maxOf(r.finish, today)).coerceAtLeast(1).toDouble()
                if (!to.isBefore(from)) inWindow += cal.span(from, to) * remaining / span
            }
            val remainingAll = items.sumOf {
                (if (it.estimateHours > 0) it.estimateHours else it.duration * 6.0) * (1.0 - it.progress / 100.0)
            }
            // Load is measured against two weeks of capacity. For example, 60 hours with a
            // capacity of 40 per week gives 75%.
            PmLoad(who, remainingAll, items.size, inWindow, (inWindow / (2.0 * capacityPerWeek) * 100.0).roundToInt())
        }
        .sortedByDescending { it.loadPercent }
}

// ─── السبرنت ───────────────────────────────────────────────────────────────

fun pmBurndown(sprint: PmSprint, schedule: PmSchedule, today: LocalDate = LocalDate.now()): PmBurndown? {
    // Returns null when either date is missing or the end precedes the start.
    val s = pmDate(sprint.start) ?: return null
    val e = pmDate(sprint.end) ?: return null
    if (e.isBefore(s)) return null
    val items = schedule.leaves.filter { it.plan.sprint == sprint.id }
    // Each item counts at least 1 point, so unpointed items still burn down.
    val total = items.sumOf { maxOf(1, it.plan.points) }
    // Counts calendar days inclusively, not working days.
    val n = ChronoUnit.DAYS.between(s, e).toInt() + 1
    val days = List(n) { s.plusDays(it.toLong()) }
    // The ideal line falls linearly from total to 0. With a single day, maxOf avoids dividing by
    // zero and the line is just total.
    val ideal = days.indices.map { total * (1.0 - it.toDouble() / maxOf(1, n - 1)) }
    // Future days are null so the chart stops at today. A done item without doneOn counts as done
    // today.
    val remaining = days.map { day ->
        if (day.isAfter(today)) null
        else total.toDouble() - items
            .filter { it.done && !(pmDate(it.plan.doneOn) ?: today).isAfter(day) }
            .sumOf { maxOf(1, it.plan.points) }
    }
    val done = items.filter { it.done }.sumOf { maxOf(1, it.plan.points) }
    return PmBurndown(days, ideal, remaining, total, done)
}

/** منحنى القيمة المخططة التراكمية على [points] نقطة بين بداية الجدول ونهايته. */
fun pmPlannedCurve(schedule: PmSchedule, bac: Double, points: Int = 24): List<Pair<LocalDate, Double>> {
    val rows = schedule.leaves
    if (rows.isEmpty()) return emptyList()
    val costed = rows.any { it.plannedCost > 0 }
    // Measured in calendar days, at least 1.
    val total = ChronoUnit.DAYS.between(schedule.start, schedule.finish).coerceAtLeast(1L)
    val tw = rows.sumOf { it.weight(costed) }.takeIf { it > 0 } ?: 1.0
    // Yields points+1 samples. Integer division places the last sample exactly on the finish. For
    // example, 48 days over 24 points gives one sample every 2 days.
    return (0..points).map { i ->
        val date = schedule.start.plusDays(i * total / points)
        // Each sample is BAC times the weighted planned share at that date.
        date to rows.sumOf { it.weight(costed) * it.plannedShare(date) } * bac / tw
    }
}

// ─── التقارير ──────────────────────────────────────────────────────────────

fun pmStatusReport(
    project: ErpProject,
    a: PmAnalysis,
    s: PmSchedule,
    ws: PmWorkspace,
    today: LocalDate = LocalDate.now(),
): String = buildString {
    // The project number is used as the name when the name is blank.
    appendLine("تقرير حالة المشروع — ${project.projectName.ifBlank { project.projectNo }} (${project.projectNo})")
    val manager = ws.manager.takeIf { it.isNotBlank() }?.let { " • المدير: $it" } ?: ""
    appendLine("التاريخ: $today • الحالة: ${a.health.title}$manager")
    appendLine()
    appendLine("الإنجاز الفعلي ${a.progress.roundToInt()}٪ مقابل المخطط ${a.plannedProgress.roundToInt()}٪")
    appendLine("مؤشر أداء الجدول SPI ${"%.2f".format(a.spi)} • مؤشر أداء التكلفة CPI ${"%.2f".format(a.cpi)}")
    appendLine(
        "الميزانية ${"%,.0f".format(a.bac)} • المكتسب ${"%,.0f".format(a.ev)} • الفعلي ${"%,.0f".format(a.ac)}" +
            " • التقدير عند الإنجاز ${"%,.0f".format(a.eac)}"
    )
    val delay = if (a.delayDays > 0) " (تأخير ${a.delayDays} يوم عمل)" else ""
    appendLine("الانتهاء المخطط ${a.plannedFinish} • المتوقع ${a.forecastFinish}$delay")
    appendLine(
        "مهام متأخرة: ${a.lateTasks} (منها ${a.lateCritical} على المسار الحرج) • مخاطر مفتوحة: ${a.openRisks}" +
            " (مرتفعة ${a.highRisks})"
    )
    // Includes overdue unfinished tasks too, since only the start is bounded. Takes the first six
    // in leaves order.
    val upcoming = s.leaves.filter { !it.done && !it.start.isAfter(today.plusDays(7)) }.take(6)
    if (upcoming.isNotEmpty()) {
        appendLine()
        appendLine("الأسبوع القادم:")
        for (r in upcoming) {
            appendLine("• ${r.wbs} ${r.task.taskName} — ${r.task.assignedTo.ifBlank { "غير مسند" }} — حتى ${r.finish}")
        }
    }
    appendLine()
    appendLine("التوصيات:")
    for (note in a.insights) appendLine("• $note")
}

fun pmTasksCsv(s: PmSchedule): String = buildString {
    // Only free-text fields are quoted, with inner quotes doubled as CSV requires.
    fun q(v: String) = "\"" + v.replace("\"", "\"\"") + "\""

    appendLine("WBS,رقم,المهمة,المسؤول,المرحلة,البداية,النهاية,المدة (أيام عمل),الإنجاز,العمود,حرجة,الفائض,تعتمد على,ساعات تقديرية,التكلفة المخططة,التكلفة الفعلية")
    // Uses every row, summaries included, in WBS order.
    for (r in s.rows) {
        appendLine(
            listOf(
                r.wbs,
                r.task.taskNo,
                q(r.task.taskName),
                q(r.task.assignedTo),
                q(r.plan.phase),
                r.start.toString(),
                r.finish.toString(),
                r.duration.toString(),
                "${r.progress.roundToInt()}%",
                r.column.title,
                if (r.critical) "نعم" else "لا",
                r.float.toString(),
                q(r.plan.predecessors.joinToString(" ")),
                r.estimateHours.toString(),
                r.plannedCost.roundToInt().toString(),
                r.actualCost.roundToInt().toString(),
            ).joinToString(",")
        )
    }
}

/**
 * Returns a percentage capped at 100, or 0 when the total weight is not positive.
 */
fun pmWeightedProgress(s: PmSchedule): Double {
    val rows = s.leaves
    val costed = rows.any { it.plannedCost > 0 }
    val tw = rows.sumOf { it.weight(costed) }
    if (tw <= 0) return 0.0
    return minOf(100.0, rows.sumOf { it.weight(costed) * it.progress } / tw)
}
