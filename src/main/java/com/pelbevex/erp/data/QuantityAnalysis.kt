package com.pelbevex.erp.data

/** Ürün bazında miktar analizi: eldeki stok, alış/satış ve iade miktarları, ağırlıklı alış maliyeti ve önerilen miktar. */
data class QuantityAnalysis(
    val productCode: String,
    val productName: String,
    val onHand: Double, val purchasedQuantity: Double, val purchaseReturnQuantity: Double,
    val soldQuantity: Double, val salesReturnQuantity: Double, val weightedPurchaseCost: Double,
    val suggestedQuantity: Double
)
