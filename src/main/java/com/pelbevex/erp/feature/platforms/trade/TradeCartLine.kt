package com.pelbevex.erp.feature.platforms.trade

/** One line in the cart. */
data class TradeCartLine(
    val key: String,
    val quantity: Double,
    val sample: Boolean,
    val variant: String = ""
)
