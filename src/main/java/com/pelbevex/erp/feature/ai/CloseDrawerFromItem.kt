/*
 * Animates the drawer closed, returning only after it has fully closed.
 */
package com.pelbevex.erp.feature.ai

import androidx.compose.material3.DrawerState

internal suspend fun CloseDrawerFromItem(
    drawer: DrawerState
) {
    drawer.close()
}
