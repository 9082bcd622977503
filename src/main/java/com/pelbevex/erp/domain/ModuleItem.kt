/*
 * Immutable record pairing a string key with Arabic and English labels and a Compose vector icon.
 */
package com.pelbevex.erp.domain

import androidx.compose.ui.graphics.vector.ImageVector

data class ModuleItem(val key: String, val ar: String, val en: String, val icon: ImageVector)
