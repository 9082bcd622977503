/*
 * Shared numeric helpers of the decision models: the standard normal distribution (PERT completion
 * chances, safety stock z-values) and the inverse of a square matrix (Markov absorption times).
 */
package com.pelbevex.erp.data.decision

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt

object DecisionMath {

    /** P(Z ≤ x) for the standard normal, through the complementary error function (|error| < 1.2e-7). */
    fun normalCdf(x: Double): Double {
        val z = abs(x) / sqrt(2.0)
        val t = 1.0 / (1.0 + 0.5 * z)
        val erfc = t * exp(
            -z * z - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418 +
                t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587 +
                t * (-0.82215223 + t * 0.17087277))))))))
        )
        return if (x >= 0) 1.0 - erfc / 2.0 else erfc / 2.0
    }

    /** The z with P(Z ≤ z) = p, 0 < p < 1 (Acklam's rational approximation). */
    fun normalInv(p: Double): Double {
        require(p > 0.0 && p < 1.0) { "الاحتمال يجب أن يكون بين 0 و 1." }
        val a = doubleArrayOf(-3.969683028665376e+01, 2.209460984245205e+02, -2.759285104469687e+02,
            1.383577518672690e+02, -3.066479806614716e+01, 2.506628277459239e+00)
        val b = doubleArrayOf(-5.447609879822406e+01, 1.615858368580409e+02, -1.556989798598866e+02,
            6.680131188771972e+01, -1.328068155288572e+01)
        val c = doubleArrayOf(-7.784894002430293e-03, -3.223964580411365e-01, -2.400758277161838e+00,
            -2.549732539343734e+00, 4.374664141464968e+00, 2.938163982698783e+00)
        val d = doubleArrayOf(7.784695709041462e-03, 3.224671290700398e-01, 2.445134137142996e+00,
            3.754408661907416e+00)
        val low = 0.02425
        return when {
            p < low -> {
                val q = sqrt(-2 * ln(p))
                (((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5]) /
                    ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1)
            }
            p > 1 - low -> -normalInv(1 - p)
            else -> {
                val q = p - 0.5
                val r = q * q
                (((((a[0] * r + a[1]) * r + a[2]) * r + a[3]) * r + a[4]) * r + a[5]) * q /
                    (((((b[0] * r + b[1]) * r + b[2]) * r + b[3]) * r + b[4]) * r + 1)
            }
        }
    }

    /** The inverse of a square matrix by Gauss-Jordan elimination with partial pivoting; null when singular. */
    fun inverse(m: List<List<Double>>): List<List<Double>>? {
        val n = m.size
        val a = Array(n) { i -> DoubleArray(2 * n) { j -> if (j < n) m[i][j] else if (j - n == i) 1.0 else 0.0 } }
        for (col in 0 until n) {
            val pivot = (col until n).maxByOrNull { abs(a[it][col]) } ?: return null
            if (abs(a[pivot][col]) < 1e-12) return null
            val tmp = a[pivot]; a[pivot] = a[col]; a[col] = tmp
            val div = a[col][col]
            for (j in 0 until 2 * n) a[col][j] /= div
            for (r in 0 until n) if (r != col) {
                val f = a[r][col]
                if (f != 0.0) for (j in 0 until 2 * n) a[r][j] -= f * a[col][j]
            }
        }
        return List(n) { i -> List(n) { j -> a[i][n + j] } }
    }
}
