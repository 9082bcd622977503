/*
 * Models hero carousel slides as a closed set of two cases, so a `when` over a slide can handle
 * Banner and Showcase exhaustively without an else branch.
 */
package com.pelbevex.storefront.ui

import com.pelbevex.storefront.model.StoreAdCard
import com.pelbevex.storefront.model.StoreProduct

/**
 * A slide in the store-home hero carousel: either a [StoreAdCard] banner or
 * a "Showcase" slide of products tied to a [StoreDealsRequest].
 */
sealed interface StoreHeroSlide {
    data class Banner(val card: StoreAdCard) : StoreHeroSlide

    data class Showcase(
        val title: String,
        val caption: String,
        val products: List<StoreProduct>,
        val request: StoreDealsRequest,
    ) : StoreHeroSlide
}
