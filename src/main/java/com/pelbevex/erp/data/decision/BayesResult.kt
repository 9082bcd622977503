package com.pelbevex.erp.data.decision

/**
 * Holds solve's outcome: prior choice and value, per-signal analysis, information values and the
 * buy verdict.
 */
data class BayesResult(
    val priorBest: Int, val priorValue: Double,
    val signals: List<BayesSignal>, val valueWithInfo: Double,
    val evsi: Double, val evpi: Double, val efficiency: Double, val netGain: Double, val buy: Boolean,
)
