package com.pelbevex.erp.feature.commercial

/** Economic order quantity result. */
data class EconomicOrder(
    val quantity: Double,
    val orders: Int,
    val everyDays: Int,
    val yearlyCost: Double,
)
