/*
 * Describes a drawer action by title, route key and icon; subtitle defaults to empty and tile to
 * true.
 */
package com.pelbevex.erp.feature.modules

import androidx.compose.ui.graphics.vector.ImageVector

data class ModuleDrawerAction(
    val title: String,
    val routeKey: String,
    val icon: ImageVector,
    val subtitle: String = "",
    val tile: Boolean = true,
)
