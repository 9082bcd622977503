/*
 * Animates the gallery pager to the given page, suspending until the scroll finishes.
 */
package com.pelbevex.storefront.ui

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollGalleryToPage(pagerState: PagerState, index: Int) {
    pagerState.animateScrollToPage(index)
}
