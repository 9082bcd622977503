/*
 * Immutable record tying one supplier key to an offer, with its match level, similarity, unit
 * price, quantity, total, warnings and a best flag.
 */
package com.pelbevex.erp.domain.sourcing

data class SourcingCell(
    val supplierKey: String,
    val offer: SourcingOffer,
    val level: MatchLevel,
    val similarity: Double,
    val unitPrice: Double,
    val quantity: Double,
    val total: Double,
    val warnings: List<String>,
    val best: Boolean
)
