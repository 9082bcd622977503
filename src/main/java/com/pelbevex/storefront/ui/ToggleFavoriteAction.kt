/*
 * Captures one product so that a click handler with no arguments can toggle its favorite status.
 */
package com.pelbevex.storefront.ui

import com.pelbevex.storefront.model.StoreProduct

private class ToggleFavoriteAction(private val onToggleFavorite: (StoreProduct) -> Unit, private val product: StoreProduct) : () -> Unit {
    override fun invoke() = onToggleFavorite(product)
}
