/*
 * Holds one material line's budget-versus-actual figures and derives a combined variance on each
 * read; the execution rate is 0 when budgetQty is zero or negative, and 50 actual against 40
 * budget gives 125.
 */
package com.pelbevex.erp.feature.commercial

/** Quantity and price variance breakdown for one material line. */
data class BudgetVariance(
    val name: String,
    val budgetQty: Double,
    val actualQty: Double,
    val budgetPrice: Double,
    val actualPrice: Double,
    val quantityVariance: Double,
    val priceVariance: Double,
) {
    /**
     * Adds the two stored variances; neither is recomputed here from the quantities or prices.
     */
    val total: Double get() = quantityVariance + priceVariance

    /** Execution rate expressed as a 0–100% value (actual vs planned quantity). */
    val done: Double get() = if (budgetQty > 0) 100.0 * (actualQty / budgetQty) else 0.0
}
