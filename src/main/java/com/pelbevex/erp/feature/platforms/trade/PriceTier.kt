package com.pelbevex.erp.feature.platforms.trade

/** One quantity tier of volume pricing: [unitPrice] from [fromQuantity] on. */
data class PriceTier(val fromQuantity: Double, val unitPrice: Double)
