/*
 * Holds one profile integration row: its vector icon, tint, name, text line and linked Screen.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.pelbevex.erp.ui.Screen

internal data class Integration(
    val icon: ImageVector,
    val tint: Color,
    val name: String,
    val line: String,
    val screen: Screen,
)
