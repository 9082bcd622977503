/*
 * Holds one installment's landed cost, with the total recomputed from its five cost fields on
 * every read.
 */
package com.pelbevex.erp.feature.commercial

/** Per-installment landed cost: a goods value plus freight, customs, inland and other costs. */
data class InstallmentCost(
    val date: String,
    val percent: Double,
    val quantity: Double,
    val value: Double,
    val freight: Double,
    val customs: Double,
    val inland: Double,
    val other: Double,
) {
    /**
     * Percent and quantity are left out of the sum, so goods of 1000 plus costs of 50, 20, 10 and
     * 5 give 1085.
     */
    val total: Double get() = value + freight + customs + inland + other
}
