package com.pelbevex.erp.data.decision

/**
 * One signal's probability and posterior, with its best alternative index and that alternative's
 * expected payoff.
 */
data class BayesSignal(
    val name: String, val probability: Double, val posterior: List<Double>,
    val best: Int, val bestValue: Double,
)
