/*
 * Fixed set of top-level tabs, each pairing an Arabic title with a Material icon.
 */
package com.pelbevex.erp.feature.projects

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets ordinal and the order of entries and values(), so moving a constant
 * changes both. valueOf matches the constant name, not title.
 */
internal enum class ProjectTab(val title: String, val icon: ImageVector) {
    Dashboard("الملخص", Icons.Default.Dashboard),
    Projects("المشاريع", Icons.Default.Assignment),
    Tasks("المهام", Icons.Default.TaskAlt),
    Costs("التكاليف", Icons.Default.Paid),
    Reports("التقارير", Icons.Default.Analytics),
}
