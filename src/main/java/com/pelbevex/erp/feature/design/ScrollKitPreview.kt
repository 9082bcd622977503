/*
 * Animates the preview pager to the given page and suspends until the scroll ends.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.foundation.pager.PagerState

suspend fun scrollKitPreview(
    pager: PagerState,
    index: Int,
) {
    pager.animateScrollToPage(index)
}
