/*
 * Defines a fixed set of product categories, each pairing a title string, a Material filled icon
 * and an ARGB colour packed into a Long. Declaration order sets each entry's ordinal and the order
 * of entries().
 */
package com.pelbevex.erp.feature.platforms.trade

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.FiberNew
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.ui.graphics.vector.ImageVector

/** Product categories, each with a title, an icon and an ARGB accent colour. */
internal enum class TradeKind(val title: String, val icon: ImageVector, val argb: Long) {
    Trending("", Icons.Default.Whatshot, 0xFFDC2626),
    New("", Icons.Default.FiberNew, 0xFF4338CA),
    Deals("", Icons.Default.LocalOffer, 0xFFCF8E0A),
    Ready("\u0645\u062a\u0648\u0641\u0631 \u0644\u0644\u0625\u0631\u0633\u0627\u0644", Icons.Default.Bolt, 0xFFB45309),
    Samples("", Icons.Default.Science, 0xFF15803D),
    /**
     * Icons.Default.Verified is qualified, so it resolves to the Material icon rather than to this
     * enum entry of the same name.
     */
    Verified("\u0645\u0648\u0631\u062f \u0645\u0639\u062a\u0645\u062f", Icons.Default.Verified, 0xFF4338CA),
    Retail("", Icons.Default.ShoppingBag, 0xFF9333EA),
}
