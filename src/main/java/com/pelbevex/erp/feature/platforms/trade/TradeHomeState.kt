/*
 * Holds observable Compose state whose changes recompose readers: an integer door, query text, the
 * current TradeFilters and a filters-open flag.
 */
package com.pelbevex.erp.feature.platforms.trade

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class TradeHomeState {
    var door by mutableIntStateOf(0)
    var query by mutableStateOf("")
    var filters by mutableStateOf(TradeFilters())
    var filtersOpen by mutableStateOf(false)
}
