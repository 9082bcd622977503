/*
 * Holds a banner's texts, colour, action, value and until field, all as strings.
 */
package com.pelbevex.erp.feature.platforms.trade

data class TradeMarketBanner(
    val title: String,
    val subtitle: String,
    val color: String,
    val action: String,
    val value: String,
    val button: String,
    val until: String
)
