/*
 * Carries purchase-planning day windows, holding rate and optional branch, each with a default
 * value.
 */
package com.pelbevex.erp.data

data class PurchasePlanSettings(
    val lookbackDays: Int = 90,
    val reviewDays: Int = 14,
    val defaultLeadDays: Int = 7,
    val holdingRate: Double = HoldingCostAssumptions().totalAnnualRate,
    val branch: BranchScope? = null
)
