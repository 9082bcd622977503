/*
 * Describes one linear-program constraint: coefficient row, relation and right-hand side.
 */
package com.pelbevex.erp.data.decision

data class LpConstraint(
    val name: String,
    val coefficients: List<Double>,
    val relation: Relation,
    val rhs: Double,
)
