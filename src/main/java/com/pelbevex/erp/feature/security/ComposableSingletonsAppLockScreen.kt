/*
 * Holds one shared composable lambda for the device-unlock button's content, usable in any
 * button's RowScope content slot.
 */
package com.pelbevex.erp.feature.security

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Lays out a 22dp dialpad icon, an 8dp gap, then a semibold titleSmall label. The icon's null
 * content description marks it decorative, so accessibility services read only the text.
 */
val deviceUnlockButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Dialpad, null, modifier = Modifier.size(22.dp))
    Spacer(Modifier.width(8.dp))
    Text("فتح بقفل الجهاز", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
}
