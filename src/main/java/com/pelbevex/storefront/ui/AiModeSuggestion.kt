/*
 * Holds a suggestion's text and an icon that defaults to null.
 */
package com.pelbevex.storefront.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class AiModeSuggestion(val text: String, val icon: ImageVector? = null)
