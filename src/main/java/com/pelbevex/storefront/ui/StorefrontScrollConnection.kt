/*
 * Sets the visibility of the header and delivery bar from scroll deltas that arrive before the
 * child list scrolls, writing to MutableState holders that the screen shares.
 */
package com.pelbevex.storefront.ui

import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

// Hides the storefront header and delivery bar when scrolling down and shows them when scrolling up;
// in category mode they always stay visible. Never consumes any scroll.
internal class StorefrontScrollConnection(
    private val storefrontCategories: Boolean,
    private val storefrontHeaderVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val deliveryBarVisible: androidx.compose.runtime.MutableState<Boolean>,
) : NestedScrollConnection {
    override fun onPreScroll(available: androidx.compose.ui.geometry.Offset, source: NestedScrollSource): androidx.compose.ui.geometry.Offset {
        // In category mode, any scroll event forces both bars back into view.
        if (storefrontCategories) {
            if (!storefrontHeaderVisible.value) storefrontHeaderVisible.value = true
            if (!deliveryBarVisible.value) deliveryBarVisible.value = true
            return androidx.compose.ui.geometry.Offset.Zero
        }
        // A delta below -3f (scrolling down) hides both bars. A value such as -2f falls in the
        // dead zone between -3f and 3f, so small jitter never toggles them.
        if (available.y < -3f) {
            // Each write happens only when the value actually flips.
            if (storefrontHeaderVisible.value) storefrontHeaderVisible.value = false
            if (deliveryBarVisible.value) deliveryBarVisible.value = false
        } else if (available.y > 3f) {
            if (!storefrontHeaderVisible.value) storefrontHeaderVisible.value = true
            if (!deliveryBarVisible.value) deliveryBarVisible.value = true
        }
        // Returning Offset.Zero leaves the whole delta to the child, so the list scrolls normally.
        return androidx.compose.ui.geometry.Offset.Zero
    }
}
