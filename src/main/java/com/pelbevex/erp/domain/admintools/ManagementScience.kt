/*
 * Runs a set of stateless management-science calculators: inventory ordering, discounted cash flow
 * with IRR, TOPSIS ranking, triangular Monte Carlo, integer optimisation by branch and bound,
 * PERT/CPM scheduling, AHP weighting and break-even analysis. Each public function first validates
 * its inputs through number (finite, magnitude at most 1e12) and fail, then computes and returns a
 * result data class. Validation messages are in Arabic for display. Nothing is shared between
 * calls except the private helpers key and number, so any function can be called independently and
 * in any order.
 */
package com.pelbevex.erp.domain.admintools

import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

object ManagementScience {
    /**
     * Computes the economic order quantity sqrt(2DS/H) and its costs. For example, D=1200, S=50,
     * H=6 gives eoq=sqrt(20000)≈141.42, and both ordering and holding cost come to about 424.26,
     * since they are equal at the EOQ. With 240 working days, 5 lead days and safety stock 20, the
     * reorder point is 1200/240*5+20=45.
     */
    fun inventoryEoq(annualDemand: Double, orderingCost: Double, holding: Double, workingDays: Double, leadDays: Double, safetyStock: Double): InventoryResult {
        listOf(annualDemand to "الطلب السنوي", orderingCost to "تكلفة الطلب", holding to "التخزين", workingDays to "أيام العمل", leadDays to "مدة التوريد", safetyStock to "مخزون الأمان").forEach { (v,n)->number(v,n) }
        if (annualDemand <= 0 || orderingCost <= 0 || holding <= 0 || workingDays <= 0 || leadDays < 0 || safetyStock < 0) fail("الطلب وتكاليف الطلب والتخزين وأيام العمل موجبة؛ زمن التوريد والأمان غير سالبين.")
        val eoq = sqrt(2 * annualDemand * orderingCost / holding)
        val ordering = annualDemand / eoq * orderingCost
        val holdingCost = eoq / 2 * holding
        val rop = annualDemand / workingDays * leadDays + safetyStock
        // Re-checks the derived values so that overflow from extreme but valid inputs is rejected
        // rather than returned.
        listOf(eoq, ordering, holdingCost, rop).forEach { number(it,"النتيجة") }
        return InventoryResult(eoq, annualDemand / eoq, ordering, holdingCost, ordering + holdingCost, rop)
    }

    data class InventoryResult(val eoq: Double, val ordersPerYear: Double, val annualOrdering: Double, val annualHolding: Double, val relevantCost: Double, val reorderPoint: Double)
    data class FinanceResult(val npv: Double, val irr: Double?, val irrStatus: String)

    /**
     * Returns NPV at the given rate and, for conventional flows only, an IRR found by bisection;
     * irr is null whenever irrStatus explains why it was skipped.
     */
    fun discountedCashFlow(flows: DoubleArray, rate: Double): FinanceResult {
        number(rate,"معدل الخصم")
        if (flows.size !in 2..100 || rate <= -1.0 || rate > 10.0) fail("أدخل 2 إلى 100 تدفق ومعدل خصم أكبر من -100% وأقل من أو يساوي 1000%.")
        flows.forEach { number(it,"التدفق النقدي") }
        /**
         * The first flow is undiscounted and each later flow is divided by (1+r)^t, built up by
         * repeated multiplication. For example, flows [-100, 110] at r=0.1 give -100+110/1.1=0.
         */
        fun npvAt(r: Double): Double { var result = 0.0; var discount = 1.0; for (x in flows) { if (x != 0.0) result += x / discount; discount *= 1 + r }; return result }
        val npv = npvAt(rate).also { number(it,"NPV") }
        // IRR only for a negative initial outlay followed by non-negative flows with at least one positive
        val irrEligible = flows[0] < 0 && flows.drop(1).none { it < 0 } && flows.drop(1).any { it > 0 }
        if (!irrEligible) return FinanceResult(npv,null,"IRR غير محسوب: التدفقات غير تقليدية أو لا تتضمن استثمارًا أوليًا سالبًا.")
        /**
         * For eligible flows NPV decreases as the rate rises, so a just above -1 should give
         * positive NPV and b is grown (1, 3, 7, 15, …) until NPV turns non-positive or b reaches
         * 100000.
         */
        var a = -0.9999; var b = 1.0; val fa = npvAt(a); var fb = npvAt(b)
        while (fb > 0 && b < 100_000) { b = b * 2 + 1; fb = npvAt(b) }
        /**
         * Bisection needs a sign change, so fa must be non-negative and fb non-positive; otherwise
         * no IRR is reported.
         */
        if (fa.isNaN() || !fb.isFinite() || fa < 0 || fb > 0) return FinanceResult(npv,null,"تعذر حصر جذر IRR ضمن المجال العددي الآمن.")
        /**
         * 160 halvings shrink the bracket far below double precision. a always keeps positive NPV,
         * so [-100, 110] converges to 0.1.
         */
        repeat(160) { val m = a + (b-a)/2; if (npvAt(m) > 0) a = m else b = m }
        return FinanceResult(npv,(a+b)/2,"IRR محسوب للتدفقات التقليدية أحادية التغيّر بالإشارة.")
    }

    data class TopsisResult(val scores: DoubleArray, val ranks: IntArray, val explanation: String)
    /**
     * Scores each alternative (row) by relative closeness to the ideal after vector normalisation.
     * Weights are rescaled to sum to 1, so only their proportions matter.
     */
    fun rankTopsis(matrix: Array<DoubleArray>, weights: DoubleArray, benefits: BooleanArray): TopsisResult {
        val alt = matrix.size; val crit = matrix.firstOrNull()?.size ?: 0
        if (!(alt in 2..100 && crit in 1..30 && weights.size == crit && benefits.size == crit && matrix.all { it.size == crit })) fail("يلزم بديلان على الأقل و1–30 معيارًا وأوزان واتجاه لكل معيار.")
        val w = weights.also { it.forEach { x -> number(x,"الوزن"); if (x < 0) fail("الأوزان لا يمكن أن تكون سالبة.") } }
        if (w.sum() <= 0) fail("مجموع الأوزان يجب أن يكون موجبًا.")
        val norm = Array(alt) { DoubleArray(crit) }; val ideal = DoubleArray(crit); val anti = DoubleArray(crit)
        for (j in 0 until crit) {
            val ss = sqrt(matrix.sumOf { number(it[j],"قيمة المعيار"); it[j] * it[j] })
            // An all-zero column would divide by zero. It is allowed only with weight zero, in
            // which case its normalised values are forced to 0 below.
            if (ss <= 1e-14 && w[j] > 0.0) fail("المعيار ${j + 1} كله أصفار؛ احذفه أو امنحه وزن صفر.")
            for (i in 0 until alt) norm[i][j] = if (ss <= 1e-14) 0.0 else matrix[i][j] / ss * w[j] / w.sum()
            val values = norm.indices.map { norm[it][j] }
            // For benefit criteria the ideal is the column maximum; for cost criteria it is the
            // minimum, and the anti-ideal is the opposite.
            ideal[j] = if (benefits[j]) values.max() else values.min(); anti[j] = if (benefits[j]) values.min() else values.max()
        }
        val scores = DoubleArray(alt) { i ->
            val dp = sqrt(norm[i].indices.sumOf { (norm[i][it] - ideal[it]).pow(2) })
            val dm = sqrt(norm[i].indices.sumOf { (norm[i][it] - anti[it]).pow(2) })
            // The score is dm/(dp+dm) in [0,1], where 1 means the alternative sits on the ideal.
            // When every alternative is identical, both distances vanish and 0.5 is used.
            if (dp + dm <= 1e-14) 0.5 else dm / (dp + dm)
        }
        /**
         * ranks holds alternative indices in order from best to worst, not a rank per alternative;
         * ties keep the lower index first. For example, scores [0.3, 0.7, 0.3] give ranks [1, 0,
         * 2].
         */
        return TopsisResult(scores, scores.indices.sortedWith(compareByDescending<Int>{scores[it]}.thenBy{it}).toIntArray(), "TOPSIS: ترتيب نسبي وفق الأوزان واتجاه كل معيار؛ ليس برهانًا على أمثلية مطلقة.")
    }

    data class MonteCarloResult(val samples: Int, val seed: Int, val mean: Double, val p05: Double, val median: Double, val p95: Double, val probabilityBelowZero: Double)
    /**
     * Draws samples from a triangular distribution by inverting its CDF, then reports the mean,
     * interpolated percentiles and the share of negative outcomes.
     */
    fun simulateTriangular(minimum: Double, mostLikely: Double, maximum: Double, samples: Int = 10_000, seed: Int = 1444): MonteCarloResult {
        listOf(minimum to "الحد الأدنى", mostLikely to "الأكثر احتمالًا", maximum to "الحد الأعلى").forEach { (v,n)->number(v,n) }
        if (minimum > mostLikely || mostLikely > maximum || samples !in 100..50_000) fail("الحد الأدنى ≤ المرجح ≤ الأعلى؛ وعدد التجارب 100–50000.")
        val r = DotNetRandom(seed); val values = DoubleArray(samples) {
            if (maximum == minimum) minimum else {
                // f is the CDF value at the mode. Uniform draws below f map onto the rising side
                // of the triangle and the rest onto the falling side.
                val u = r.nextDouble(); val f = (mostLikely - minimum) / (maximum - minimum)
                if (u < f) minimum + sqrt(u * (maximum - minimum) * (mostLikely - minimum)) else maximum - sqrt((1 - u) * (maximum - minimum) * (maximum - mostLikely))
            }
        }; values.sort()
        /**
         * Linear interpolation between sorted neighbours. With 10000 samples, p=0.05 gives
         * pos=499.95, so the result is values[499]+0.95*(values[500]-values[499]).
         */
        fun pct(p: Double): Double { val pos = (values.size - 1) * p; val low = floor(pos).toInt(); val high = minOf(low + 1, values.size - 1); return values[low] + (pos - low) * (values[high] - values[low]) }
        return MonteCarloResult(samples, seed, values.average(), pct(.05), pct(.5), pct(.95), values.count { it < 0 }.toDouble() / samples)
    }

    data class IntegerResult(val status: String, val objective: Double, val variables: DoubleArray, val exploredNodes: Int, val explanation: String)
    /**
     * Depth-first branch and bound over LP relaxations from OperationsResearch.solveLinear. Each
     * pending entry is a complete constraint list, extended by one bound per branching step.
     */
    fun optimizeInteger(objective: DoubleArray, constraints: List<OperationsResearch.Constraint>, maximize: Boolean = true, nodeLimit: Int = 800): IntegerResult {
        if (objective.size !in 1..8 || constraints.size !in 1..22 || nodeLimit !in 1..5000) fail("التحسين الصحيح المحلي يدعم 1–8 متغيرات، 1–22 قيدًا، وحد عقد 1–5000.")
        var best: DoubleArray? = null; var bestZ = if (maximize) Double.NEGATIVE_INFINITY else Double.POSITIVE_INFINITY; var explored = 0; var stopped = false
        val pending = ArrayDeque<List<OperationsResearch.Constraint>>(); pending.addLast(constraints.toList())
        while (pending.isNotEmpty()) {
            if (explored >= nodeLimit) { stopped = true; break }
            // Reaching the node limit or a model with more than 30 constraints stops the search;
            // stopped later downgrades the status, because optimality is no longer proven.
            val model = pending.removeLast(); if (model.size > 30) { stopped = true; break }; val relaxed = OperationsResearch.solveLinear(objective, model, maximize)
            explored++
            when(relaxed.status) {
                "infeasible" -> continue
                "unbounded" -> return IntegerResult("unbounded_relaxation",0.0,doubleArrayOf(),explored,"استرخاء البرمجة الخطية غير محدود؛ لا توجد شهادة حل صحيح أمثل.")
                "optimal" -> {}
                else -> return IntegerResult("numerical_failure",0.0,doubleArrayOf(),explored,"تعذر التحقق من أحد الاسترخاءات العددية؛ لا يجوز إثبات الأمثلية.")
            }
            // A relaxation can never beat its integer descendants, so a node whose bound does not
            // improve on the incumbent by more than 1e-7 is pruned.
            if (best != null && if(maximize) relaxed.objective <= bestZ + 1e-7 else relaxed.objective >= bestZ - 1e-7) continue
            // Branches on the first variable whose value is more than 1e-7 from its roundEven
            // value.
            val fractional = relaxed.variables.indices.firstOrNull { abs(relaxed.variables[it] - roundEven(relaxed.variables[it])) > 1e-7 }
            // An integral relaxation becomes the new incumbent only when it strictly improves the
            // objective. Its values are snapped with roundEven to remove tiny floating-point
            // noise.
            if (fractional == null) { if (best != null && !(if (maximize) relaxed.objective > bestZ else relaxed.objective < bestZ)) continue; best = relaxed.variables.map { roundEven(it) }.toDoubleArray(); bestZ = relaxed.objective; continue }
            val e = DoubleArray(objective.size) { if (it == fractional) 1.0 else 0.0 }
            // the lower branch is pushed last so it is explored first
            pending.addLast(model + OperationsResearch.Constraint(e.copyOf(), ">=", ceil(relaxed.variables[fractional])))
            pending.addLast(model + OperationsResearch.Constraint(e.copyOf(), "<=", floor(relaxed.variables[fractional])))
        }
        if (best == null) return IntegerResult(if (stopped) "node_limit" else "infeasible",0.0,doubleArrayOf(),explored,if(stopped) "وصل البحث إلى حد الموارد بلا حل صحيح مثبت." else "لا يوجد حل صحيح يحقق القيود.")
        return IntegerResult(if(stopped) "feasible_not_proven" else "optimal",bestZ,best,explored,if(stopped) "عُثر على حل صحيح ممكن، لكن لم يكتمل البحث لإثبات الأمثلية." else "اكتمل بحث الفروع والحدود وثبتت أمثلية الحل الصحيح ضمن النموذج والقيود المدخلة.")
    }

    data class TaskInput(val id: String, val predecessors: List<String>, val optimistic: Double, val mostLikely: Double, val pessimistic: Double)
    data class Activity(val id: String, val predecessors: List<String>, val expected: Double, val variance: Double, val earlyStart: Double, val earlyFinish: Double, val lateStart: Double, val lateFinish: Double, val totalFloat: Double, val critical: Boolean)
    data class NetworkResult(val duration: Double, val activities: List<Activity>, val criticalPath: List<String>, val pathVariance: Double, val multipleCritical: Boolean, val explanation: String)
    /**
     * Computes PERT expected times, a forward and backward CPM pass, one critical path, and
     * whether more than one critical path exists. Task ids are matched case-insensitively through
     * key, while display keeps the spelling the user entered.
     */
    fun analyzeProjectNetwork(tasks: List<TaskInput>): NetworkResult {
        if (tasks.size !in 1..150) fail("شبكة المشروعات: أدخل من نشاط واحد إلى 150 نشاطًا.")
        val byId = LinkedHashMap<String,TaskInput>(); val display = HashMap<String,String>(); tasks.forEach { t -> val id = t.id.trim(); if (!(id.isNotEmpty() && id.length <= 40 && id.none(Char::isWhitespace) && id.none { it in ",+|;" })) fail("كل نشاط يحتاج رمزًا فريدًا من دون فراغات أو فواصل، بحد أقصى 40 حرفًا."); val key = key(id); if (key in byId) fail("رمز النشاط «$id» مكرر."); byId[key] = t; display[key] = id; listOf(t.optimistic, t.mostLikely, t.pessimistic).forEach { number(it,"مدة النشاط $id") }; if (t.optimistic < 0 || t.optimistic > t.mostLikely || t.mostLikely > t.pessimistic || t.pessimistic > 1e9) fail("مدد النشاط $id: يلزم 0 ≤ المتفائل ≤ المرجح ≤ المتشائم.") }
        val duration = HashMap<String,Double>(); val variance = HashMap<String,Double>(); val pred = HashMap<String,List<String>>(); val succ = HashMap<String,MutableList<String>>()
        byId.forEach { (id,t) ->
            duration[id] = (t.optimistic + 4 * t.mostLikely + t.pessimistic) / 6
            variance[id] = ((t.pessimistic - t.optimistic) / 6).let { it * it }; succ[id] = mutableListOf()
        }
        byId.values.forEach { task -> val id = key(task.id); val deps = task.predecessors.map { it.trim() }; if (!(deps.all { it.isNotEmpty() } && deps.map(::key).distinct().size == deps.size)) fail("للنشاط ${display[id]} سوابق فارغة أو مكررة."); deps.forEach { d -> val dk = key(d); if (dk !in byId) fail("سابق النشاط ${display[id]} غير موجود: $d."); if (dk == id) fail("لا يمكن أن يسبق النشاط ${display[id]} نفسه."); succ[dk]!!.add(id) }; pred[id] = deps.map(::key) }
        /**
         * Kahn's topological sort. The sorted set always releases the alphabetically smallest
         * ready key, so order is deterministic. Tasks caught in a cycle never reach indegree zero,
         * which makes order shorter than tasks.
         */
        val indegree = pred.mapValues { it.value.size }.toMutableMap(); val ready = sortedSetOf<String>(); byId.keys.filterTo(ready) { indegree[it] == 0 }; val order = mutableListOf<String>()
        while (ready.isNotEmpty()) { val id = ready.pollFirst(); order += id; succ[id]!!.forEach { indegree[it] = indegree[it]!! - 1; if (indegree[it] == 0) ready += it } }
        if (order.size != tasks.size) fail("توجد حلقة اعتماد بين الأنشطة؛ يلزم أن تكون شبكة المشروع غير دورية.")
        /**
         * Forward pass in topological order: each task starts at the latest finish among its
         * predecessors, or at 0 if it has none.
         */
        val es = HashMap<String,Double>(); val ef = HashMap<String,Double>(); order.forEach { id -> es[id] = pred[id]!!.maxOfOrNull { ef[it]!! } ?: 0.0; ef[id] = es[id]!! + duration[id]!!; number(ef[id]!!,"وقت الإنجاز المتوقع") }
        /**
         * Backward pass in reverse order: tasks without successors finish at the project length
         * total, and the others finish at the earliest late start among their successors.
         */
        val total = ef.values.max(); val ls = HashMap<String,Double>(); val lf = HashMap<String,Double>(); order.reversed().forEach { id -> lf[id] = succ[id]!!.minOfOrNull { ls[it]!! } ?: total; ls[id] = lf[id]!! - duration[id]!! }
        // equality within a tolerance scaled by the project length
        fun near(a: Double, b: Double) = abs(a-b) <= maxOf(1.0,total) * 1e-8
        /**
         * Critical tasks have zero float. finishCritical holds critical end tasks that finish
         * exactly at total, sorted so the reported path is deterministic.
         */
        val critical = order.filter { near(ls[it]!!,es[it]!!) }.toSet(); val finishCritical = order.filter { succ[it]!!.isEmpty() && near(ef[it]!!,total) && it in critical }.sorted()
        if (finishCritical.isEmpty()) error("تعذر تحديد نهاية حرجة للمشروع.")
        val path = mutableListOf<String>(); var cur: String? = finishCritical.first()
        /**
         * Walks backwards from the first finishing task, each time choosing the alphabetically
         * first critical predecessor whose finish meets the current start, until a task with no
         * such predecessor is reached.
         */
        while (cur != null) { path += cur; val node: String = cur; cur = pred[node]!!.filter { it in critical && near(ef[it]!!,es[node]!!) }.sorted().firstOrNull() }
        path.reverse(); val pathVar = path.sumOf { variance[it]!! }
        /**
         * Counts the distinct critical chains reaching each task, capped at 2, because the result
         * only needs to know whether more than one exists. A critical start task counts as 1.
         */
        val count = HashMap<String,Int>(); order.forEach { id -> if (id !in critical) count[id] = 0 else { val preds = pred[id]!!.filter { it in critical && near(ef[it]!!,es[id]!!) }; count[id] = if (preds.isEmpty()) 1 else minOf(2L, preds.sumOf { count[it]!!.toLong() }).toInt() } }
        val pathCount = finishCritical.sumOf { count[it]!!.toLong() }
        return NetworkResult(total, order.map { id -> Activity(display[id]!!, pred[id]!!.map { display[it]!! }, duration[id]!!, variance[id]!!, es[id]!!, ef[id]!!, ls[id]!!, lf[id]!!, maxOf(0.0, ls[id]!! - es[id]!!), id in critical) }, path.map { display[it]!! }, pathVar, pathCount > 1, "PERT/CPM: مدد متوقعة ومسار حرج مع علاقات نهاية-لبداية بدون تأخير أو قيود موارد. تباين المسار المعروض تقريبي بافتراض استقلال أنشطته؛ لا يمثل توزيع زمن المشروع الكامل.")
    }

    data class AhpResult(val weights: DoubleArray, val lambdaMax: Double, val ci: Double, val cr: Double, val acceptable: Boolean, val explanation: String)
    /**
     * Derives criterion weights from a reciprocal pairwise-comparison matrix and measures its
     * consistency.
     */
    fun ahpWeights(c: Array<DoubleArray>): AhpResult {
        if (c.size !in 2..10 || !c.all { it.size == c.size }) fail("AHP يتطلب مصفوفة مربعة تضم 2–10 معايير.")
        val n = c.size
        for (i in 0 until n) {
            // The bounds lie just outside 1/9 and 9, so the exact endpoints pass despite rounding.
            for (j in 0 until n) { number(c[i][j],"مقارنة AHP"); if (c[i][j] < 0.1111111111101111 || c[i][j] > 9.000000000001) fail("قيم AHP يجب أن تكون بين 1/9 و9؛ عكس المقارنة هو مقلوب القيمة.") }
            // Reciprocity is checked loosely, so rounded entries such as 3 and 0.33 (product 0.99)
            // are accepted.
            if (abs(c[i][i] - 1) > 1e-8) fail("عناصر القطر في مصفوفة AHP يجب أن تساوي 1."); for (j in i + 1 until n) if (abs(c[i][j] * c[j][i] - 1) > 0.015) fail("مقارنة المعيارين ${i + 1} و${j + 1} غير متبادلة؛ أدخل العدد ومقلوبه.")
        }
        // power iteration for the principal eigenvector
        var v = DoubleArray(n) { 1.0 / n }; var iterations = 0
        /**
         * Each step multiplies by the matrix and renormalises to sum 1. The loop stops when no
         * component changes by 1e-13 or more.
         */
        while (iterations < 4_000) { val next = DoubleArray(n) { i -> (0 until n).sumOf { j -> c[i][j] * v[j] } }; val sum = next.sum(); check(sum.isFinite() && sum > 0) { "فشل التطبيع العددي لأوزان AHP." }; for (i in next.indices) next[i] /= sum; val delta = next.indices.maxOf { abs(next[it] - v[it]) }; v = next; iterations++; if (delta < 1e-13) break }
        check(iterations < 4_000) { "لم تتقارب طريقة المتجه الذاتي لأوزان AHP." }
        /**
         * lambda is the average of (Av)_i/v_i. A perfectly consistent matrix gives lambda=n and
         * therefore ci=0.
         */
        val lambda = (0 until n).sumOf { i -> (0 until n).sumOf { j -> c[i][j] * v[j] } / v[i] } / n
        /**
         * ri is indexed by n, so n=3 divides by 0.58. Any reciprocal 2×2 matrix is consistent, so
         * its cr is 0.
         */
        val ci = max(0.0, (lambda - n) / (n - 1)); val ri = doubleArrayOf(0.0,0.0,0.0,0.58,0.90,1.12,1.24,1.32,1.41,1.45,1.49); val cr = if (n <= 2) 0.0 else ci / ri[n]
        return AhpResult(v, lambda, ci, cr, cr <= 0.10, "الأوزان مشتقة من المتجه الذاتي الرئيسي، ونسبة الاتساق CR إرشادية (≤10% عادةً). AHP لترجيح المعايير؛ ترتيب البدائل يحتاج درجاتها واستخدام أداة مثل TOPSIS.")
    }

    data class BreakEvenResult(val unitContribution: Double, val ratio: Double, val exactUnits: Double, val wholeUnits: Long, val revenue: Double, val exactTargetUnits: Double, val wholeTargetUnits: Long, val expectedProfit: Double, val safetyUnits: Double, val safetyRatio: Double)
    /**
     * Uses the unit contribution margin, for example price 50 and variable cost 30 give 20. With
     * fixed costs 10000, break-even is 500 units (revenue 25000). A target profit of 4000 needs
     * 700 units. Expected sales of 700 give a profit of 4000, a margin of safety of 200 units and
     * a safety ratio of about 0.286.
     */
    fun breakEven(price: Double, variable: Double, fixed: Double, target: Double, expected: Double): BreakEvenResult {
        listOf(price to "سعر الوحدة", variable to "تكلفة الوحدة المتغيرة", fixed to "التكاليف الثابتة", target to "الربح المستهدف", expected to "حجم المبيعات المتوقع").forEach { (v,n)->number(v,n) }
        if (price <= 0 || variable < 0 || fixed < 0 || target < 0 || expected < 0) fail("السعر يجب أن يكون موجبًا والتكاليف والربح المستهدف والكميات غير سالبة.")
        val contribution = price - variable; if (contribution <= 0) fail("لا توجد نقطة تعادل عند سعر بيع لا يتجاوز التكلفة المتغيرة للوحدة.")
        val exact = fixed / contribution; val targetUnits = (fixed + target) / contribution; val profit = expected * contribution - fixed
        /**
         * Whole-unit counts round up, because a fractional shortfall still leaves a loss. The
         * safety ratio is 0 when expected sales are 0, which avoids dividing by zero.
         */
        return BreakEvenResult(contribution, contribution / price, exact, ceil(exact).toLong(), exact * price, targetUnits, ceil(targetUnits).toLong(), profit, expected - exact, if (expected > 0) (expected - exact) / expected else 0.0)
    }

    /**
     * Trimming and lowercasing with Locale.ROOT makes ids such as "A1" and " a1" collide, and
     * keeps the comparison independent of the device language.
     */
    private fun key(value: String) = value.trim().lowercase(Locale.ROOT)

    /**
     * Rejects NaN, infinities and magnitudes above 1e12, keeping later arithmetic well inside
     * double range.
     */
    private fun number(value: Double, name: String) { if (!value.isFinite() || abs(value) > 1e12) fail("$name: قيمة غير محدودة أو غير صالحة.") }
}
