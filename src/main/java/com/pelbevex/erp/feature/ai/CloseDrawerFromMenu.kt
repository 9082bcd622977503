/*
 * Closes the drawer, suspending the caller until the close animation ends.
 */
package com.pelbevex.erp.feature.ai

import androidx.compose.material3.DrawerState

internal suspend fun CloseDrawerFromMenu(
    drawer: DrawerState
) {
    drawer.close()
}
