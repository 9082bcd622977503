/*
 * Describes one section tile by key, title, icon and color; windowsOnly is computed from
 * windowsPages, so it cannot be set on its own.
 */
package com.pelbevex.erp.feature.modules

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class SectionEntry(
    val key: String,
    val title: String,
    val icon: ImageVector,
    val color: Color,
    /** Non-empty → Windows-only section. */
    val windowsPages: List<String> = emptyList(),
) {
    val windowsOnly: Boolean get() = windowsPages.isNotEmpty()
}
