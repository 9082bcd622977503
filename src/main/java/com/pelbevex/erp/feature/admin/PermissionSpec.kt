/*
 * Holds one permission's code together with its display title, description, group and icon.
 */
package com.pelbevex.erp.feature.admin

import androidx.compose.ui.graphics.vector.ImageVector

internal data class PermissionSpec(
    val code: String,
    val title: String,
    val description: String,
    val group: String,
    val icon: ImageVector,
)
