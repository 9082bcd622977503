/*
 * Turns pairwise judgements from an upper triangle into criterion weights. It mirrors them into a
 * reciprocal matrix, finds the principal eigenvector by repeated multiplication, then computes the
 * consistency ratio. Above 0.1, it also reports the pair most at odds with the weights and a Saaty
 * value to replace it.
 */
package com.pelbevex.erp.data.decision

import kotlin.math.abs
import kotlin.math.ln

object Ahp {

    // Saaty random consistency index, indexed by matrix size
    private val ri = doubleArrayOf(
        0.0, 0.0, 0.0, 0.58, 0.90, 1.12, 1.24, 1.32, 1.41, 1.45, 1.49, 1.51, 1.48, 1.56, 1.57, 1.59,
    )

    val saaty = listOf(
        1.0 / 9, 1.0 / 8, 1.0 / 7, 1.0 / 6, 1.0 / 5, 1.0 / 4, 1.0 / 3, 1.0 / 2,
        1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0,
    )

    fun solve(upper: List<List<Double>>): AhpResult {
        val n = upper.size
        require(n >= 2) { "معياران على الأقل." }
        // Build the reciprocal matrix from the upper triangle; non-positive entries count as 1
        val a = Array(n) { i -> DoubleArray(n) { j ->
            when {
                i == j -> 1.0
                // Upper 3.0 at [0][1] yields 1/3 at [1][0].
                i >= j -> 1.0 / upper[j][i].takeIf { it > 0.0 }.let { it ?: 1.0 }
                else -> upper[i][j].takeIf { it > 0.0 } ?: 1.0
            }
        } }

        // Power iteration for the principal eigenvector
        var w = DoubleArray(n) { 1.0 / n }
        // A fixed 200 normalized products, so weights always sum to 1.
        repeat(200) {
            val aw = DoubleArray(n) { i -> var s = 0.0; for (k in 0 until n) s += a[i][k] * w[k]; s }
            val sum = aw.sum()
            val next = aw.map { it / sum }.toDoubleArray()
            var maxDiff = 0.0
            for (i in 0 until n) maxDiff = maxOf(maxDiff, abs(next[i] - w[i]))
            w = next
        }

        val aw = DoubleArray(n) { i -> var s = 0.0; for (k in 0 until n) s += a[i][k] * w[k]; s }
        // Averages (Aw)_i/w_i; a fully consistent matrix gives exactly n, so ci is zero.
        val lambda = (0 until n).sumOf { i -> aw[i] / w[i] } / n
        val ci = if (n > 2) (lambda - n) / (n - 1) else 0.0
        // Sizes past 15 reuse the last index; n=3 with lambda 3.1 gives ci 0.05 and cr
        // 0.05/0.58≈0.086.
        val cr = if (n > 2) ci / ri[minOf(n, ri.size - 1)] else 0.0

        // The judgement deviating most from the derived weights, and the closest Saaty value to replace it
        var worst: Pair<Int, Int>? = null
        var worstDev = 0.0
        for (i in 0 until n) for (j in i + 1 until n) {
            // Zero when the judgement matches w_i/w_j; strict comparison keeps the first of tied
            // pairs.
            val dev = abs(ln((a[i][j] * w[j]) / w[i]))
            if (dev > worstDev) { worstDev = dev; worst = i to j }
        }
        val suggested = worst?.let { (i, j) ->
            val target = ln(w[i] / w[j])
            // Nearest in log terms, so a ratio of 2.6 picks 3 over 2.
            saaty.minByOrNull { abs(ln(it) - target) }
        }

        return AhpResult(
            weights = w.toList(),
            lambdaMax = lambda,
            ci = ci,
            cr = cr,
            consistent = cr <= 0.1,
            worstPair = if (cr > 0.1) worst else null,
            suggested = if (cr > 0.1) suggested else null,
        )
    }
}
