/*
 * Holds one optional lead indicator, the remaining indicator tiles and two lists of label and
 * amount pairs.
 */
package com.pelbevex.erp.feature.indicators

internal data class Board(
    val hero: Indicator?,
    val tiles: List<Indicator>,
    val topItems: List<Pair<String, Double>>,
    val topCustomers: List<Pair<String, Double>>,
)
