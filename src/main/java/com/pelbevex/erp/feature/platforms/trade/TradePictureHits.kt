/*
 * Holds a set of unique keys alongside one summary string.
 */
package com.pelbevex.erp.feature.platforms.trade

data class TradePictureHits(
    val keys: Set<String>,
    val summary: String
)
