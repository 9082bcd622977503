/*
 * Estimates how profit = (price − variable cost) × quantity − fixed costs is distributed by
 * drawing each input from a triangular distribution through its inverse CDF. simulateProfit checks
 * the inputs, draws and sorts the outcomes, then derives percentiles, loss figures, a 12-bin
 * histogram and a one-at-a-time tornado sensitivity list from them.
 */
package com.pelbevex.erp.domain.admintools

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sqrt

/**
 * محاكاة مونت كارلو لهامش الربح.
 *
 * طريقة "توزيع المثلث": يُحفظ كل بارامتر بثلاث قيم (أدنى، الأكثر احتمالًا،
 * أعلى)، ثم تُولَّد آلاف الحالات الممكنة، وتُقاس نتيجتها.
 * العينات تُولَّد عبر [DotNetRandom] بالبذرة المعطاة، فتتكرر النتائج لنفس البذرة.
 */
object RiskSimulation {

    /** قيمة ثلاثية لبارامتر: {name، أدنى، الأكثر احتمالاً، أعلى}. */
    data class Range3(val name: String, val low: Double, val likely: Double, val high: Double)

    /**
     * One histogram bucket covering [from, to), except that the end buckets also hold clamped
     * outliers.
     */
    data class Bin(val from: Double, val to: Double, val count: Int)

    /**
     * Profit when one parameter sits at its 10% and 90% quantiles while the others stay at their
     * likely values; width ranks the tornado bars.
     */
    data class Swing(val name: String, val atLow: Double, val atHigh: Double) {
        val width: Double get() = abs(atHigh - atLow)
    }

    data class ProfitResult(
        val samples: Int,
        val seed: Int,
        val mean: Double,
        val p05: Double,
        val p50: Double,
        val p95: Double,
        val probabilityOfLoss: Double,
        val expectedLoss: Double,
        val histogram: List<Bin>,
        val tornado: List<Swing>,
        val mostLikelyProfit: Double,
    )

    /**
     * @param samples عدد التجارب. يُسمح 100..200000.
     */
    fun simulateProfit(
        price: Range3,
        variableCost: Range3,
        quantity: Range3,
        fixedCosts: Range3,
        samples: Int,
        seed: Int,
    ): ProfitResult {
        /**
         * Each range must hold finite values of magnitude at most 1e12 and keep low ≤ likely ≤
         * high, which quantile relies on.
         */
        listOf(price, variableCost, quantity, fixedCosts).forEach { r ->
            if (listOf(r.low, r.likely, r.high).any { !it.isFinite() || abs(it) > 1e12 }) {
                fail("${r.name}: قيمة غير صالحة.")
            }
            if (r.low > r.likely || r.likely > r.high) {
                fail("${r.name}: يجب أن تكون أدنى قيمة ≤ الأكثر احتمالًا ≤ أعلى قيمة.")
            }
        }
        if (quantity.low < 0) fail("الكمية لا تكون سالبة.")
        if (samples !in 100..200_000) fail("عدد التجارب من 100 إلى 200000.")

        val random = DotNetRandom(seed)

        /**
         * Each sample consumes four draws in the order price, variable cost, quantity, fixed
         * costs; reordering them changes the results for a given seed.
         */
        val outcomes = DoubleArray(samples) {
            val p = quantile(price, random.nextDouble())
            val v = quantile(variableCost, random.nextDouble())
            val q = quantile(quantity, random.nextDouble())
            val f = quantile(fixedCosts, random.nextDouble())
            profit(p, v, q, f)
        }

        /**
         * percentile reads the array by rank, so it only works after sorting.
         */
        outcomes.sort()

        val losses = outcomes.filter { it < 0 }
        /**
         * The histogram spans the 0.5th to 99.5th percentiles, so extreme tails do not stretch the
         * buckets.
         */
        val p05 = percentile(outcomes, 0.005)
        val p95 = percentile(outcomes, 0.995)
        // مخطط الأعمدة (histogram)
        val bins = 12
        val span = p95 - p05
        /**
         * The 1e-9 floor avoids dividing by zero when every outcome is equal.
         */
        val step = max(span / bins, 1e-9)
        val counts = IntArray(bins)
        for (o in outcomes) {
            // Values below p05 or above p95 fall into the first or last bucket.
            val idx = floor((o - p05) / step).toInt().coerceIn(0, bins - 1)
            counts[idx]++
        }
        val histogram = (0 until bins).map { i ->
            Bin(p05 + i * step, p05 + (i + 1) * step, counts[i])
        }

        // مخطط tornado: تأثير تغيّر كل بارامتر (10% إلى 90%) على الربح، مع إبقاء
        // البقية عند القيمة الأكثر احتمالًا.
        val likely = listOf(price.likely, variableCost.likely, quantity.likely, fixedCosts.likely)
        val formulaParams = listOf(price, variableCost, quantity, fixedCosts)
        /**
         * Bars are sorted widest first, so the most influential parameter leads.
         */
        val tornado = formulaParams.mapIndexed { i, r ->
            Swing(
                r.name,
                at(likely, i, quantile(r, 0.1)),
                at(likely, i, quantile(r, 0.9)),
            )
        }.sortedByDescending { it.width }

        return ProfitResult(
            samples, seed,
            outcomes.average(),
            percentile(outcomes, 0.05), percentile(outcomes, 0.5), percentile(outcomes, 0.95),
            losses.size.toDouble() / samples,
            if (losses.isNotEmpty()) losses.average() else 0.0,
            histogram, tornado,
            profit(price.likely, variableCost.likely, quantity.likely, fixedCosts.likely),
        )
    }

    /**
     * For example, p=10, v=6, q=100, f=300 gives 4 × 100 − 300 = 100.
     */
    private fun profit(p: Double, v: Double, q: Double, f: Double): Double = (p - v) * q - f

    /** النسبة المئوية [p] من القيم المرتبة (بالاستيفاء الخطي). */
    private fun percentile(outcomes: DoubleArray, p: Double): Double {
        // With 100 outcomes and p=0.05, rank=4.95, so the result is outcomes[4] + 0.95 ×
        // (outcomes[5] − outcomes[4]); hi is capped so p=1 stays in bounds.
        val rank = p * (outcomes.size - 1)
        val lo = floor(rank).toInt()
        val hi = (lo + 1).coerceAtMost(outcomes.size - 1)
        return outcomes[lo] + (rank - lo) * (outcomes[hi] - outcomes[lo])
    }

    /**
     * Copies the likely list, so the caller's list is left unchanged.
     */
    private fun at(likely: List<Double>, index: Int, value: Double): Double {
        val v = likely.toMutableList()
        v[index] = value
        return profit(v[0], v[1], v[2], v[3])
    }

    /** مقلوب دالة التوزيع التراكمي لتوزيع المثلث عند [u] ∈ [0،1]. */
    private fun quantile(r: Range3, u: Double): Double {
        // A range narrower than 1e-12 is treated as a fixed value.
        return if (r.high - r.low < 1e-12) r.likely
        else {
            // fc is the CDF at likely. For low 0, likely 5 and high 10, fc=0.5, and u=0.1 gives
            // √(0.1×10×5) ≈ 2.236.
            val fc = (r.likely - r.low) / (r.high - r.low)
            if (u < fc) r.low + sqrt(u * (r.high - r.low) * (r.likely - r.low))
            else r.high - sqrt((1 - u) * (r.high - r.low) * (r.high - r.likely))
        }
    }
}
