/*
 * Suspends until the given navigation drawer finishes its close animation.
 */
package com.pelbevex.erp.feature.ai

import androidx.compose.material3.DrawerState

internal suspend fun CloseDrawerEffect(
    drawer: DrawerState
) {
    drawer.close()
}
