/*
 * Holds reusable composable pieces for the store product page: styled text labels, tinted icons
 * and one lazy-list section row. Each piece is a val in a singleton object, so one lambda instance
 * is built once and shared by every caller. The section row places the header lambda inside a
 * Surface instead of repeating its styling.
 */
package com.pelbevex.storefront.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the store product page.
internal object ComposableSingletonsOfStoreProductPage {

    // Section header shown above the "more" list.
    internal val exploreMoreHeader: @Composable () -> Unit = {
        Text(
            "\u0627\u0633\u062a\u0643\u0634\u0641 \u0627\u0644\u0645\u0632\u064a\u062f",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = StoreAmazon.Ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Runs as a lazy-list item: an 8dp gap, then a full-width white Surface that draws the header
     * lambda. That lambda is read only when this item composes, not when the object initialises,
     * so the order of these declarations does not matter.
     */
    internal val exploreMoreItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            content = exploreMoreHeader
        )
    }

    /**
     * Small 20dp upward-arrow icon in the page's ink colour; the contentDescription string is what
     * accessibility services read out.
     */
    internal val backToTopIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ArrowUpward,
            contentDescription = "\u0625\u0644\u0649 \u0627\u0644\u0623\u0639\u0644\u0649",
            modifier = Modifier.size(20.dp),
            tint = StoreAmazon.Ink
        )
    }

    /**
     * Compact bold badge text at 10.5sp. Its colour is white, so readability depends on a
     * background supplied by whichever container places it.
     */
    internal val mostOrderedBadge: @Composable () -> Unit = {
        Text(
            "\u0627\u0644\u0623\u0643\u062b\u0631 \u0637\u0644\u0628\u064b\u0627",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color.White,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Share icon drawn at 21dp, slightly larger than the arrow icon.
     */
    internal val shareIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Share,
            contentDescription = "\u0645\u0634\u0627\u0631\u0643\u0629",
            modifier = Modifier.size(21.dp),
            tint = StoreAmazon.Ink
        )
    }

    /**
     * Close icon with no size modifier, so it keeps the Icon composable's default size.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "\u0625\u063a\u0644\u0627\u0642",
            tint = StoreAmazon.Ink
        )
    }

    /**
     * No style arguments are given, so the text takes LocalTextStyle and colour from the
     * surrounding composition.
     */
    internal val writeReviewLabel: @Composable () -> Unit = {
        Text("\u0627\u0643\u062a\u0628 \u0645\u0631\u0627\u062c\u0639\u062a\u0643")
    }

    internal val reviewPlaceholder: @Composable () -> Unit = {
        Text("\u0645\u0627 \u0627\u0644\u0630\u064a \u0623\u0639\u062c\u0628\u0643 \u0623\u0648 \u0644\u0645 \u064a\u0639\u062c\u0628\u0643\u061f")
    }

    /**
     * Bold 11sp label drawn in a fixed opaque colour rather than the shared ink colour.
     */
    internal val couponBadge: @Composable () -> Unit = {
        Text(
            "\u0643\u0648\u0628\u0648\u0646",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color(0xFF0F3D0F),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Larger padding than the badges, 14dp by 6dp, with regular weight at 13sp in the ink colour.
     */
    internal val copyLabel: @Composable () -> Unit = {
        Text(
            "\u0646\u0633\u062e",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            color = StoreAmazon.Ink,
            fontSize = 13.sp
        )
    }
}
