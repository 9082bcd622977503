/*
 * Immutable record of one needed item, with its quantity and estimated unit cost.
 */
package com.pelbevex.erp.domain.sourcing

data class SourcingNeed(
    val id: String,
    val code: String,
    val name: String,
    val unit: String,
    val quantity: Double,
    val estimatedUnitCost: Double
)
