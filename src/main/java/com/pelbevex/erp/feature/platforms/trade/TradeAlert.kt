package com.pelbevex.erp.feature.platforms.trade

/** A single alert entry, optionally linked to a view. */
private data class TradeAlert(
    val at: String,
    val title: String,
    val detail: String,
    val view: TradeView?
)
