/*
 * Bundles a shortcut's title, icon, tone, click callback and optional badge count shown on the
 * home screen's quick-action row.
 */
package com.pelbevex.erp.feature.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class QuickAction(
    val title: String,
    val icon: ImageVector,
    val tone: Color,
    val onClick: () -> Unit,
    val badge: Int? = null,
)
