/*
 * Bundles a shortcut's title, icon, colour and callback; private, so visible only in this file.
 */
package com.pelbevex.erp.feature.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class QuickAction(
    val title: String,
    val icon: ImageVector,
    val color: Color,
    val action: () -> Unit
)
