/*
 * Assigns rows to columns one-to-one for minimum or maximum total. It pads the possibly ragged
 * matrix to a square and runs the Hungarian method with row and column potentials. It then maps
 * matches back to original rows and sums their original values.
 */
package com.pelbevex.erp.data.decision

import kotlin.math.abs

object Assignment {

    fun solve(matrix: List<List<Double>>, maximize: Boolean): AssignmentResult {
        val rows = matrix.size
        val cols = matrix.maxOf { it.size }
        val n = maxOf(rows, cols)
        val big = matrix.flatten().maxOfOrNull { abs(it) } ?: 0.0
        // Square, 1-based cost matrix padded with zeros; maximization is turned into minimization
        val a = Array(n + 1) { DoubleArray(n + 1) }
        for (i in 1..n) for (j in 1..n) {
            val cell = if (i <= rows && j <= matrix[i - 1].size) matrix[i - 1][j - 1] else 0.0
            // Since big is the largest magnitude, big minus cell is never negative; with big 9, 9
            // becomes 0.
            a[i][j] = if (maximize) big - cell else cell
        }

        // Hungarian algorithm with potentials
        val inf = Double.MAX_VALUE
        val u = DoubleArray(n + 1)
        val v = DoubleArray(n + 1)
        val p = IntArray(n + 1)
        val way = IntArray(n + 1)
        // Rows join one at a time; p[j] is the row on column j, and column 0 holds the new row.
        for (i in 1..n) {
            p[0] = i
            var j0 = 0
            val minv = DoubleArray(n + 1) { inf }
            val used = BooleanArray(n + 1)
            do {
                used[j0] = true
                val i0 = p[j0]
                var delta = inf
                var j1 = 0
                for (j in 1..n) if (!used[j]) {
                    val cur = a[i0][j] - u[i0] - v[j]
                    if (cur < minv[j]) { minv[j] = cur; way[j] = j0 }
                    if (minv[j] < delta) { delta = minv[j]; j1 = j }
                }
                for (j in 0..n) {
                    // This shift keeps reduced costs non-negative and makes column j1 tight.
                    if (used[j]) { u[p[j]] += delta; v[j] -= delta } else minv[j] -= delta
                }
                j0 = j1
            } while (p[j0] != 0)
            // Follows way back from the free column, moving each match along the augmenting path.
            do {
                val j1 = way[j0]
                p[j0] = p[j1]
                j0 = j1
            } while (j0 != 0)
        }

        // Column index per original row, -1 where the row got a padding column
        val result = IntArray(rows) { -1 }
        for (j in 1..n) if (p[j] in 1..rows) {
            // Rows left on padding or beyond their own length stay -1 and add nothing.
            if (j in 1..cols && j <= matrix[p[j] - 1].size) result[p[j] - 1] = j - 1
        }
        val total = result.indices.sumOf { if (result[it] >= 0) matrix[it][result[it]] else 0.0 }
        return AssignmentResult(result.toList(), total)
    }
}
