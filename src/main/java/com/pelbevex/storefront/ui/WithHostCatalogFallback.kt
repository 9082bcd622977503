/*
 * Always yields a bootstrap by passing the host products, plus the config's categories, hidden
 * section names and hidden category paths, to withHostCatalog.
 */
package com.pelbevex.storefront.ui

import com.pelbevex.storefront.model.StoreBootstrap
import com.pelbevex.storefront.model.StoreProduct

// Merges the host catalog into the given bootstrap, or into a fallback one when none is available.
internal fun withHostCatalogFallback(
    base: StoreBootstrap?,
    config: StorefrontHostConfig,
    hostProducts: List<StoreProduct>,
): StoreBootstrap {
    // A null base falls back to a bootstrap built from config.defaultAppName.
    val fallback = base ?: StoreBootstrap.fallback(config.defaultAppName)
    return withHostCatalog(
        base = fallback,
        hostProducts = hostProducts,
        hostCategories = config.hostCategories,
        hiddenSectionNames = config.hiddenSectionNames,
        hiddenCategoryPaths = config.hiddenCategoryPaths,
    )
}
