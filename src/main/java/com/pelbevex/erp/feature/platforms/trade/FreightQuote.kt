package com.pelbevex.erp.feature.platforms.trade

/** Freight quote for one [mode], with its cost parts, [total] and range of [days]. */
data class FreightQuote(
    val mode: String,
    val chargeableKg: Double,
    val freight: Double,
    val insurance: Double,
    val total: Double,
    val days: IntRange
)
