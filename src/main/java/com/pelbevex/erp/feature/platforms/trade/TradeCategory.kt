package com.pelbevex.erp.feature.platforms.trade

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One product category. [title] is the heading shown to the user; [argb] is
 * the accent colour as a packed ARGB long.
 */
data class TradeCategory(
    val key: String,
    val title: String,
    val icon: ImageVector,
    val argb: Long
)
