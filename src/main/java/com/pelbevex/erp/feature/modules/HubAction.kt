/*
 * Holds one hub entry's title, subtitle, route key and icon, shown as a tile by default.
 */
package com.pelbevex.erp.feature.modules

import androidx.compose.ui.graphics.vector.ImageVector

internal data class HubAction(
    val title: String,
    val subtitle: String,
    val routeKey: String,
    val icon: ImageVector,
    val tile: Boolean = true,
)
