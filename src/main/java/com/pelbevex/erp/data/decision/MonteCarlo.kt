/*
 * Estimates the profit spread of one order quantity under uncertain demand, price and unit cost.
 * run sorts the per-trial profits from simulate into mean, spread, loss chance, percentiles, tail
 * losses and a histogram. It then reruns simulate over 24 quantities, each seeded with seed plus
 * its index, and picks the best average profit.
 */
package com.pelbevex.erp.data.decision

import java.util.Random
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Monte-Carlo risk analysis of an order quantity, driven by a seeded java.util.Random so that
 * the same inputs and seed give the same result.
 */
object MonteCarlo {

    fun run(
        demand: Uncertain, price: Uncertain, unitCost: Uncertain,
        fixed: Double, salvage: Double, quantity: Double,
        runs: Int = 10000, seed: Long = 42,
    ): SimulationResult {
        // Clamping keeps n between 500 and 100,000, so n - 1 and the 5% tail are never zero.
        val n = runs.coerceIn(500, 100_000)

        val (profits, sold, dem) = simulate(n, demand, price, unitCost, salvage, fixed, quantity, seed, true)

        val s = profits.sortedArray()
        val mean = s.average()
        val sd = sqrt(s.sumOf { (it - mean) * (it - mean) } / (n - 1))

        // The tail is the lowest 5% of sorted profits, e.g. 500 of 10000, and its negated mean
        // becomes cvar95.
        val k5 = max(1, n / 20)
        val tail = s.take(k5)
        val best = s.first(); val worst = s.last()
        val bins = 20
        // Bins span the lowest to the highest profit; if all profits are equal, the width is 1.0
        // so the division stays finite.
        val w = ((worst - best) / bins).takeIf { it > 0 } ?: 1.0
        val counts = IntArray(bins)
        // The highest profit maps to index bins, so clamping puts it in the last bin.
        for (v in s) counts[(((v - best) / w).toInt()).coerceIn(0, bins - 1)]++

        val avgDem = demand.mean
        val qCurve = if (avgDem <= 0.0) emptyList() else (1..24).map { i ->
            val q = (0.4 + 0.05 * i) * avgDem
            val (pr, _, _) = simulate(n, demand, price, unitCost, salvage, fixed, q, seed + i, false)
            q to pr.average()
        }
        val optimalQ = qCurve.maxByOrNull { it.second }?.first ?: quantity

        return SimulationResult(
            quantity = quantity,
            mean = mean, sd = sd,
            lossChance = s.count { it < 0 }.toDouble() / n,
            p5 = pct(s, n, 0.05), p50 = pct(s, n, 0.5), p95 = pct(s, n, 0.95),
            var95 = -pct(s, n, 0.05), cvar95 = -tail.average(),
            fillRate = if (dem > 0) sold / dem else 1.0,
            histogram = (0 until bins).map { i -> (best + (i + 0.5) * w) to counts[i] },
            curve = qCurve, bestQuantity = optimalQ,
        )
    }

    /**
     * Returns the profits (sorted unless keepOrder), total sold and total demand for order
     * quantity q; a q of zero or less orders exactly the drawn demand.
     */
    private fun simulate(
        n: Int, demand: Uncertain, price: Uncertain, unitCost: Uncertain,
        salvage: Double, fixed: Double, q: Double, seedOf: Long, keepOrder: Boolean,
    ): Triple<DoubleArray, Double, Double> {
        val rng = Random(seedOf)
        val out = DoubleArray(n); var sold = 0.0; var totalDem = 0.0
        for (i in 0 until n) {
            val d = max(0.0, demand.draw(rng))
            val p = price.draw(rng)
            val c = unitCost.draw(rng)
            val order = if (q > 0) q else d
            val s = min(d, order)
            val leftover = max(0.0, order - d)
            // Profit is revenue on units sold plus salvage on leftovers, less the cost of every
            // unit ordered and the fixed charge.
            out[i] = p * s + leftover * salvage - c * order - fixed
            sold += s; totalDem += d
        }
        if (!keepOrder) out.sort()
        return Triple(out, sold, totalDem)
    }

    private fun pct(sorted: DoubleArray, n: Int, p: Double): Double {
        // Nearest rank: n=10000, p=0.05 gives round(499.95)=500.
        val idx = ((n - 1) * p).roundToInt().coerceIn(0, n - 1)
        return sorted[idx]
    }
}
