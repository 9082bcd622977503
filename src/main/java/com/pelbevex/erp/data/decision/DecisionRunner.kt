/*
 * Wraps model runs so any exception becomes a failed run carrying its message as the only problem,
 * and formats numbers and column names for display.
 *
 * Turns a DecisionCase into a solved result and a short Arabic recommendation for each of fifteen
 * decision methods. verdict picks a builder by the case's method string. Each builder reads its
 * grids and parameters from the case, passes plain numbers to a dedicated solver, and phrases the
 * solver's result as a headline plus bullets. Every builder returns a DecisionRun of result,
 * verdict and warning texts. Any Throwable inside a builder becomes a run with null result, null
 * verdict and one message, so the builders never throw to their callers.
 */
package com.pelbevex.erp.data.decision

import com.pelbevex.erp.data.model.DecisionCase
import com.pelbevex.erp.data.model.DecisionGrid
import java.util.Locale
import kotlin.math.abs

/** يحوّل أي خطأ إلى تشغيل فاشل بدل الانهيار. */
private inline fun <T> attempt(block: () -> DecisionRun<T>): DecisionRun<T> = runCatching(block)
    .getOrElse { DecisionRun(null, null, listOf(it.message ?: "تعذر الحل بهذه البيانات.")) }

// ==================== تنسيق الأرقام للشاشة ====================

internal fun n(v: Double, d: Int = 2): String =
    when {
        v.isNaN() -> "—"
        v.isInfinite() -> "∞"
        // Values within 1e-9 of an integer print without decimals: 1234.0000000001 gives "1,234",
        // while 2.5 gives "2.50".
        abs(v - Math.rint(v)) < 1e-9 -> String.format(Locale.US, "%,d", Math.rint(v).toLong())
        else -> String.format(Locale.US, "%,.${d}f", v)
    }

/**
 * Takes a fraction: 0.125 gives "12.5%".
 */
internal fun pc(v: Double): String = String.format(Locale.US, "%.1f%%", v * 100)

/**
 * يحوّل مؤشر عمود إلى اسم قابل للعرض: العنوان الفارغ أو الناقص
 * يُستبدل بالكلمة متبوعةً برقم العمود.
 */
internal fun name(list: List<String>, i: Int, word: String): String =
    list.getOrNull(i)?.takeIf { it.isNotBlank() } ?: "$word ${i + 1}"

/**
 * Has no fields, so every function depends only on its arguments and the builders can be called in
 * any order or more than once on the same case. treeNodes, activities and uncertain are public and
 * not wrapped in try/catch, so their errors reach whoever calls them directly.
 */
object DecisionRunner {

    /**
     * Solves a case by its method and reads the answer as one [DecisionVerdict]:
     * a single headline plus bulleted reasoning. Returns null for an unknown
     * method or when the solver gives no verdict.
     */
    fun verdict(case: DecisionCase): DecisionVerdict? = when (case.method) {
        "Markov" -> markov(case).verdict
        "Matrix" -> matrix(case).verdict
        "Topsis" -> topsis(case).verdict
        "Transport" -> transport(case).verdict
        "Inventory" -> inventory(case).verdict
        "Lp" -> lp(case).verdict
        "Ahp" -> ahp(case).verdict
        "Tree" -> tree(case).verdict
        "Bayes" -> bayes(case).verdict
        "Games" -> games(case).verdict
        "Queue" -> queue(case).verdict
        "Forecast" -> forecast(case).verdict
        "Simulation" -> simulation(case).verdict
        "Project" -> project(case).verdict
        "Assign" -> assign(case).verdict
        else -> null
    }

    /**
     * The recommended alternative is res.consensus. The bullets support it with its votes, its
     * expected value or cost, EVPI, the maximin alternative and the certainty equivalent, each
     * shown only when the solver supplies it.
     */
    fun matrix(c: DecisionCase): DecisionRun<UncertaintyResult> {
        return try {
            val payoff = c.g("payoff")
            val useProb = c.flag("useProb")
            // The probabilities are the first row of "prob", aligned to the payoff's state columns
            // with "0" as fill, so there is one probability per state.
            val probs = c.g("prob").alignedTo(payoff.cols, "0").row(0)
            val warnings = mutableListOf<String>()
            // The sum is checked only when useProb is set. With a 0.01 tolerance, 0.995 passes,
            // while 0.3+0.3+0.3 = 0.9 adds a warning without stopping the solve.
            if (useProb && abs(probs.sum() - 1.0) > 0.01) {
                warnings += "مجموع الاحتمالات ${n(probs.sum())}؛ سيُطب\u064e\u0651ع إلى 1."
            }
            val res = UncertaintyDecision.solve(
                values = payoff.numbers(),
                cost = c.flag("cost"),
                alpha = c.p("alpha", 0.5),
                probabilities = if (useProb) probs else null,
                attitude = when (c.p("attitude").toInt()) {
                    // The attitude value is truncated to an Int, so 1.7 counts as 1 (averse) and 2
                    // is seeking. Every other value, including 0 or 3, falls to neutral.
                    1 -> RiskAttitude.AVERSE
                    2 -> RiskAttitude.SEEKING
                    else -> RiskAttitude.NEUTRAL
                },
                riskTolerance = c.p("tolerance"),
            )
            // Labels alternative i from the payoff rows with an Arabic fallback word; the headline
            // and the maximin bullet both use it.
            val altName = { i: Int -> name(payoff.rows, i, "بديل") }
            val verdict = DecisionVerdict(
                headline = "اختر «${altName(res.consensus)}»",
                reasons = buildList {
                    // Shows the votes for the consensus alternative out of the number of criteria
                    // in res.picks, e.g. 3 of 5.
                    add("يرجحه ${res.votes[res.consensus]} من ${res.picks.size} معايير.")
                    // Expected values are present only when the solver produced them. The same
                    // cost flag that sets minimize switches the wording between expected cost and
                    // expected value.
                    res.expected?.let {
                        add(
                            if (c.flag("cost")) "تكلفته المتوقعة ${n(it[res.consensus])}"
                            else "قيمته المتوقعة ${n(it[res.consensus])}"
                        )
                    }
                    res.evpi?.let { add("قيمة المعلومات الكاملة ${n(it)}: لا تدفع أكثر منها لأي دراسة أو معلومة.") }
                    // first throws NoSuchElementException when no pick has the key "maximin", and
                    // the catch below turns that into the run's only message.
                    val maximin = res.picks.first { it.key == "maximin" }.best
                    // The maximin alternative is mentioned only when it differs from the
                    // consensus, so an agreeing result adds no extra bullet.
                    if (maximin != res.consensus) {
                        add("الأكثر أمان\u064bا «${altName(maximin)}» إن كانت المؤسسة لا تحتمل أسوأ حالة.")
                    }
                    res.certaintyEquivalent?.let { add("المكافئ المؤكد بموقفك من المخاطرة: ${n(it[res.consensus])}") }
                },
            )
            // Any warnings gathered above travel with a successful run.
            DecisionRun(res, verdict, warnings)
        } catch (e: Throwable) {
            // Any failure yields null result and null verdict. The exception's own message is
            // kept, or a generic Arabic text is used when it has none.
            DecisionRun(null, null, listOf(e.message ?: "تعذر الحل بهذه البيانات."))
        }
    }

    /**
     * BayesDecision.solve receives payoffs, the prior over states, the signal likelihoods and the
     * study cost. r.buy then chooses between a buy-then-decide verdict and a decide-now verdict.
     */
    fun bayes(c: DecisionCase): DecisionRun<BayesResult> {
        return try {
            val payoff = c.g("payoff")
            // The prior is the first row of "prior", aligned to the payoff's state columns with
            // "0" as fill.
            val prior = c.g("prior").alignedTo(payoff.cols, "0").row(0)
            // Each likelihood column should sum to 1; other sums only raise a warning.
            val lik = c.g("lik").alignedTo(payoff.cols, "0")
            val warnings = mutableListOf<String>()
            // For each state s, the likelihoods of all signals are summed down column s. For
            // example, 0.6 and 0.3 give 0.9, which is off by more than 0.01, so a warning names
            // that state, yet solving still goes on.
            payoff.cols.indices.forEach { s ->
                val col = lik.rows.indices.sumOf { lik.num(it, s) }
                if (abs(col - 1.0) > 0.01) warnings += "احتمالات الإشارات في «${name(payoff.cols, s, "حالة")}» مجموعها ${n(col)} وليس 1."
            }
            // lik.rows is passed to the solver alongside the likelihood numbers; the signal
            // bullets later read each signal's label as it.name.
            val r = BayesDecision.solve(payoff.numbers(), prior, lik.numbers(), lik.rows, c.p("cost"))
            val pname = { i: Int -> name(payoff.rows, i, "بديل") }
            // When buying, one bullet per signal gives its probability and the alternative to pick
            // after seeing it. Otherwise the bullets compare EVSI with the cost and show the
            // current expected value.
            val verdict = if (r.buy) DecisionVerdict(
                headline = "اشترِ الدراسة ثم قرّر بنتيجتها",
                reasons = buildList {
                    add("قيمة الدراسة ${n(r.evsi)} أكبر من تكلفتها ${n(c.p("cost"))} (صافي ${n(r.netGain)}).")
                    r.signals.forEach { add("إن جاءت «${it.name}» (احتمال ${pc(it.probability)}): اختر «${pname(it.best)}».") }
                    add("كفاءة الدراسة ${pc(r.efficiency)} من قيمة المعلومات الكاملة ${n(r.evpi)}.")
                },
            ) else DecisionVerdict(
                headline = "لا تشترِ الدراسة؛ اختر «${pname(r.priorBest)}» مباشرة",
                reasons = listOf(
                    "قيمة الدراسة ${n(r.evsi)} لا تغطي تكلفتها ${n(c.p("cost"))}.",
                    "القيمة المتوقعة الآن ${n(r.priorValue)}.",
                ),
            )
            DecisionRun(r, verdict, warnings)
        } catch (e: Throwable) {
            DecisionRun(null, null, listOf(e.message ?: "تعذر الحل بهذه البيانات."))
        }
    }

    // === Decision Tree ===================================================

    fun treeNodes(c: DecisionCase): List<TreeNode> {
        // Each row of "nodes" becomes one node whose id is its row index as text, so parent
        // references and ids share the same numbering.
        val grid = c.g("nodes")
        val count = grid.rows.size
        return grid.rows.indices.map { i ->
            // Column 0 holds the parent's row number; an out-of-range or self
            // reference leaves the node without a parent.
            val parent = grid.num(i, 0).toInt().takeIf { it >= 0 && it < count && it != i }?.toString()
            // Column 1 selects the kind. It is truncated and clamped to 0..2, so 5 maps to entry 2
            // and -1 to entry 0. Columns 2 and 3 give the value and probability, and a parent
            // written as 1.9 truncates to row 1.
            TreeNode(
                id = i.toString(),
                parent = parent,
                label = name(grid.rows, i, "عقدة"),
                kind = TreeKind.entries[grid.num(i, 1).toInt().coerceIn(0, 2)],
                cash = grid.num(i, 2),
                probability = grid.num(i, 3),
            )
        }
    }

    /**
     * Solves the tree and reports the best path with its expected value, worst outcome and chance
     * of loss. r.problems is passed on as warnings.
     */
    fun tree(c: DecisionCase): DecisionRun<TreeResult> {
        return try {
            // treeNodes(c) is rebuilt from the case on every call, including once per candidate
            // key in the root search below. A key that matches no node also passes that search,
            // because the missing node's parent reads as null.
            val r = DecisionTree.solve(treeNodes(c))
            // The root is the first valued node that has no parent.
            val rootId = r.value.keys.firstOrNull { id ->
                treeNodes(c).firstOrNull { it.id == id }?.parent == null
            }
            // Each r.profile pair is read here as (outcome, probability); worst is the pair with
            // the smallest outcome.
            val worst = r.profile.minByOrNull { it.first }
            // A verdict needs a root and a best path of at least two entries. The first entry is
            // dropped from the headline, so a two-entry path shows only its second entry.
            // Otherwise the run carries the result with no verdict.
            val verdict = if (rootId != null && r.bestPath.size >= 2) DecisionVerdict(
                headline = "المسار الأفضل: " + r.bestPath.drop(1).joinToString(" ← "),
                reasons = buildList {
                    // Falls back to 0.0 if r.value has no entry for the root.
                    add("القيمة المتوقعة ${n(r.value[rootId] ?: 0.0)}.")
                    if (worst != null) add("أسوأ نتيجة على هذا المسار ${n(worst.first)} باحتمال ${pc(worst.second)}.")
                    // Sums the probabilities of negative outcomes; e.g. (-50, 0.2) and (-10, 0.1)
                    // give 0.3. A total of 0 becomes null, so no loss bullet is added.
                    val lossProb = r.profile.filter { it.first < 0 }.sumOf { it.second }.takeIf { it > 0 }
                    if (lossProb != null) add("احتمال الخسارة ${pc(lossProb)}.")
                },
            ) else null
            DecisionRun(r, verdict, r.problems)
        } catch (e: Throwable) {
            DecisionRun(null, null, listOf(e.message ?: "تعذر الحل بهذه البيانات."))
        }
    }

    // === AHP =============================================================

    fun ahp(c: DecisionCase): DecisionRun<AhpResult> {
        return try {
            val g = c.g("pair")
            // The numbers of "pair" go to Ahp.solve, and its row labels name the criteria in the
            // verdict.
            val r = Ahp.solve(g.numbers())
            // Sorts criterion indices by weight, largest first, so order.first() is the top
            // criterion. An empty weight list makes first() throw into the catch.
            val order = r.weights.indices.sortedByDescending { r.weights[it] }
            val names = { i: Int -> name(g.rows, i, "معيار") }
            val verdict = DecisionVerdict(
                headline = if (r.consistent)
                    "الأهم: «${names(order.first())}» بوزن ${pc(r.weights[order.first()])}"
                else "المقارنات غير متسقة؛ راجعها قبل اعتماد الأوزان",
                reasons = buildList {
                    add(order.joinToString("، ") { "${names(it)} ${pc(r.weights[it])}" })
                    // The 0.10 threshold appears only as text here; r.consistent alone decides
                    // which note and which headline are shown.
                    add("نسبة الاتساق ${n(r.cr, 3)} ${if (r.consistent) "(مقبولة ≤ 0.10)" else "(تتجاوز 0.10)"}")
                    // When the solver names the least consistent pair, its suggested value is
                    // formatted by saatyText, with 1.0 used if there is no suggestion.
                    r.worstPair?.let { (i, j) ->
                        add("راجع مقارنة «${names(i)}» مع «${names(j)}»؛ القيمة المتسقة ≈ ${saatyText(r.suggested ?: 1.0)}.")
                    }
                },
            )
            DecisionRun(r, verdict, emptyList())
        } catch (e: Throwable) {
            DecisionRun(null, null, listOf(e.message ?: "تعذر الحل بهذه البيانات."))
        }
    }

    /**
     * A value of 1 or more goes through n(v, 0) directly, e.g. 3.0. A smaller value is written as
     * "1/" plus its reciprocal, so 0.25 becomes "1/" followed by n(4.0, 0).
     */
    fun saatyText(v: Double): String =
        if (v >= 1) n(v, 0) else "1/" + n(1.0 / v, 0)

    // === TOPSIS ==========================================================

    fun topsis(c: DecisionCase): DecisionRun<TopsisResult> {
        return try {
            val g = c.g("x")
            // The weights are the first row of "w", aligned to the criteria columns with "1" as
            // fill.
            val w = c.g("w").alignedTo(g.cols, "1").row(0)
            // Any nonzero direction value passes true for that criterion, and exactly 0 passes
            // false.
            val benefit = c.g("dir").alignedTo(g.cols, "1").row(0).map { it.toDouble() != 0.0 }
            val r = Topsis.solve(g.numbers(), w, benefit)
            val names = { i: Int -> name(g.rows, i, "بديل") }
            // ranking.first() is the best alternative; an empty ranking throws into the catch.
            val best = r.ranking.first()
            // Alternatives whose row index is absent from r.pareto are listed as dominated.
            val dominated = g.rows.indices.filter { it !in r.pareto }
            val verdict = DecisionVerdict(
                headline = "الأفضل «${names(best)}» بقرب ${n(r.closeness[best], 3)} من الحل المثالي",
                reasons = buildList {
                    add("الترتيب: " + r.ranking.joinToString(" ثم ") { "${names(it)} (${n(r.closeness[it], 3)})" })
                    if (dominated.isNotEmpty()) add("مستبعد لأن غيره أفضل منه في كل شيء: " + dominated.joinToString("، ", transform = names))
                    // switchAt has one nullable entry per criterion. A non-null value is printed
                    // beside the current weight r.weights[i], and null entries are skipped.
                    r.switchAt.forEachIndexed { i, v ->
                        if (v != null) add("يتغير الأول إذا صار وزن «${name(g.cols, i, "معيار")}» ${pc(v)} بدل ${pc(r.weights[i])}.")
                    }
                    // When every entry is null, this single stability bullet replaces the
                    // per-criterion bullets.
                    if (r.switchAt.all { it == null }) add("الترتيب الأول ثابت مهما غيّر وزن أي معيار وحده.")
                },
            )
            DecisionRun(r, verdict, emptyList())
        } catch (e: Throwable) {
            DecisionRun(null, null, listOf(e.message ?: "تعذر الحل بهذه البيانات."))
        }
    }

    // === Linear programming ==============================================

    fun lp(c: DecisionCase): DecisionRun<LpResult> {
        return try {
            val objGrid = c.g("obj")
            val cols = objGrid.cols
            // Constraint rows are aligned to the objective's variable columns plus "rel" and
            // "rhs", with "0" as fill. With variables x and y, columns 0 and 1 hold coefficients,
            // column 2 the relation code and column 3 the right-hand side.
            val consGrid = c.g("cons").alignedTo(cols + listOf("rel", "rhs"), "0")
            // The relation code is truncated and clamped to 0..2 before indexing Relation.entries,
            // so an out-of-range code picks the first or last relation.
            val cons = consGrid.rows.indices.map { i ->
                LpConstraint(
                    name = name(consGrid.rows, i, "قيد"),
                    coefficients = cols.indices.map { consGrid.num(i, it) },
                    relation = Relation.entries[consGrid.num(i, cols.size).toInt().coerceIn(0, 2)],
                    rhs = consGrid.num(i, cols.size + 1),
                )
            }
            // The maximize flag sets the solve direction and also picks "goal" or "cost" wording
            // in the verdict.
            val max = c.flag("maximize")
            // When the integer flag is set, every variable index is integer. Otherwise the empty
            // set is passed.
            val r = LinearProgram.solve(
                objective = objGrid.row(0),
                maximize = max,
                constraints = cons,
                integer = if (c.flag("integer")) cols.indices.toSet() else emptySet(),
            )
            // Any status other than OPTIMAL gets its title as headline and one hint. The hint for
            // INFEASIBLE says the constraints conflict, and every other status asks for a limiting
            // constraint.
            val verdict = if (r.status != LpStatus.OPTIMAL) DecisionVerdict(
                headline = r.status.title,
                reasons = listOf(if (r.status == LpStatus.INFEASIBLE) "القيود متعارضة؛ خفف أحدها." else "أضف قيد\u064bا يحد من المتغيرات."),
            ) else {
                // The scarcest resource is the constraint with the largest nonzero shadow price.
                val scarcest = cons.indices.filter { abs(r.shadowPrices[it]) > 1e-9 }.maxByOrNull { abs(r.shadowPrices[it]) }
                // The headline lists only variables above 1e-9, so zero variables are hidden. If
                // none remain, the blank text becomes a "nothing" word, followed by the objective
                // value.
                DecisionVerdict(
                    headline = (cols.indices.filter { r.x[it] > 1e-9 }.joinToString("، ") { "${name(cols, it, "x")} ${n(r.x[it])}" }.ifBlank { "لا شيء" }) +
                        " ← " + (if (max) "الهدف " else "التكلفة ") + n(r.objective),
                    reasons = buildList {
                        // Shadow prices at or below 1e-9 in size count as zero, so when all of
                        // them are zero scarcest is null and this bullet is skipped.
                        scarcest?.let { add("أثمن مورد: «${cons[it].name}» — كل وحدة إضافية منه ${if (max) "ترفع الهدف" else "تغيّر التكلفة"} ${n(r.shadowPrices[it])}.") }
                        // Every non-binding constraint is reported with the absolute value of its
                        // slack.
                        cons.indices.filter { !r.binding[it] }.forEach {
                            add("«${cons[it].name}» فيه فائض ${n(abs(r.slack[it]))}؛ زيادته لا تفيد الآن.")
                        }
                        // Adds the number of branch-and-bound nodes the solver reports, only when
                        // the integer flag is set.
                        if (c.flag("integer")) add("أعداد صحيحة بالتفريع والتحديد (${r.nodes} عقدة).")
                    },
                )
            }
            DecisionRun(r, verdict, emptyList())
        } catch (e: Throwable) {
            DecisionRun(null, null, listOf(e.message ?: "تعذر الحل بهذه البيانات."))
        }
    }

    // === Transportation ==================================================

    fun transport(c: DecisionCase): DecisionRun<TransportResult> {
        return try {
            val costs = c.g("cost")
            // Supply is the first row of "supply", aligned to the cost rows. Demand is the first
            // row of "demand", aligned to the cost columns. Both use "0" as fill, so each source
            // and destination gets exactly one amount.
            val supply = c.g("supply").alignedTo(costs.rows, "0").row(0)
            val demand = c.g("demand").alignedTo(costs.cols, "0").row(0)
            val r = Transportation.solve(supply, demand, costs.numbers())
            // Scans sources, then destinations, and lists every route carrying more than 1e-9 as
            // "source → destination: amount".
            val flows = buildList {
                for (i in costs.rows.indices) for (j in costs.cols.indices) {
                    if (r.flow[i][j] > 1e-9) add("${name(costs.rows, i, "مصدر")} → ${name(costs.cols, j, "وجهة")}: ${n(r.flow[i][j])}")
                }
            }
            // Routes are shown only for an OPTIMAL status; any other status gives its title and no
            // bullets.
            val verdict = if (r.status == LpStatus.OPTIMAL) DecisionVerdict(
                headline = "أقل تكلفة نقل ${n(r.cost)}",
                reasons = buildList {
                    addAll(flows)
                    // Shortfalls per destination and leftovers per source use the same 1e-9
                    // cut-off as the flows.
                    val unmet = r.unmetDemand.withIndex().filter { it.value > 1e-9 }
                    if (unmet.isNotEmpty()) add("عجز: " + unmet.joinToString("، ") { "${name(costs.cols, it.index, "وجهة")} ${n(it.value)}" })
                    val spare = r.unusedSupply.withIndex().filter { it.value > 1e-9 }
                    if (spare.isNotEmpty()) add("يبقى: " + spare.joinToString("، ") { "${name(costs.rows, it.index, "مصدر")} ${n(it.value)}" })
                },
            ) else DecisionVerdict(headline = r.status.title, reasons = emptyList())
            DecisionRun(r, verdict, emptyList())
        } catch (e: Throwable) {
            DecisionRun(null, null, listOf(e.message ?: "تعذر الحل بهذه البيانات."))
        }
    }

    // === Assignment ======================================================

    fun assign(c: DecisionCase): DecisionRun<AssignmentResult> {
        return try {
            val g = c.g("m")
            // The same maximize flag selects the solve direction and the headline wording.
            val r = Assignment.solve(g.numbers(), c.flag("maximize"))
            // r.assignment gives the column chosen for each row i, and a negative value means row
            // i got none. The bullet prints the grid's own entry g.num(i, j).
            val verdict = DecisionVerdict(
                headline = (if (c.flag("maximize")) "أعلى عائد " else "أقل تكلفة ") + n(r.total),
                reasons = r.assignment.mapIndexed { i, j ->
                    if (j >= 0) "${name(g.rows, i, "صف")} ← ${name(g.cols, j, "عمود")} (${n(g.num(i, j))})"
                    else "${name(g.rows, i, "صف")} بلا تخصيص"
                },
            )
            DecisionRun(r, verdict, emptyList())
        } catch (e: Throwable) {
            DecisionRun(null, null, listOf(e.message ?: "تعذر الحل بهذه البيانات."))
        }
    }

    // === Games ===========================================================

    fun games(c: DecisionCase): DecisionRun<GameResult> {
        return try {
            val a = c.g("a")
            // In zero-sum mode only "a" is read. Otherwise "b" is rebuilt with a's labels and a's
            // size, reading only cells inside a's shape and turning blank ones into "0".
            val zeroSum = c.flag("zeroSum")
            val b = if (zeroSum) null else c.g("b").let { g ->
                DecisionGrid(
                    a.rows, a.cols,
                    a.rows.indices.map { i -> a.cols.indices.map { j -> g.text(i, j).ifBlank { "0" } } },
                )
            }
            // b is null in zero-sum mode, so the solver gets only a's numbers.
            val r = Games.solve(a.numbers(), b?.numbers())
            val rowName = { i: Int -> name(a.rows, i, "استراتيجية") }
            val colName = { j: Int -> name(a.cols, j, "استراتيجية") }
            // In zero-sum mode, a saddle point yields a single fixed strategy; without one, the
            // verdict lists the mixed strategy.
            val verdict = if (zeroSum) {
                r.saddle?.let { (i, j) ->
                    DecisionVerdict(
                        headline = "استراتيجية ثابتة: «${rowName(i)}»",
                        reasons = listOf("نقطة سرج: المنافس يختار «${colName(j)}»، وقيمة اللعبة ${n(r.value)}."),
                    )
                } ?: run {
                    // Only strategies weighted above 1e-6 form the support, so negligible weights
                    // stay out of the headline. The opponent's mix uses the same cut-off.
                    val support = r.rowMix.indices.filter { r.rowMix[it] > 1e-6 }
                    DecisionVerdict(
                        headline = "امزج استراتيجياتك: " + support.joinToString("، ") { "${rowName(it)} ${pc(r.rowMix[it])}" },
                        reasons = listOf(
                            "قيمة اللعبة المضمونة ${n(r.value)} مهما فعل المنافس.",
                            "المنافس الذكي يمزج: " + r.colMix.indices.filter { r.colMix[it] > 1e-6 }
                                .joinToString("، ") { "${colName(it)} ${pc(r.colMix[it])}" },
                            "لا نقطة سرج: أفضل أسوأ عائد ${n(r.maximin)} وأقل أسوأ خسارة للمنافس ${n(r.minimax)}.",
                        ),
                    )
                }
            } else {
                // Outside zero-sum mode, the verdict lists every pure Nash pair found, or says
                // none exists.
                if (r.nash.isEmpty()) DecisionVerdict(
                    headline = "لا يوجد توازن ناش نقي",
                    reasons = listOf("كل خلية يغري أحد الطرفين بتركها؛ فكّر في التفاوض أو المزج."),
                ) else DecisionVerdict(
                    headline = "توازن ناش: " + r.nash.joinToString("، ") { (i, j) -> "«${rowName(i)}» مع «${colName(j)}»" },
                    reasons = listOf("لا يربح أي طرف بتغيير قراره وحده عند هذه النقطة."),
                )
            }
            DecisionRun(r, verdict, emptyList())
        } catch (e: Throwable) {
            DecisionRun(null, null, listOf(e.message ?: "تعذر الحل بهذه البيانات."))
        }
    }

    // === Critical path ===================================================

    /** Each row is an activity: id, predecessors (separated by commas or spaces),
     *  then the three time estimates a, m, b. */
    fun activities(c: DecisionCase): List<Activity> {
        val g = c.g("acts")
        // The most-likely time in column 3 is read first because blank or unparsable optimistic
        // (column 2) and pessimistic (column 4) values fall back to it. For example, a row with
        // only m = 5 gives 5, 5, 5.
        return g.rows.indices.map { i ->
            val m = g.num(i, 3)
            // A blank id becomes the 1-based row number, so the first row is "1". Predecessors
            // split on the Latin comma, the Arabic comma and the space, and empty pieces, such as
            // the one between comma and space in "A, B", are dropped.
            Activity(
                id = g.text(i, 0).trim().ifBlank { (i + 1).toString() },
                name = name(g.rows, i, "نشاط"),
                predecessors = g.text(i, 1).split(',', '،', ' ').map { it.trim() }.filter { it.isNotEmpty() },
                optimistic = g.text(i, 2).toDoubleOrNull() ?: m,
                likely = m,
                pessimistic = g.text(i, 4).toDoubleOrNull() ?: m,
            )
        }
    }

    fun project(c: DecisionCase): DecisionRun<ProjectResult> {
        return try {
            val acts = activities(c)
            val r = CriticalPath.solve(acts)
            // Maps ids to activities so critical-path ids can be shown by name, falling back to
            // the id itself.
            val byId = acts.associateBy { it.id }
            // A deadline of 0 or less skips the on-time probability bullet.
            val target = c.p("deadline")
            val verdict = DecisionVerdict(
                headline = "مدة المشروع المتوقعة ${n(r.duration, 1)}",
                reasons = buildList {
                    add("المسار الحرج: " + r.criticalPath.joinToString(" ← ") { byId[it]?.name ?: it })
                    // Reports sigma along with the duration for 95% confidence taken from the
                    // result.
                    add("الانحراف المعياري ${n(r.sigma, 2)}؛ للإنجاز بثقة 95% خطط لـ ${n(r.durationFor(0.95), 1)}.")
                    if (target > 0) add("احتمال الإنجاز خلال ${n(target)}: ${pc(r.chanceBy(target))}.")
                    // Among non-critical activities, the one with the largest slack is named as a
                    // source of spare resources.
                    r.timings.filter { !it.critical }.maxByOrNull { it.slack }?.let {
                        add("أكبر فائض: «${byId[it.id]?.name}» ${n(it.slack, 1)}؛ يمكن نقل موارده إلى الحرجة.")
                    }
                },
            )
            // r.problems is passed on as warnings.
            DecisionRun(r, verdict, r.problems)
        } catch (e: Throwable) {
            DecisionRun(null, null, listOf(e.message ?: "تعذر الحل بهذه البيانات."))
        }
    }

    // === Queue ===========================================================

    fun queue(c: DecisionCase): DecisionRun<List<QueueResult>> {
        return try {
            val lambda = c.p("lambda")
            val mu = c.p("mu")
            // require throws IllegalArgumentException with this text when either rate is not
            // positive, and the catch turns that text into the run's message.
            require(lambda > 0 && mu > 0) { "أدخل معدل الوصول ومعدل الخدمة." }
            // compare returns candidate results, each with its own server count. best is the one
            // with the lowest hourly cost, and !! needs that list to be non-empty.
            val compared = Queueing.compare(
                lambda, mu, c.p("serverCost"), c.p("waitCost"),
            )
            val best = compared.minByOrNull { it.costPerHour }!!
            // The user's server count is read with 1.0 as the second argument and raised to at
            // least 1, so 0 or a negative value becomes 1.
            val choice = Queueing.mmc(
                lambda, mu, c.p("servers", 1.0).toInt().coerceAtLeast(1),
                c.p("serverCost"), c.p("waitCost"),
            )
            val verdict = DecisionVerdict(
                headline = "شغّل ${best.servers} نقاط خدمة",
                reasons = buildList {
                    // wq is multiplied by 60 for display in minutes.
                    add("أقل تكلفة كلية ${n(best.costPerHour)}/ساعة؛ الانتظار ${n(best.wq * 60, 1)} دقيقة، والإشغال ${pc(best.utilization)}.")
                    // An unstable choice gets a warning bullet. A stable choice is compared with
                    // the best only when its server count differs.
                    if (!choice.stable) add("بـ ${choice.servers} نقاط يتراكم الصف بلا حد (الإشغال ${pc(choice.utilization)}).")
                    else if (choice.servers != best.servers) add("بـ ${choice.servers} نقاط: ${n(choice.costPerHour)}/ساعة وانتظار ${n(choice.wq * 60, 1)} دقيقة.")
                    add("احتمال أن ينتظر العميل ${pc(best.probabilityWait)}.")
                },
            )
            // The result list holds the user's choice first, then every compared option.
            DecisionRun(listOf(choice) + compared, verdict, emptyList())
        } catch (e: Throwable) {
            DecisionRun(null, null, listOf(e.message ?: "تعذر الحل بهذه البيانات."))
        }
    }

    // === Simulation ======================================================

    fun uncertain(c: DecisionCase, prefix: String): Uncertain = Uncertain(
        kind = Distribution.entries[c.p("${prefix}Kind").toInt().coerceIn(0, 3)],
        a = c.p("${prefix}1"),
        b = c.p("${prefix}2"),
        c = c.p("${prefix}3"),
    )

    fun simulation(c: DecisionCase): DecisionRun<SimulationResult> {
        return try {
            // Each uncertain input is read by prefix, so demand uses dKind, d1, d2 and d3, with
            // the kind clamped to 0..3 in uncertain. runs is read with 10,000.0 as second
            // argument, and the seed is offset by 42, so a seed of 0 becomes 42.
            val r = MonteCarlo.run(
                demand = uncertain(c, "d"),
                price = uncertain(c, "p"),
                unitCost = uncertain(c, "c"),
                fixed = c.p("fixed"),
                salvage = c.p("salvage"),
                quantity = c.p("q"),
                runs = c.p("runs", 10_000.0).toInt(),
                seed = c.p("seed").toLong() + 42L,
            )
            // Recommends a new quantity only when r.curve is non-empty and bestQuantity differs
            // from quantity by more than 5% of it. For example, 1,000 against 1,060 differs by 60
            // > 50, while 1,040 keeps the mean-profit headline.
            val verdict = DecisionVerdict(
                headline = if (r.curve.isNotEmpty() && abs(r.bestQuantity - r.quantity) > r.quantity * 0.05)
                    "اطلب نحو ${n(r.bestQuantity, 0)} بدل ${n(r.quantity, 0)}"
                else "متوسط الربح ${n(r.mean)}",
                reasons = buildList {
                    // p5 and p95 bound the middle 90% of the scenarios.
                    add("متوسط الربح ${n(r.mean)} والانحراف ${n(r.sd)}؛ 90% من السيناريوهات بين ${n(r.p5)} و${n(r.p95)}.")
                    add("احتمال الخسارة ${pc(r.lossChance)}.")
                    // A positive var95 is worded as a loss together with cvar95. Otherwise the
                    // bullet says even the worst 5% show no loss and quotes p5.
                    if (r.var95 > 0) add("القيمة المعرضة للخطر 95%: خسارة ${n(r.var95)}، ومتوسط أسوأ 5% خسارة ${n(r.cvar95)}.")
                    else add("حتى في أسوأ 5% من السيناريوهات لا خسارة (أدنى ربح ${n(r.p5)}).")
                    add("نسبة تلبية الطلب ${pc(r.fillRate)}.")
                },
            )
            DecisionRun(r, verdict, emptyList())
        } catch (e: Throwable) {
            DecisionRun(null, null, listOf(e.message ?: "تعذر الحل بهذه البيانات."))
        }
    }

    // === Forecasting =====================================================

    fun forecast(c: DecisionCase): DecisionRun<ForecastResult> {
        return try {
            // Only the first row of "series" is used as the history.
            val g = c.g("series")
            // horizon and season are read with 6.0 and 12.0 as second arguments. season is then
            // raised to at least 2, so 0 or 1 becomes 2.
            val r = Forecasting.solve(
                series = g.row(0),
                horizon = c.p("horizon", 6.0).toInt(),
                season = c.p("season", 12.0).toInt().coerceAtLeast(2),
            )
            // The headline and the 95% interval use the first forecast period, and first() throws
            // into the catch if the forecast is empty. MAPE is appended only when the best method
            // reports one.
            val verdict = DecisionVerdict(
                headline = "المتوقع للفترة القادمة ${n(r.best.forecast.first())}",
                reasons = listOf(
                    "الطريقة الأدق: ${r.best.title} (خطأ RMSE ${n(r.best.rmse)}${r.best.mape?.let { "، MAPE ${pc(it)}" } ?: ""}).",
                    "بثقة 95% بين ${n(r.lower.first())} و${n(r.upper.first())}.",
                    "مجموع ${r.best.forecast.size} فترات قادمة ${n(r.best.forecast.sum())}.",
                ),
            )
            DecisionRun(r, verdict, emptyList())
        } catch (e: Throwable) {
            DecisionRun(null, null, listOf(e.message ?: "تعذر الحل بهذه البيانات."))
        }
    }

    // === Markov ==========================================================

    fun markov(c: DecisionCase): DecisionRun<MarkovResult> {
        return try {
            val g = c.g("p")
            // The start vector is the first row of "start", aligned to the state rows with "0" as
            // fill.
            val start = c.g("start").alignedTo(g.rows, "0").row(0)
            // steps is read with 3.0 as second argument and truncated to an Int.
            val r = Markov.solve(g.numbers(), start, c.p("steps", 3.0).toInt())
            val state = { i: Int -> name(g.rows, i, "حالة") }
            // The start amounts are summed so final splits can also be shown as shares. For
            // example, start 100 and 0 with split 70 and 30 shows 70% and 30%, and a total of 0
            // omits the percentages.
            val total = start.sum()
            // Absorbing results take priority over a steady state, with one bullet per starting
            // state giving its mean steps until absorbed. When neither exists, the verdict is
            // null, but the result and r.problems are still returned.
            val verdict = when {
                r.finalSplit != null -> DecisionVerdict(
                    headline = "في النهاية: " + r.absorbing.indices.joinToString("، ") {
                        "«${state(r.absorbing[it])}» ${n(r.finalSplit[it])}" + if (total > 0) " (${pc(r.finalSplit[it] / total)})" else ""
                    },
                    reasons = r.stepsToAbsorb.map { (from, steps) ->
                        "من «${state(from)}» تحتاج ${n(steps, 1)} فترة في المتوسط حتى تُحسم."
                    },
                )
                r.steady != null -> DecisionVerdict(
                    headline = "على المدى الطويل: " + r.steady.indices.joinToString("، ") { "«${state(it)}» ${pc(r.steady[it])}" },
                    reasons = listOf("الحالة المستقرة لا تتأثر بنقطة البداية."),
                )
                else -> null
            }
            DecisionRun(r, verdict, r.problems)
        } catch (e: Throwable) {
            DecisionRun(null, null, listOf(e.message ?: "تعذر الحل بهذه البيانات."))
        }
    }

    // === Inventory =======================================================

    fun inventory(c: DecisionCase): DecisionRun<InventoryResult> {
        return try {
            // Each row of "breaks" becomes a PriceBreak from columns 0 and 1, and breaks whose
            // price is not positive are dropped.
            val breaks = c.g("breaks").let { g ->
                g.rows.indices.map { PriceBreak(g.num(it, 0), g.num(it, 1)) }.filter { it.price > 0 }
            }
            // holding and service are read with 0.2 and 0.95 as second arguments.
            val r = InventoryModel.solve(
                annualDemand = c.p("demand"),
                orderCost = c.p("orderCost"),
                holdingRate = c.p("holding", 0.2),
                breaks = breaks,
                leadDays = c.p("lead"),
                dailySd = c.p("sd"),
                serviceLevel = c.p("service", 0.95),
            )
            // The cheapest other option is found by reference inequality with r.best, so a
            // distinct object with equal values still counts. Its total minus the best total is
            // the saving shown.
            val cheaper = r.options.filter { it !== r.best }.minByOrNull { it.total }
            val verdict = DecisionVerdict(
                headline = "اطلب ${n(r.best.quantity, 0)} بسعر ${n(r.best.price)}",
                reasons = buildList {
                    add("التكلفة السنوية الكلية ${n(r.best.total)} (شراء ${n(r.best.purchase)} + طلب ${n(r.best.ordering)} + احتفاظ ${n(r.best.holding)}).")
                    cheaper?.let { add("أوفر من شريحة ${n(it.price)} بـ ${n(it.total - r.best.total)} سنوي\u064bا.") }
                    add("${n(r.ordersPerYear, 1)} طلبية في السنة، كل ${n(r.cycleDays, 0)} يوم\u064bا.")
                    // The reorder point is reported together with the safety stock it includes.
                    add("أعد الطلب عند ${n(r.reorderPoint, 0)} (منها مخزون أمان ${n(r.safetyStock, 0)}).")
                },
            )
            DecisionRun(r, verdict, emptyList())
        } catch (e: Throwable) {
            DecisionRun(null, null, listOf(e.message ?: "تعذر الحل بهذه البيانات."))
        }
    }
}
