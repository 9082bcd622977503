/*
 * Stages an artwork entry with null values for the category, deletes the category, then settles
 * that staged entry according to whether the delete succeeded.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.InventoryCategory
import com.pelbevex.erp.data.sync.NativeErpSnapshot

// Deletes the category and keeps its artwork in step: the staged artwork
// change is discarded if the delete fails and flushed once it succeeds.
suspend fun syncCategoryArtwork(
    category: InventoryCategory,
    graph: AppGraph,
    tenant: String,
): NativeErpSnapshot {
    // For an imagePath of "storefront:X", with the prefix matched ignoring case, the key is
    // storeCategoryImageKey("X"); any other or blank result falls back to the code, or to the name
    // when the code is blank.
    val artworkKey =
        category.imagePath
            ?.takeIf { it.startsWith("storefront:", ignoreCase = true) }
            ?.substringAfter(':')
            ?.let(::storeCategoryImageKey)
            .orEmpty()
            .ifBlank {
                storeCategoryImageKey(category.code.ifBlank { category.name })
            }
    if (artworkKey.isNotBlank()) {
        graph.categoryArtworkRepository.stage(tenant, artworkKey, null, null)
    }
    try {
        graph.nativeSyncRepository.deleteInventoryCategory(tenant, category)
    } catch (error: Throwable) {
        if (artworkKey.isNotBlank()) {
            graph.categoryArtworkRepository.discardPending(tenant, artworkKey)
        }
        throw error
    }
    // Runs only after a successful delete, and the call is scoped by tenant alone.
    graph.categoryArtworkRepository.flushPending(tenant)
    return graph.nativeSyncRepository.cachedSnapshot(tenant)
}

/** The storefront key of a category's artwork: the code (or name) trimmed and lower-cased. */
internal fun storeCategoryImageKey(value: String): String = value.trim().lowercase(java.util.Locale.ROOT)
