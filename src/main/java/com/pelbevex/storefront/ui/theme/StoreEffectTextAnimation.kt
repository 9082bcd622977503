/*
 * Loops forever, revealing text one character at a time every 70 ms, then pausing 1.6 seconds
 * before restarting.
 */
package com.pelbevex.storefront.ui.theme

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

private suspend fun storeEffectTextAnimation(text: String, shown: MutableIntState) {
    val len = text.length
    while (true) {
        for (i in 0..len) {
            shown.intValue = i
            delay(70)
        }
        delay(1600)
    }
}
