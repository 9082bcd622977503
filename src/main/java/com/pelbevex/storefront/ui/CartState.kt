/*
 * Tracks cart quantities per product cartKey in a Compose state map; add either hands
 * variant-choice products to onChooseVariant or increments their count, minus and remove shrink or
 * drop entries.
 */
package com.pelbevex.storefront.ui

import androidx.compose.runtime.mutableStateMapOf

import com.pelbevex.storefront.model.StoreProduct

/** Səbət vəziyyəti: məhsul açarı üzrə miqdarlar. */
data class CartState(val quantities: MutableMap<String, Int> = mutableStateMapOf()) {

    /** Variant seçimi tələb edən məhsul əlavə ediləndə çağırılır. */
    var onChooseVariant: ((StoreProduct) -> Unit)? = null

    /** Ümumi ədəd. */
    fun count(): Int = quantities.values.sum()

    /** Səbətə əlavə et. Variant seçimi tələb edən məhsulda birbaşa əlavə edilmir —
     *  əvəzinə [onChooseVariant] çağırılır. Əks halda mövcud məhsulun miqdarını artırır. */
    fun add(product: StoreProduct, count: Int = 1): Boolean {
        // Such products never reach the map; the callback runs only if set, and false is returned
        // either way.
        if (product.needsVariantChoice) {
            onChooseVariant?.invoke(product)
            return false
        }
        // Unavailable products and zero or negative counts leave the map unchanged.
        if (!product.available || count <= 0) return false
        val key = product.cartKey
        // An absent key counts as 0, so add(p, 2) on an empty cart stores 2.
        quantities[key] = (quantities[key] ?: 0) + count
        return true
    }

    fun minus(product: StoreProduct) {
        val key = product.cartKey
        val q = (quantities[key] ?: 0) - 1
        // At quantity 1 the key is removed rather than stored as 0; an absent key simply stays
        // absent.
        if (q <= 0) quantities.remove(key) else quantities[key] = q
    }

    fun remove(product: StoreProduct) {
        quantities.remove(product.cartKey)
    }

    fun clear() = quantities.clear()
}
