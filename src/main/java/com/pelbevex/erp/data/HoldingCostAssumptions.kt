/*
 * Groups five annual holding-cost rates, each with a default, that add up to one total rate.
 */
package com.pelbevex.erp.data

data class HoldingCostAssumptions(
    val storageRate: Double = 0.04,
    val insuranceRate: Double = 0.01,
    val shrinkageRate: Double = 0.02,
    val obsolescenceRate: Double = 0.03,
    val capitalRate: Double = 0.08,
) {
    /**
     * Recomputed on every read; the defaults sum to 0.18.
     */
    val totalAnnualRate: Double
        get() =
            storageRate + insuranceRate + shrinkageRate + obsolescenceRate + capitalRate
}
