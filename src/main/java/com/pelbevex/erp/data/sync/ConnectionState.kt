/*
 * Holds app-wide Compose state for the offline flag, the pending count and the reason, so that
 * writes recompose any UI reading them.
 */
package com.pelbevex.erp.data.sync

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ConnectionState {
    var offline by mutableStateOf(false)
    var pending by mutableIntStateOf(0)
    var reason by mutableStateOf("")
}
