/*
 * Holds one drawer category entry, and value is what selection passes on.
 */
package com.pelbevex.storefront.ui

internal data class DrawerCategory(
    val value: String,
    val label: String,
    val imageUrl: String,
    val layoutKey: String,
)
