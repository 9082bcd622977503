package com.pelbevex.erp.data.model

/**
 * A product line of a POS sale. [unit] is the label of the chosen sales unit.
 */
data class PosSaleLineRequest(
    val product: Product,
    val quantity: Double,
    val discount: Double = 0.0,
    val unit: String = ""
)
