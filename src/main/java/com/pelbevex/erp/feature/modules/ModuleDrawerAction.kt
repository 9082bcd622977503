/*
 * Describes a drawer action by title, route key and icon; description defaults to empty, tile to
 * true, and the group, badge and badge colour to none.
 */
package com.pelbevex.erp.feature.modules

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class ModuleDrawerAction(
    val title: String,
    val routeKey: String,
    val icon: ImageVector,
    val description: String = "",
    val tile: Boolean = true,
    val group: String = "",
    val badge: String? = null,
    val badgeColor: Color? = null,
)
