/*
 * Provides four stateless planning calculations, each checking its inputs through check and fail
 * before computing anything. Shift scheduling builds one covering row per period and passes the
 * integer program to ManagementScience.optimizeInteger, then rounds the staff counts and
 * recomputes coverage. Price optimization fits a linear line and a log-log line by least squares,
 * keeps only fits where demand falls as price rises, scans each with best and ranks them by
 * rSquared. Project selection enumerates bitmask subsets, and decision analysis scores each payoff
 * row and uses column maxima for regret and the value of perfect information.
 */
package com.pelbevex.erp.domain.admintools

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow

/**
 * Planning tools: shift scheduling, price optimization,
 * project selection, and decision under uncertainty.
 */
object PlanningTools {
    /** Fails on NaN, infinite, or implausibly large (beyond 1e12) inputs. */
    private fun check(v: Double, name: String) {
        // A NaN fails every comparison, so this one negated test rejects both NaN and infinities.
        if (!(abs(v) <= Double.MAX_VALUE) || abs(v) > 1e12) fail("$name: قيمة غير صالحة.")
    }

    /**
     * covers holds one flag per period, and the flag at an index means the shift staffs that
     * period.
     */
    data class Shift(val name: String, val cost: Double, val covers: BooleanArray)

    /**
     * For every status other than optimal or feasible_not_proven, totalCost is null and staff and
     * coverage are empty.
     */
    data class ShiftPlan(
        val status: String,
        val totalCost: Double?,
        val staff: IntArray,
        val coverage: DoubleArray,
        val explanation: String,
    )

    /**
     * Minimum-cost staffing plan covering each period's requirement.
     * An infeasible plan is returned when a period needs staff but no
     * shift covers it.
     */
    fun scheduleShifts(required: DoubleArray, shifts: List<Shift>): ShiftPlan {
        if (required.size !in 1..22) fail("عدد الفترات من 1 إلى 22.")
        if (shifts.size !in 1..8) fail("عدد أنماط الورديات من 1 إلى 8.")
        for (b in required) {
            check(b, "الاحتياج")
            if (b < 0.0) fail("الاحتياج لا يكون سالبًا.")
        }
        for (shift in shifts) {
            check(shift.cost, "${shift.name}: التكلفة")
            if (shift.cost < 0.0) fail("${shift.name}: التكلفة لا تكون سالبة.")
            // Later steps index covers by period, so a length mismatch would go out of bounds
            // there.
            if (shift.covers.size != required.size) fail("${shift.name}: حدّد تغطية كل فترة.")
        }
        for (period in required.indices) {
            // A positive need in a period with no covering shift gives an all-zero row that can
            // never reach the need, so it is reported before solving. A zero need in an uncovered
            // period is allowed.
            if (required[period] > 0 && shifts.none { it.covers[period] }) {
                return ShiftPlan(
                    "infeasible", null, intArrayOf(), doubleArrayOf(),
                    "الفترة ${period + 1} تحتاج موظفين ولا تغطيها أي وردية.",
                )
            }
        }
        /**
         * Each period becomes a row saying the summed staff of the shifts covering it is at least
         * the need. For example, if A covers periods 1–2, B covers 2–3 and the needs are [2,3,1],
         * the rows are [1,0]≥2, [1,1]≥3 and [0,1]≥1.
         */
        val constraints = required.indices.map { period ->
            OperationsResearch.Constraint(
                DoubleArray(shifts.size) { index -> if (shifts[index].covers[period]) 1.0 else 0.0 },
                ">=", required[period],
            )
        }
        val plan = ManagementScience.optimizeInteger(
            DoubleArray(shifts.size) { shifts[it].cost }, constraints,
            false, 3_000,
        )
        /**
         * Only these two statuses carry usable variable values. Any other status is passed on with
         * the solver's explanation.
         */
        if (plan.status != "optimal" && plan.status != "feasible_not_proven") {
            return ShiftPlan(plan.status, null, intArrayOf(), doubleArrayOf(), plan.explanation)
        }
        /**
         * The solver returns doubles, so each value is rounded to the nearest whole headcount.
         */
        val staff = IntArray(plan.variables.size) { Math.round(plan.variables[it]).toInt() }
        /**
         * Coverage is recomputed from the rounded staff and can exceed the need where shifts
         * overlap.
         */
        val coverage = DoubleArray(required.size) { period ->
            shifts.indices.sumOf { index -> if (shifts[index].covers[period]) staff[index] else 0 }.toDouble()
        }
        /**
         * totalCost is the solver's objective and is not recomputed from the rounded staff.
         */
        return ShiftPlan(plan.status, plan.objective, staff, coverage, plan.explanation)
    }

    data class PricePoint(val price: Double, val quantity: Double)

    /** A fitted demand model; [demand] maps a price to a quantity. */
    class PriceModel(
        val name: String,
        val rSquared: Double,
        val optimalPrice: Double,
        val quantity: Double,
        val profit: Double,
        val equation: String,
        val demand: (Double) -> Double,
    )

    data class PriceResult(
        val best: PriceModel,
        val models: List<PriceModel>,
        val outsideRange: Boolean,
        val minPrice: Double,
        val maxPrice: Double,
    )

    /**
     * Fit linear and constant-elasticity demand models to price/quantity
     * evidence and scan each for the profit-maximizing price; the model
     * with the highest R² is chosen.
     */
    fun optimizePrice(points: List<PricePoint>, unitCost: Double): PriceResult {
        if (points.size !in 3..500) fail("أدخل من 3 إلى 500 مشاهدة سعر وكمية.")
        check(unitCost, "التكلفة المتغيرة")
        if (unitCost < 0.0) fail("التكلفة المتغيرة لا تكون سالبة.")
        for (point in points) {
            check(point.price, "السعر")
            check(point.quantity, "الكمية")
            if (point.price <= 0.0 || point.quantity < 0.0) fail("السعر موجب والكمية غير سالبة.")
        }
        /**
         * With only one distinct price, sxx below would be zero and the slope would divide by
         * zero.
         */
        if (points.map { it.price }.distinct().size < 2) {
            fail("يلزم سعران مختلفان على الأقل.")
        }
        val minPrice = points.minOf { it.price }
        val maxPrice = points.maxOf { it.price }

        val models = mutableListOf<PriceModel>()

        // Linear demand: quantity = intercept + slope * price.
        val meanPrice = points.map { it.price }.average()
        val meanQty = points.map { it.quantity }.average()
        val sxy = points.sumOf { (it.price - meanPrice) * (it.quantity - meanQty) }
        val sxx = points.sumOf { (it.price - meanPrice).pow(2.0) }
        /**
         * For (10,100), (20,80), (30,60) the means are 20 and 80, sxy = −400 and sxx = 200, so the
         * slope is −2 and the intercept is 80 + 40 = 120.
         */
        val slope = sxy / sxx
        val intercept = meanQty - slope * meanPrice
        if (slope < 0) {   // demand must actually fall as the price rises
            val demand = { price: Double -> intercept + slope * price }
            val (price, quantity, profit) = best(unitCost, minPrice, maxPrice, demand)
            models += PriceModel(
                "خطي", rSquared(points, demand), price, quantity, profit,
                "الكمية = ${f2(intercept)} − ${f4(abs(slope))} × السعر", demand,
            )
        }

        // Constant-elasticity demand: quantity = coefficient * price ^ elasticity.
        val logPoints = points.filter { it.quantity > 0 }
        if (logPoints.size >= 3 && logPoints.map { it.price }.distinct().size >= 2) {
            val meanLogP = logPoints.map { ln(it.price) }.average()
            val meanLogQ = logPoints.map { ln(it.quantity) }.average()
            val slopeLog = logPoints.sumOf { (ln(it.price) - meanLogP) * (ln(it.quantity) - meanLogQ) } /
                logPoints.sumOf { (ln(it.price) - meanLogP).pow(2.0) }
            // Exponentiating the log-space intercept turns it back into the multiplier of the
            // power curve.
            val coefficient = exp(meanLogQ - slopeLog * meanLogP)
            if (slopeLog < 0) {   // demand must actually fall as the price rises
                val demand = { price: Double -> coefficient * Math.pow(price, slopeLog) }
                val (price, quantity, profit) = best(unitCost, minPrice, maxPrice, demand)
                models += PriceModel(
                    "مرونة ثابتة", rSquared(points, demand), price, quantity, profit,
                    "المرونة ${f2(slopeLog)}: كل 1% زيادة في السعر تغيّر الكمية ${f2(slopeLog)}%",
                    demand,
                )
            }
        }
        // Without a fit showing demand falling as the price rises, no optimum can be estimated.
        if (models.isEmpty()) {
            fail("البيانات لا تُظهر أن الكمية تنخفض حين يرتفع السعر؛ لا يمكن تقدير سعر أمثل منها.")
        }
        /**
         * Both models are scored on the original quantities, so their R² values can be compared.
         * The ranked list keeps the losing model too.
         */
        val ranked = models.sortedByDescending { it.rSquared }
        val bestModel = ranked[0]
        return PriceResult(
            bestModel, ranked,
            outsideRange = bestModel.optimalPrice < 0.9 * minPrice || bestModel.optimalPrice > 1.1 * maxPrice,
            minPrice, maxPrice,
        )
    }

    private fun rSquared(points: List<PricePoint>, demand: (Double) -> Double): Double {
        val mean = points.map { it.quantity }.average()
        val total = points.sumOf { (it.quantity - mean).pow(2.0) }
        // The total is zero when all quantities are equal. Returning 0 avoids a division by zero.
        // Otherwise the result can be negative when the model fits worse than the mean.
        if (total <= 0) return 0.0
        val residual = points.sumOf { (it.quantity - demand(it.price)).pow(2.0) }
        return 1.0 - residual / total
    }

    /** Dense scan of 2001 prices between the lower and upper bounds for the profit maximum. */
    private fun best(
        unitCost: Double, minPrice: Double, maxPrice: Double, demand: (Double) -> Double,
    ): Triple<Double, Double, Double> {
        // The scan never starts below unit cost, so no price in it loses money per unit. With unit
        // cost 5, min 10 and max 30, low is 5, high is 45 and the step is 0.02.
        val low = maxOf(unitCost, 0.5 * minPrice)
        // The floor at 1.01 × low keeps the range non-empty when unit cost exceeds 1.5 × maxPrice.
        val high = maxOf(1.01 * low, 1.5 * maxPrice)
        var bestPrice = low
        var bestQuantity = maxOf(0.0, demand(low))
        var bestProfit = Double.NEGATIVE_INFINITY
        for (step in 0..2000) {
            val price = low + (high - low) * step / 2000.0
            // Negative predicted demand, as a linear model gives past its zero point, is clamped
            // to zero, so profit there is zero rather than negative.
            val quantity = maxOf(0.0, demand(price))
            val profit = (price - unitCost) * quantity
            // The strict comparison keeps the lowest price among equal profits.
            if (profit > bestProfit) {
                bestPrice = price
                bestQuantity = quantity
                bestProfit = profit
            }
        }
        return Triple(bestPrice, bestQuantity, bestProfit)
    }

    private fun f2(value: Double) = AdminFormat.decimals(value, 2)
    private fun f4(value: Double) = AdminFormat.decimals(value, 4)

    /**
     * A project with required set is forced into every subset the search considers.
     */
    data class Project(val name: String, val cost: Double, val value: Double, val required: Boolean)

    /**
     * combinations counts only the subsets that contain every mandatory project and fit the
     * budget.
     */
    data class Portfolio(
        val chosen: BooleanArray,
        val totalCost: Double,
        val totalValue: Double,
        val combinations: Int,
    )

    /**
     * Best portfolio under budget by exact enumeration of every subset.
     * Mandatory projects are always chosen.
     */
    fun selectProjects(projects: List<Project>, budget: Double): Portfolio {
        if (projects.size !in 1..20) fail("عدد المشاريع من 1 إلى 20.")
        check(budget, "الميزانية")
        if (budget < 0.0) fail("الميزانية لا تكون سالبة.")
        for (project in projects) {
            check(project.cost, "${project.name}: التكلفة")
            check(project.value, "${project.name}: العائد")
            if (project.cost < 0.0) fail("${project.name}: التكلفة لا تكون سالبة.")
        }
        // Bit i marks mandatory project i. For example, mandatory projects 0 and 2 give 0b101 = 5.
        // The limit of 20 projects caps the search at 2^20 masks.
        val required = projects.indices.filter { projects[it].required }.fold(0) { acc, i -> acc or (1 shl i) }
        var bestMask = -1
        var bestValue = Double.NEGATIVE_INFINITY
        var bestCost = 0.0
        var evaluated = 0
        for (mask in 0 until (1 shl projects.size)) {
            // Any mask missing a mandatory bit is skipped.
            if (mask and required != required) continue
            var cost = 0.0
            var value = 0.0
            for (i in projects.indices) {
                if (mask and (1 shl i) != 0) {
                    cost += projects[i].cost
                    value += projects[i].value
                }
            }
            // The 1e-9 slack keeps a subset that hits the budget exactly from being dropped by
            // floating-point error in the sums.
            if (cost > budget + 1e-9) continue
            // A later subset replaces the best one if it has more value, or equal value within
            // 1e-9 and a lower cost.
            evaluated++
            if (value > bestValue + 1e-9 || (abs(value - bestValue) <= 1e-9 && cost < bestCost)) {
                bestMask = mask
                bestValue = value
                bestCost = cost
            }
        }
        // Mandatory projects alone may exceed the budget.
        if (bestMask < 0) fail("المشاريع الإلزامية وحدها تتجاوز الميزانية.")
        // Bit i of the winning mask becomes the chosen flag for project i.
        return Portfolio(
            BooleanArray(projects.size) { bestMask and (1 shl it) != 0 },
            bestCost, bestValue, evaluated,
        )
    }

    /**
     * The index fields are row positions in payoffs, one for each criterion's winning alternative.
     */
    data class DecisionResult(
        val expected: DoubleArray,
        val bestExpected: Int,
        val worst: DoubleArray,
        val bestWorst: Int,
        val best: DoubleArray,
        val bestBest: Int,
        val maxRegret: DoubleArray,
        val bestRegret: Int,
        val withInformation: Double,
        val valueOfInformation: Double,
    )

    /**
     * Maximin / maximax / minimax regret / Bayes over a payoff matrix
     * (rows = alternatives, columns = states) plus the expected value
     * of perfect information.
     */
    fun analyzeDecision(payoffs: Array<DoubleArray>, probabilities: DoubleArray): DecisionResult {
        /**
         * The state count comes from the first row. An empty matrix yields 0 and is rejected by
         * the range check.
         */
        val states = payoffs.firstOrNull()?.size ?: 0
        if (!(payoffs.size in 2..20 && states in 1..12 && payoffs.all { it.size == states })) {
            fail("من 2 إلى 20 بديلًا ومن حالة إلى 12 حالة.")
        }
        if (probabilities.size != states) fail("أدخل احتمالًا لكل حالة.")
        for (p in probabilities) {
            check(p, "الاحتمال")
            if (p < 0.0) fail("الاحتمالات لا تكون سالبة.")
        }
        val sum = probabilities.sum()
        /**
         * The 1e-3 tolerance accepts rounded inputs such as three probabilities of 0.333.
         */
        if (abs(sum - 1.0) > 1e-3) {
            fail("مجموع الاحتمالات ${AdminFormat.decimals(sum, 3)}؛ يجب أن يساوي 1.")
        }
        for (row in payoffs) for (v in row) check(v, "العائد")

        /**
         * For [[10,2],[6,6]] with probabilities [0.5,0.5], the expected values are 6 and 6, worst
         * 2 and 6, and best 10 and 6.
         */
        val expected = DoubleArray(payoffs.size) { alt ->
            (0 until states).sumOf { state -> payoffs[alt][state] * probabilities[state] }
        }
        val worst = DoubleArray(payoffs.size) { alt -> payoffs[alt].min() }
        val best = DoubleArray(payoffs.size) { alt -> payoffs[alt].max() }
        /**
         * In that example the column maxima are 10 and 6. Regret is the column maximum minus the
         * payoff, so both rows have a maximum regret of 4.
         */
        val columnMax = DoubleArray(states) { state -> payoffs.indices.maxOf { alt -> payoffs[alt][state] } }
        val maxRegret = DoubleArray(payoffs.size) { alt ->
            (0 until states).maxOf { state -> columnMax[state] - payoffs[alt][state] }
        }
        /**
         * This is the expected payoff if the true state were known before choosing: 8 in the
         * example.
         */
        val withInformation = (0 until states).sumOf { state -> columnMax[state] * probabilities[state] }

        /**
         * max returns one of the array's own elements, so exact equality finds it. Ties go to the
         * earliest alternative.
         */
        fun argMax(v: DoubleArray) = v.indexOfFirst { it == v.max() }
        val bestExpected = argMax(expected)
        val bestWorst = argMax(worst)
        val bestBest = argMax(best)
        val bestRegret = maxRegret.indexOfFirst { it == maxRegret.min() }
        /**
         * The value of information is 8 − 6 = 2 in the example. It is never negative, because each
         * column maximum is at least every payoff in its column and the probabilities are
         * non-negative.
         */
        return DecisionResult(
            expected, bestExpected, worst, bestWorst, best, bestBest,
            maxRegret, bestRegret,
            withInformation, withInformation - expected[bestExpected],
        )
    }
}
