/*
 * Holds one activity's three duration estimates and derives its PERT mean and variance.
 */
package com.pelbevex.erp.data.decision

import kotlin.math.pow

data class Activity(
    val id: String,
    val name: String,
    val predecessors: List<String>,
    val optimistic: Double,
    val likely: Double,
    val pessimistic: Double,
) {
    // PERT three-point estimate
    val expected: Double get() = (optimistic + 4.0 * likely + pessimistic) / 6.0

    val variance: Double
        get() {
            // Estimates 2 and 14 give 2, so variance 4.
            val s = (pessimistic - optimistic) / 6.0
            return s.pow(2.0)
        }
}
