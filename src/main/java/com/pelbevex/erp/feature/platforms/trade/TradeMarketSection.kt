/*
 * Holds a section's key, title and visibility flag, compared by value.
 */
package com.pelbevex.erp.feature.platforms.trade

data class TradeMarketSection(
    val key: String,
    val title: String,
    val visible: Boolean
)
