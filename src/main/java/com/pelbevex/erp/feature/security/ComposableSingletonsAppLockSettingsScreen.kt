/*
 * Shares one check icon, tinted with the theme's primary color, to mark a selected option. Its
 * null content description leaves it decorative.
 */
package com.pelbevex.erp.feature.security

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

val selectedOptionIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Check, null, tint = MaterialTheme.colorScheme.primary)
}
