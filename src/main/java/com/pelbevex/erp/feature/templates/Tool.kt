package com.pelbevex.erp.feature.templates

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Immutable key, title and vector icon triple for one tool entry.
 */
private data class Tool(val key: String, val title: String, val icon: ImageVector)
