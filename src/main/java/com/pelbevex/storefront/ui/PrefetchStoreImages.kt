/*
 * Suspends while StoreImageCache prefetches the given image URLs using the context.
 */
package com.pelbevex.storefront.ui

import android.content.Context

import com.pelbevex.storefront.data.StoreImageCache

internal suspend fun prefetchStoreImages(context: Context, imageUrls: List<String>) {
    StoreImageCache.prefetch(context, imageUrls)
}
