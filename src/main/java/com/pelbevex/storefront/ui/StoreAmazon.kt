/*
 * Holds fixed fully opaque colours and one header gradient, which are read-only and never change
 * at runtime.
 */
package com.pelbevex.storefront.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Static colour tokens for the Amazon-style storefront components.
 */
object StoreAmazon {
    // Header
    val HeaderStart = Color(0xFFF3E9E1)
    val HeaderEnd = Color(0xFFF7F3EC)
    val DeliveryBand = Color(0xFFEFE8DE)
    /**
     * Fades horizontally from HeaderStart to HeaderEnd. It reads those two values, so they must
     * stay declared above it, because object properties initialise from top to bottom.
     */
    val HeaderBrush: Brush = Brush.horizontalGradient(listOf(HeaderStart, HeaderEnd))

    // Surfaces
    val Page = Color(0xFFF5F5F5)
    val Card = Color(0xFFFFFFFF)
    val ImageWell = Color(0xFFFFFFFF)

    // Text
    val Ink = Color(0xFF1F1E1D)
    val Muted = Color(0xFF6B6A64)
    val Hairline = Color(0xFFE5E5E5)
    val Link = Color(0xFF2563EB)
    val Navy = Color(0xFF2B2A27)

    // Interactions
    val Chip = Color(0xFFF1EEE7)
    /**
     * Interact has the same value as Chip but is a separate property, so each can change on its
     * own.
     */
    val Interact = Color(0xFFF1EEE7)
    val InteractRipple = Color(0xFFDCD3C1)

    // Buttons and deals
    val Yellow = Color(0xFFFFD814)
    val YellowEdge = Color(0xFFFCD200)
    val Orange = Color(0xFFFFA41C)
    val OrangeEdge = Color(0xFFFF8F00)
    val Deal = Color(0xFFCC0C39)

    // Accents
    val Price = Color(0xFF0F1111)
    /**
     * Saving equals Deal, Star equals Orange and Fast equals InStock; editing one of a pair leaves
     * the other unchanged.
     */
    val Saving = Color(0xFFCC0C39)
    val Star = Color(0xFFFFA41C)
    val InStock = Color(0xFF007600)
    val OutOfStock = Color(0xFFB12704)
    val Fast = Color(0xFF007600)
}
