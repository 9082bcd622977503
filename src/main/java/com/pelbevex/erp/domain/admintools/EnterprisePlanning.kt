/*
 * Turns a production-mix description into constraint rows, solves them with OperationsResearch for
 * a continuous mix or ManagementScience for whole units, then checks the returned plan against the
 * input again. Every public entry point calls validate first. analyzeCapacities and
 * plotTwoProducts are built on repeated optimize calls. skuPortfolio is separate: it runs an EOQ
 * calculation per item and ranks the items by relevant cost.
 */
package com.pelbevex.erp.domain.admintools

import kotlin.math.abs

/** تخطيط الإنتاج ومحفظة الأصناف اعتمادًا على OperationsResearch و ManagementScience. */
object EnterprisePlanning {
    const val PortfolioExplanation = "EOQ يفترض ثبات الطلب ومهلة التوريد، ولا يحسب خصومات الكمية أو تكلفة الشراء أو نقص المخزون."

    /**
     * use is indexed [resource][product], so use[i][j] is how much of resource i one unit of
     * product j consumes; the row count must equal capacities.size and the column count must equal
     * margins.size.
     */
    data class ProductionInput(
        val margins: DoubleArray, val use: Array<DoubleArray>, val capacities: DoubleArray,
        val minimum: DoubleArray, val maximum: DoubleArray, val whole: Boolean
    )
    data class ResourceUse(val capacity: Double, val used: Double, val slack: Double, val utilization: Double)
    data class ProductionResult(val status: String, val contribution: Double?, val quantities: DoubleArray, val resources: List<ResourceUse>, val explanation: String)
    data class SensitivityRow(val resource: Int, val delta: Double, val upStatus: String, val gain: Double?, val downStatus: String, val loss: Double?)

    /**
     * Rejects NaN, infinities and magnitudes above 1e10. The positive flag also rejects zero,
     * while nonnegative accepts it.
     */
    private fun finite(x: Double, label: String, positive: Boolean = false, nonnegative: Boolean = false) {
        if (!x.isFinite() || abs(x) > 1e10 || (positive && x <= 0.0) || (nonnegative && x < 0.0)) fail("$label: قيمة غير صالحة أو خارج الحدود.")
    }

    fun validate(input: ProductionInput) {
        val n = input.margins.size; val m = input.capacities.size
        if (n !in 1..8 || m !in 1..12 || input.minimum.size != n || input.maximum.size != n || input.use.size != m || input.use.any { it.size != n })
            fail("النموذج يدعم 1–8 منتجات و1–12 موارد بمصفوفة متطابقة.")
        // This counts exactly the rows that constraints builds: m capacity rows, n maximum rows
        // and one row per positive minimum. With n=8, m=10 and one positive minimum the count is
        // 19, so whole mode is refused.
        val variables = n + m + input.minimum.count { it > 0.0 }
        if (input.whole && variables > 18) fail("النموذج الصحيح التجريبي يتطلب بحد أقصى 18 قيدًا أساسيًا؛ قلّل الأبعاد أو استخدم النموذج المستمر.")
        input.margins.indices.forEach { j ->
            finite(input.margins[j], "هامش مساهمة المنتج")
            finite(input.minimum[j], "الحد الأدنى للإنتاج", nonnegative = true)
            finite(input.maximum[j], "الحد الأقصى للإنتاج", nonnegative = true)
            if (input.minimum[j] > input.maximum[j]) fail("الحد الأدنى للمنتج أكبر من الحد الأقصى.")
            if (input.whole && (abs(input.minimum[j] - roundEven(input.minimum[j])) > 1e-8 ||
                        abs(input.maximum[j] - roundEven(input.maximum[j])) > 1e-8)) fail("حدود الإنتاج في النموذج الصحيح يجب أن تكون أعدادًا صحيحة.")
        }
        input.capacities.indices.forEach { i ->
            finite(input.capacities[i], "الطاقة المتاحة", nonnegative = true)
            input.use[i].forEach { finite(it, "الاستهلاك لكل وحدة", nonnegative = true) }
        }
    }

    private fun constraints(input: ProductionInput): List<OperationsResearch.Constraint> {
        val n = input.margins.size
        val list = mutableListOf<OperationsResearch.Constraint>()
        // Each row gets its own copy of the coefficients, so the constraint list shares no array
        // with the input.
        input.capacities.indices.forEach { i -> list += OperationsResearch.Constraint(input.use[i].copyOf(), "<=", input.capacities[i]) }
        input.margins.indices.forEach { j ->
            val row = DoubleArray(n); row[j] = 1.0
            list += OperationsResearch.Constraint(row.copyOf(), "<=", input.maximum[j])
            // A zero minimum adds no row, which keeps the row count equal to the figure checked in
            // validate.
            if (input.minimum[j] > 0.0) list += OperationsResearch.Constraint(row.copyOf(), ">=", input.minimum[j])
        }
        return list
    }

    fun optimize(input: ProductionInput): ProductionResult {
        validate(input)
        val cs = constraints(input)
        // Whole mode also accepts an objective from "feasible_not_proven", while the continuous
        // path accepts only "optimal". A missing objective means no plan was produced.
        val status: String; val explanation: String; val variables: DoubleArray; var objective: Double? = null
        if (input.whole) {
            val r = ManagementScience.optimizeInteger(input.margins, cs)
            status = r.status; explanation = r.explanation; variables = r.variables
            if (status == "optimal" || status == "feasible_not_proven") objective = r.objective
        } else {
            val r = OperationsResearch.solveLinear(input.margins, cs)
            status = r.status; explanation = r.explanation; variables = r.variables
            if (status == "optimal") objective = r.objective
        }
        // Any non-accepted status returns empty quantities and resources but keeps the solver's
        // status and explanation.
        if (objective == null) return ProductionResult(status, null, doubleArrayOf(), emptyList(), explanation)
        val resources = input.capacities.indices.map { i ->
            val used = variables.indices.sumOf { j -> input.use[i][j] * variables[j] }
            val cap = input.capacities[i]
            // This return leaves optimize itself, not only the map lambda, because map is inline.
            // The tolerance scales with capacity: a capacity of 500 accepts use up to 500.0005.
            if (!used.isFinite() || used > cap + 1e-6 * kotlin.math.max(1.0, cap)) return ProductionResult("numerical_failure", null, doubleArrayOf(), emptyList(), "لم تجتز الخطة فحص قيود الموارد المستقل.")
            // A capacity of zero reports 0% utilization to avoid dividing by zero. Otherwise
            // capacity 200 with 150 used gives 75%.
            ResourceUse(cap, used, kotlin.math.max(0.0, cap - used), if (cap <= 0.0) 0.0 else 100.0 * used / cap)
        }
        // Independently rechecks each quantity against its bounds, and in whole mode against
        // integrality, with a fixed 1e-6 tolerance.
        variables.indices.forEach { j -> if (variables[j] < input.minimum[j] - 1e-6 || variables[j] > input.maximum[j] + 1e-6 || (input.whole && abs(variables[j] - roundEven(variables[j])) > 1e-6)) return ProductionResult("numerical_failure", null, doubleArrayOf(), emptyList(), "لم تجتز الخطة فحص حدود المنتجات.") }
        return ProductionResult(status, objective, variables, resources, explanation)
    }

    fun analyzeCapacities(input: ProductionInput, step: Double): List<SensitivityRow> {
        validate(input)
        finite(step, "نسبة التغير", positive = true)
        if (step > 0.5) fail("التغير النسبي يجب ألا يتجاوز 50%.")
        val base = optimize(input)
        return input.capacities.indices.map { i ->
            val delta = input.capacities[i] * step
            // A zero capacity gives a delta of 0, so nothing can be perturbed and both directions
            // are marked not_applicable.
            if (delta < 1e-9) return@map SensitivityRow(i, 0.0, "not_applicable", null, "not_applicable", null)
            val up = input.capacities.copyOf(); up[i] += delta
            // A capacity of 100 with step 0.1 is solved at 110 and at 90. The lower value is
            // clamped so it never drops below zero.
            val down = input.capacities.copyOf(); down[i] = kotlin.math.max(0.0, down[i] - delta)
            val a = optimize(input.copy(capacities = up)); val b = optimize(input.copy(capacities = down))
            // Differences are reported only when the base and the variant are both "optimal". A
            // whole-mode "feasible_not_proven" result therefore yields null gain or loss.
            SensitivityRow(i, delta, a.status,
                if (base.status == "optimal" && a.status == "optimal") a.contribution!! - base.contribution!! else null,
                b.status, if (base.status == "optimal" && b.status == "optimal") b.contribution!! - base.contribution!! else null)
        }
    }

    data class PlotPoint(val x: Double, val y: Double)
    data class FeasiblePlot(val xLimit: Double, val yLimit: Double, val boundary: List<PlotPoint>, val optimum: PlotPoint?, val explanation: String)
    fun plotTwoProducts(input: ProductionInput): FeasiblePlot {
        validate(input)
        if (input.margins.size != 2 || input.whole) fail("الرسم الهندسي مخصص لمتغيرين مستمرين فقط.")
        /**
         * The drawing box uses the products' maximums, but never less than 1 on each axis.
         */
        val x = kotlin.math.max(1.0, input.maximum[0]); val y = kotlin.math.max(1.0, input.maximum[1])
        var p = listOf(PlotPoint(0.0, 0.0), PlotPoint(x, 0.0), PlotPoint(x, y), PlotPoint(0.0, y))
        // Sutherland–Hodgman clipping of the polygon against a*x + b*y <= rhs
        fun clip(a: Double, b: Double, rhs: Double) {
            // An empty polygon stays empty; a region clipped away entirely means nothing is
            // feasible.
            val out = mutableListOf<PlotPoint>(); if (p.isEmpty()) return
            fun value(q: PlotPoint) = a * q.x + b * q.y - rhs
            // The tolerance grows with |rhs|. Starting from the last vertex makes the first edge
            // examined the one that closes the polygon.
            val eps = 1e-8 * kotlin.math.max(1.0, abs(rhs)); var s = p.last(); var vs = value(s)
            // t is the fraction along the edge where the value crosses zero. For vs=2 and ve=-2,
            // t=0.5, the midpoint. Clamping to [0,1] keeps the point on the edge.
            p.forEach { e -> val ve = value(e); if ((ve <= eps) != (vs <= eps)) { val t = (vs / (vs - ve)).coerceIn(0.0, 1.0); out += PlotPoint(s.x + (e.x - s.x) * t, s.y + (e.y - s.y) * t) }; if (ve <= eps) out += e; s = e; vs = ve }
            p = out
        }
        /**
         * Minimums are clipped as -x <= -min, which is the same as x >= min.
         */
        clip(-1.0, 0.0, -input.minimum[0]); clip(0.0, -1.0, -input.minimum[1])
        clip(1.0, 0.0, input.maximum[0]); clip(0.0, 1.0, input.maximum[1])
        input.capacities.indices.forEach { i -> clip(input.use[i][0], input.use[i][1], input.capacities[i]) }
        /**
         * The optimum marker is set only for an "optimal" result. Since whole inputs were already
         * rejected, this is always the continuous solve.
         */
        val best = optimize(input)
        return FeasiblePlot(x, y, p, if (best.status == "optimal") PlotPoint(best.quantities[0], best.quantities[1]) else null,
            "المضلع يمثل المنطقة الممكنة فقط داخل حدود الإنتاج المُدخلة، ولا يدل على نتائج أخرى خارج النموذج.")
    }

    data class SkuInput(val name: String, val demand: Double, val orderCost: Double, val holding: Double, val leadDays: Double, val safety: Double)
    data class SkuResult(val name: String, val eoq: Double, val reorder: Double, val orders: Double, val cost: Double)
    fun skuPortfolio(skus: List<SkuInput>, workingDays: Double): Pair<List<SkuResult>, Double> {
        finite(workingDays, "أيام العمل", positive = true)
        if (skus.size !in 1..30) fail("أدخل من صنف إلى 30 صنفًا.")
        val used = HashSet<String>()
        val rows = skus.map { sku ->
            val name = sku.name.trim()
            // Duplicates are detected case-insensitively after trimming, so "Bolt" and "bolt "
            // collide. Names starting with =, @, + or - are refused.
            if (name.isEmpty() || name.length > 60 || name.any { it.isISOControl() } || name.first() in "=@+-" || !used.add(name.lowercase())) fail("معرف الصنف غير صالح أو مكرر.")
            val r = ManagementScience.inventoryEoq(sku.demand, sku.orderCost, sku.holding, workingDays, sku.leadDays, sku.safety)
            SkuResult(name, r.eoq, r.reorderPoint, r.ordersPerYear, r.relevantCost)
        }
        /**
         * Returns the rows sorted from highest to lowest relevant cost, paired with the total cost
         * across all items.
         */
        return rows.sortedByDescending { it.cost } to rows.sumOf { it.cost }
    }
}
