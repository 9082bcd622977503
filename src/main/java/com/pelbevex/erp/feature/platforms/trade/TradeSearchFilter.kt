package com.pelbevex.erp.feature.platforms.trade

import androidx.compose.ui.graphics.vector.ImageVector

/** فلتر سريع فوق نتائج البحث. */
internal data class TradeSearchFilter(
    val title: String,
    val icon: ImageVector,
    val argb: Long,
    val kind: TradeKind? = null,
    val category: String = "",
)
