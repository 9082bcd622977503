/*
 * Holds a storefront host's navigation callbacks: three are required, and three are optional and
 * default to null.
 */
package com.pelbevex.storefront.ui

data class StorefrontHostNavigation(
    val onHome: () -> Unit,
    val onSections: () -> Unit,
    val onInventory: () -> Unit,
    val onAssistant: (() -> Unit)? = null,
    val onNotifications: (() -> Unit)? = null,
    val onAccount: (() -> Unit)? = null
)
