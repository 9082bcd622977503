/*
 * Holds a landed-cost breakdown for one quantity of goods, deriving the per-unit cost on read.
 */
package com.pelbevex.erp.feature.platforms.trade

/** Landed cost broken into its parts. [perUnit] divides [total] by quantity, or is 0
 *  when quantity is not positive. */
data class LandedCost(
    val quantity: Double,
    val unitPrice: Double,
    val goods: Double,
    val freight: Double,
    val insurance: Double,
    val duty: Double,
    val vat: Double,
    val total: Double,
    val fees: Double = 0.0
) {
    /**
     * Total 1200 over quantity 40 gives 30; a zero or negative quantity returns 0 rather than
     * dividing.
     */
    val perUnit: Double get() = if (quantity > 0) total / quantity else 0.0
}
