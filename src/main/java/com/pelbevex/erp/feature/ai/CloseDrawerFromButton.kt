/*
 * Suspends while animating the drawer shut, so call it from a coroutine.
 */
package com.pelbevex.erp.feature.ai

import androidx.compose.material3.DrawerState

internal suspend fun CloseDrawerFromButton(
    drawer: DrawerState
) {
    drawer.close()
}
