/*
 * Analyses a Markov chain. solve first normalises the transition rows, then projects the start
 * distribution forward step by step. It then classifies states by their self-loop probability, and
 * uses either the fundamental matrix or power iteration to produce the results.
 */
package com.pelbevex.erp.data.decision

import java.util.Locale
import kotlin.math.abs

/**
 * سلاسل ماركوف الامتصاصية / الدائمة، والتوقّع عبر خطوات:
 *  - للامتصاصية: B=(I−Q)^-1 R ثم التوزيع النهائي.
 *  - للدائمة (بلا حالات ممتصة): التوزيع المستقر بالأسّ.
 */
object Markov {
    fun solve(p: List<List<Double>>, start: List<Double>, steps: Int): MarkovResult {
        val n = p.size
        val errors = mutableListOf<String>()
        // تطبيع صفوف الانتقال إلى مجموع ١ (أو حالة ممتصة ذاتية إن كان مجموع الصف صفريًّا)
        val P = p.mapIndexed { i, row ->
            val s = row.sum()
            // A row is reported when its sum is off by more than 0.01, but every row with a
            // positive sum is rescaled anyway.
            if (abs(s - 1.0) > 0.01) errors += "الصف ${i + 1} مجموعه ${"%.2f".format(Locale.US, s)}؛ طُبّع إلى 1."
            // A zero-sum row becomes a self-loop, so that state later counts as absorbing.
            if (s > 0) row.map { it / s } else List(n) { j -> if (j == i) 1.0 else 0.0 }
        }
        // التوقّع عبر k خطوة: dist ← dist * P
        val path = mutableListOf(start)
        // Steps are clamped to 1..60, and path keeps the start as its first entry, so steps=0
        // still yields two entries.
        for (t in 0 until steps.coerceIn(1, 60)) {
            val prev = path.last()
            path += List(n) { j -> (0 until n).sumOf { i -> prev[i] * P[i][j] } }
        }

        val absorbing = (0 until n).filter { abs(P[it][it] - 1.0) < 1e-9 }
        val transient = (0 until n).filter { it !in absorbing }
        var absProbs = emptyMap<Int, List<Double>>()
        var expSteps = emptyMap<Int, Double>()
        var finalDist: List<Double>? = null
        var steady: List<Double>? = null

        // If every state is absorbing, neither branch runs and only path and errors are filled.
        when {
            absorbing.isNotEmpty() && transient.isNotEmpty() -> {
                // Q actually holds I−Q over the transient states. For example, with transient
                // state 0 where P00=0.5 and P01=0.5, and absorbing state 1, this gives [0.5] and
                // N=[2].
                val Q = transient.map { i -> transient.map { j -> (if (i == j) 1.0 else 0.0) - P[i][j] } }
                val N = DecisionMath.inverse(Q)
                if (N == null) errors += "لا يمكن الوصول إلى حالة نهائية من كل الحالات."
                else {
                    val B = transient.indices.associate { ti ->
                        transient[ti] to absorbing.map { a ->
                            (0 until transient.size).sumOf { tj -> N[ti][tj] * P[transient[tj]][a] }
                        }
                    }
                    absProbs = B
                    // The row sums of N give the expected steps before absorption, which is 2 in
                    // the example.
                    expSteps = transient.indices.associate { ti -> transient[ti] to N[ti].sum() }
                    // التوزيع النهائي الممتصّ: خارج الحالات الانتقالية + ما يدخل الممتصّة
                    finalDist = absorbing.mapIndexed { ai, _ ->
                        start[absorbing[ai]] + transient.sumOf { t -> start[t] * B[t]!![ai] }
                    }
                }
            }
            absorbing.isEmpty() -> { // دائمة: التوزيع المستقر بالأسّ
                // Starts from the uniform distribution and runs a fixed 5000 rounds.
                var pi = List(n) { 1.0 / n }
                repeat(5000) {
                    pi = List(n) { j -> (0 until n).sumOf { i -> pi[i] * P[i][j] } }
                }
                steady = pi
            }
        }
        return MarkovResult(path, steady, absorbing, absProbs, expSteps, finalDist, errors)
    }
}
