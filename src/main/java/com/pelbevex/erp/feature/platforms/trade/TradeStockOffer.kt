/*
 * One offer row holding an item, match, unit price and quantity.
 */
package com.pelbevex.erp.feature.platforms.trade

data class TradeStockOffer(val item: TradeItem, val match: Int, val unitPrice: Double, val quantity: Double)
