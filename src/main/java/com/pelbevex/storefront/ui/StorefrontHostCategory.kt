package com.pelbevex.storefront.ui

/**
 * A category supplied by the host, keyed by its [code].
 */
data class StorefrontHostCategory(
  val code: String,
  val name: String,
  /** Parent category code. */
  val parentCode: String = "",
  val parentName: String = "",
  /** Whether the category is shown. */
  val visible: Boolean = true,
  val imageUrl: String = "",
)
