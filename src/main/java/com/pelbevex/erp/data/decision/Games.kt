/*
 * Solves a matrix game for the row player: a saddle point if maximin equals minimax, otherwise
 * mixed strategies from a linear program on shifted payoffs, then every pure Nash cell using the
 * column payoffs.
 */
package com.pelbevex.erp.data.decision

import kotlin.math.abs

object Games {

    /**
     * حل لعبة بمصفوفة عوائد [a] للاعب الصفوف.
     * [b] عوائد لاعب الأعمدة (اختياري، افتراضيًا -a)، تُستخدم لإيجاد توازنات Nash الخالصة.
     */
    fun solve(a: List<List<Double>>, b: List<List<Double>>? = null): GameResult {
        // Assumes a is non-empty and rectangular, since a[0] throws on an empty matrix.
        val m = a.size; val n = a[0].size
        val rowMins = a.map { it.min() }
        val colMaxs = (0 until n).map { j -> a.map { it[j] }.max() }
        val maximin = rowMins.max()
        val minimax = colMaxs.min()
        // Example: [[3,1],[4,2]] has row mins [1,2] and column maxes [4,2], so maximin = minimax =
        // 2 and the saddle is (1,1).
        val saddle: Pair<Int, Int>? = if (abs(maximin - minimax) < 1e-9)
            Pair(rowMins.indexOf(maximin), colMaxs.indexOf(minimax)) else null

        val value: Double; val rowMix: List<Double>; val colMix: List<Double>
        if (saddle != null) {
            value = maximin
            rowMix = List(m) { if (it == saddle.first) 1.0 else 0.0 }
            colMix = List(n) { if (it == saddle.second) 1.0 else 0.0 }
        } else {
            // إزاحة تجعل كل العناصر موجبة ثم حل LP
            val shift = 1.0 - a.flatten().min()
            val s = a.map { row -> row.map { it + shift } }
            // max sum(u) s.t. sum_j s[i][j] u_j <= 1 ؛ مجموع u = 1/v
            val primal = LinearProgram.solve(
                objective = List(n) { 1.0 }, maximize = true,
                constraints = s.mapIndexed { i, row -> LpConstraint("r$i", row, Relation.LE, 1.0) })
            val sumU = primal.x.sum().let { if (it > 0) it else 1.0 }
            val v = 1.0 / sumU
            value = v - shift
            // الاستراتيجية المختلطة للاعب الصفوف = v * القيم الظلية
            rowMix = primal.shadowPrices.map { it * v }
            colMix = primal.x.map { it * v }
        }

        // توازنات Nash الخالصة
        val attacker0 = b ?: a.map { row -> row.map { -it } }
        val nash = mutableListOf<Pair<Int, Int>>()
        for (i in 0 until m) for (j in 0 until n) {
            // Cell (i,j) is pure Nash when no row beats a[i][j] in column j and no column beats
            // the column payoffs' entry in row i.
            val rowBest = (0 until m).all { k -> a[k][j] <= a[i][j] + 1e-9 }
            val colBest = (0 until n).all { k -> attacker0[i][k] <= attacker0[i][j] + 1e-9 }
            if (rowBest && colBest) nash.add(Pair(i, j))
        }
        return GameResult(saddle, value, rowMix, colMix, maximin, minimax, nash)
    }
}
