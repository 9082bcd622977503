package com.pelbevex.erp.feature.platforms

import androidx.compose.ui.graphics.vector.ImageVector
import com.pelbevex.erp.feature.records.RecordTab

/** One page inside a [GlobalPlatform], made of record [tabs] and shown with [icon]. */
data class PlatformPage(
    val key: String,
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val tabs: List<RecordTab>
)
