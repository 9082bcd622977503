package com.pelbevex.erp.feature.ai

import androidx.compose.material3.DrawerState

internal suspend fun OpenDrawerEffect(
    drawer: DrawerState
) {
    drawer.open()
}
