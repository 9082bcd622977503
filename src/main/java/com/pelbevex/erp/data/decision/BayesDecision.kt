/*
 * Performs a Bayesian preposterior analysis. solve normalises the prior and scores each
 * alternative with solveEv. It then reuses solveEv on each signal's posterior and weights every
 * signal's best value by that signal's probability. From those values it derives EVSI, EVPI and
 * the buy verdict against the cost.
 */
package com.pelbevex.erp.data.decision

/**
 * محرّك القرار البايزي.
 * مصفوفة العوائد: صفوف=بدائل، أعمدة=حالات. تُطبَّع الاحتمالات القبلية إلى مجموع ١.
 * لكل إشارة يُحسب احتمالها والاحتمال الخلفي للحالات وأفضل بديل بعدها، ثم قيمة
 * المعلومة العينية (EVSI) وقيمة المعلومة الكاملة (EVPI) وكفاءة المعلومة وصافي الربح.
 */
object BayesDecision {
    fun solve(
        payoffs: List<List<Double>>,
        prior: List<Double>,
        likelihood: List<List<Double>>,
        signalNames: List<String>,
        cost: Double,
    ): BayesResult {
        val states = prior.size
        // Each payoff row and each likelihood row needs one entry per prior state; likelihood row
        // i describes signal i.
        require(payoffs.all { it.size == states } && likelihood.all { it.size == states }) { "أبعاد غير متطابقة." }
        // Normalising lets unscaled weights act as probabilities, e.g. prior 2 and 3 become 0.4
        // and 0.6.
        val priorSum = prior.sum().takeIf { it > 0.0 } ?: throw IllegalStateException("مجموع الاحتمالات القبلية صفر.")
        val p = prior.map { it / priorSum }                      // مطبّع

        val priorEv = solveEv(payoffs, p)
        // On ties, maxByOrNull keeps the lowest-indexed alternative.
        val priorBest = priorEv.indices.maxByOrNull { priorEv[it] } ?: 0

        // لكل إشارة: احتمالها = Σ Pr(z|s)·p(s)، والاحتمال الخلفي = الحد المشترك ÷ احتمال الإشارة
        val signals = likelihood.mapIndexed { i, lk ->
            val lam = p.indices.map { s -> lk[s] * p[s] }        // الاحتمال المشترك لكل حالة
            val lh = lam.sum()                                   // احتمال الإشارة
            // إشارة احتمالها صفر تُبقي الاحتمالات القبلية
            val posterior = if (lh > 0.0) lam.map { it / lh } else p
            val posteriorEv = solveEv(payoffs, posterior)
            val best = posteriorEv.indices.maxByOrNull { posteriorEv[it] } ?: 0
            // Signals with no supplied name get a generated 1-based label.
            val name = if (i < signalNames.size) signalNames[i] else "إشارة ${i + 1}"
            BayesSignal(name, lh, posterior, best, posteriorEv[best])
        }

        // القيمة المتوقعة مع المعلومة: Σ احتمال الإشارة · أفضل قيمة بعدها
        val valueWithInfo = signals.sumOf { it.probability * it.bestValue }
        // Example: best prior EV 50 and value with information 62 give EVSI 12; the result is
        // clamped at zero.
        val evsi = (valueWithInfo - priorEv[priorBest]).coerceAtLeast(0.0)
        // Σ p · أعلى عائد عبر البدائل لكل حالة
        val evpi = (0 until states).sumOf { s -> p[s] * payoffs.maxOf { it[s] } } - priorEv[priorBest]
        // Avoids dividing by an EVPI of zero, as when one alternative is best in every state.
        val efficiency = if (evpi > 1e-12) evsi / evpi else 0.0
        // netGain can be negative; buy is true only when EVSI strictly exceeds the cost.
        return BayesResult(priorBest, priorEv[priorBest], signals, valueWithInfo, evsi, evpi, efficiency, evsi - cost, evsi > cost)
    }

    private fun solveEv(payoffs: List<List<Double>>, prob: List<Double>): List<Double> =
        payoffs.map { row -> row.indices.sumOf { s -> row[s] * prob[s] } }
}
