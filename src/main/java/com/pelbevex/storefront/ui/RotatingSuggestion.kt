/*
 * Carries a suggestion's id, text and optional icon, plus its own animation state.
 */
package com.pelbevex.storefront.ui

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.ui.graphics.vector.ImageVector

private class RotatingSuggestion(
    val id: Long,
    val text: String,
    val icon: ImageVector?,
) {
    /**
     * Starts hidden with visible as its target, so it animates in when first shown.
     */
    val visible = MutableTransitionState(false).apply { targetState = true }
}
