/*
 * Carries weights, consistency figures, and the flagged pair with its suggested value.
 */
package com.pelbevex.erp.data.decision

data class AhpResult(
    val weights: List<Double>,
    val lambdaMax: Double,
    val ci: Double,
    val cr: Double,
    val consistent: Boolean,
    val worstPair: Pair<Int, Int>?,
    val suggested: Double?,
)
