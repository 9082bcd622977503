/*
 * Ranks alternatives from a raw decision matrix by TOPSIS closeness, then finds which alternatives
 * no other alternative beats on every criterion, and for each criterion the nearest weight at
 * which the leader changes. The local closeness function is the core: it runs once with the
 * normalized weights for the main ranking, then again for every candidate weight in the
 * sensitivity scan. The dominance check uses the raw values, not the weighted ones.
 */
package com.pelbevex.erp.data.decision

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * TOPSIS — Technique for Order Preference by Similarity to Ideal Solution, with:
 *  • per-criterion flags (benefit / cost)
 *  • closeness scores + Pareto dominance on the raw decision matrix
 *  • TOPSIS global sensitivity (weight switching points): at which weight does the leader change?
 */
object Topsis {
    /**
     * x: m×n matrix, raw decision matrix; weights: normalized here to sum 1 (their sum must be positive);
     * benefit: true = benefit criterion, false = cost.
     */
    fun solve(x: List<List<Double>>, weights: List<Double>, benefit: List<Boolean>): TopsisResult {
        val m = x.size
        val n = weights.size
        // Needs at least two alternatives, and every row must have exactly one value per weight.
        require(m >= 2 && x.all { it.size == n }) { "\u0628\u062f\u064a\u0644\u0627\u0646 \u0639\u0644\u0649 \u0627\u0644\u0623\u0642\u0644 \u0648\u0643\u0644 \u0627\u0644\u0642\u064a\u0645 \u0645\u0643\u062a\u0645\u0644\u0629." }
        val ws = weights.sum().takeIf { it > 0.0 } ?: error("\u0627\u0644\u0623\u0648\u0632\u0627\u0646 \u0635\u0641\u0631.")
        // Weights are scaled to sum to 1, so [2, 3, 5] becomes [0.2, 0.3, 0.5].
        val w = weights.map { it / ws }

        fun closeness(wt: List<Double>): Triple<List<Double>, List<Double>, List<Double>> {
            // vector normalization, then weighting
            val norm = (0 until n).map { j ->
                val d = sqrt(x.sumOf { it[j] * it[j] })
                // A column of all zeros would divide by zero, so it is divided by 1 and stays
                // zero.
                if (d > 0) d else 1.0
            }
            val v = x.map { row -> row.indices.map { j -> row[j] / norm[j] * wt[j] } }
            // ideal (PIS) / anti-ideal (NIS)
            val pis = (0 until n).map { j -> if (benefit[j]) v.maxOf { it[j] } else v.minOf { it[j] } }
            val nis = (0 until n).map { j -> if (benefit[j]) v.minOf { it[j] } else v.maxOf { it[j] } }
            val dPlus = v.map { row -> sqrt(row.indices.sumOf { j -> (row[j] - pis[j]).pow(2.0) }) }
            val dMinus = v.map { row -> sqrt(row.indices.sumOf { j -> (row[j] - nis[j]).pow(2.0) }) }
            // Closeness is d⁻/(d⁺+d⁻): 1 at the ideal, 0 at the anti-ideal; if both distances are
            // zero, it scores 0.
            val c = dPlus.indices.map { i -> if (dPlus[i] + dMinus[i] <= 0.0) 0.0 else dMinus[i] / (dPlus[i] + dMinus[i]) }
            return Triple(c, dPlus, dMinus)
        }

        val (c, dp, dm) = closeness(w)
        // The sort is stable, so tied alternatives keep their index order, matching the
        // maxByOrNull choice used later.
        val ranking = c.indices.sortedByDescending { idx -> c[idx] }

        // Pareto dominance on the raw matrix: j dominates i if no worse on any criterion
        // and strictly better on at least one.
        val paretoC = mutableSetOf<Int>()
        for (i in 0 until m) {
            var dominated = false
            for (j in 0 until m) {
                if (j == i) continue
                var allNoWorse = true; var strictlyBetter = false
                for (k in 0 until n) {
                    // Equal values count as no worse; one worse criterion rules out this j.
                    val better = if (benefit[k]) x[j][k] >= x[i][k] else x[j][k] <= x[i][k]
                    if (!better) { allNoWorse = false; break }
                    if (if (benefit[k]) x[j][k] > x[i][k] else x[j][k] < x[i][k]) strictlyBetter = true
                }
                if (allNoWorse && strictlyBetter) { dominated = true; break }
            }
            // Identical rows never dominate each other, so duplicates all stay in the set.
            if (!dominated) paretoC.add(i)
        }

        // Global sensitivity: for each criterion, vary its weight; report the grid value nearest to
        // the current weight at which the TOPSIS-best alternative differs from the baseline leader.
        val topOriginal = ranking.first()
        val switch = (0 until n).map { k ->
            val base = w[k]
            // scan grid of candidate weights 0..1, ordered by distance from the current weight
            val grid = (0..100).map { it / 100.0 }
            var switchPoint: Double? = null
            // Grid values nearest the current weight are tried first, so the first switch found is
            // the closest one.
            for (v in grid.sortedBy { abs(it - base) }) {
                val wt = w.toMutableList().also {
                    val others = w.indices.filter { i -> i != k }
                    val restSum = 1.0 - v
                    // redistribute remaining 'rest' proportionally among others (ratios preserved),
                    // or evenly when the other weights were all zero
                    val oldRest = 1.0 - base
                    // With w=[0.2,0.3,0.5], k=0 and v=0.6, the rest is 0.4, so the others become
                    // 0.3/0.8·0.4=0.15 and 0.5/0.8·0.4=0.25.
                    others.forEach { i -> it[i] = if (oldRest > 0) w[i] / oldRest * restSum else restSum / (n - 1) }
                    it[k] = v
                }
                val (cc, _, _) = closeness(wt)
                val topNow = cc.indices.maxByOrNull { cc[it] }
                if (topNow != topOriginal) { switchPoint = v; break }
            }
            // Null means no grid weight for this criterion changes the leader.
            switchPoint
        }

        return TopsisResult(c, dp, dm, ranking, paretoC, switch, w)
    }
}
