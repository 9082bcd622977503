package com.pelbevex.erp.feature.records

import androidx.compose.ui.graphics.vector.ImageVector

/** One tab within a [RecordModule]. */
data class RecordTab(
    val table: String,
    val label: String,
    val icon: ImageVector,
)
