package com.pelbevex.storefront.ui

/**
 * Kinds of buy-box call-to-action buttons.
 */
enum class AmazonCtaKind { AddToCart, BuyNow, Secondary }
