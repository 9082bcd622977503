/*
 * Holds the settings a host app passes in, which include identifiers, a default API address and
 * app name, an optional Intent, optional host products and categories, sets of names and paths to
 * hide, and callbacks.
 */
package com.pelbevex.storefront.ui

import android.content.Intent
import com.pelbevex.storefront.model.StoreProduct

/**
 * Every field has a default, so a host sets only what it needs. Data-class equality compares
 * lambda fields by reference, so two configs built with different lambda instances are unequal.
 */
data class StorefrontHostConfig(
  val defaultStoreSlug: String = "",
  val tenantId: String = "",
  val defaultApiUrl: String = "https://api.storefront.example",
  val defaultAppName: String = "Demo Store",
  val applicationId: String = "",
  val intent: Intent? = null,
  val cacheNamespace: String = "default",
  val hostProducts: List<StoreProduct>? = null,
  val hostCategories: List<StorefrontHostCategory>? = null,
  val requireHostCatalogBeforeContent: Boolean = false,
  /** Section names to hide. */
  val hiddenSectionNames: Set<String> = emptySet(),
  /** Category paths to hide. */
  val hiddenCategoryPaths: Set<String> = emptySet(),
  val hostNavigation: StorefrontHostNavigation? = null,
  val hostAccessToken: (suspend () -> String)? = null,
  val onIconVariant: ((String) -> Unit)? = null,
  val onExit: (() -> Unit)? = null,
)
