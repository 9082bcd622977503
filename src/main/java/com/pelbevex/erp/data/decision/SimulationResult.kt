/*
 * Holds simulated outcome statistics for one quantity, such as spread, loss chance, percentiles,
 * risk measures and fill rate, plus histogram and curve points.
 */
package com.pelbevex.erp.data.decision

data class SimulationResult(
    val quantity: Double,
    val mean: Double, val sd: Double, val lossChance: Double,
    val p5: Double, val p50: Double, val p95: Double,
    val var95: Double, val cvar95: Double, val fillRate: Double,
    val histogram: List<Pair<Double, Int>>,
    val curve: List<Pair<Double, Double>>,
    val bestQuantity: Double
)
