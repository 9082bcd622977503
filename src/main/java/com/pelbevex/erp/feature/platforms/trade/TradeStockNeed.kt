/*
 * A product with its suggested quantity and offers; name uses englishName when arabicName is
 * blank.
 */
package com.pelbevex.erp.feature.platforms.trade

import com.pelbevex.erp.data.model.Product

/** صنف مع كميته المقترحة وعروضه. */
data class TradeStockNeed(
    val product: Product,
    val suggested: Double,
    val offers: List<TradeStockOffer>,
) {
    val name get() = product.arabicName.ifBlank { product.englishName }
}
