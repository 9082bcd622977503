/*
 * Holds a fixed set of composable lambdas that each draw one icon, text or surface and take no
 * inputs, so callers can pass the same instance on every recomposition instead of building a new
 * lambda. None reads outside state except theme values from MaterialTheme, which are resolved each
 * time the lambda runs. Most take no receiver. Two run in LazyItemScope so they can serve as lazy
 * list item content.
 */
package com.pelbevex.erp.feature.sales

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, capture-free composable lambdas used by SalesScreen.
object ComposableSingletonsOfSalesScreen {

    /**
     * The escaped string is set as contentDescription, so accessibility services announce this
     * icon, which keeps the Icon default size.
     */
    internal val quotesAndOrdersIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Description,
            contentDescription = "\u0639\u0631\u0648\u0636 \u0627\u0644\u0623\u0633\u0639\u0627\u0631 \u0648\u0623\u0648\u0627\u0645\u0631 \u0627\u0644\u0628\u064a\u0639"
        )
    }

    internal val customersIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Groups, contentDescription = "\u0627\u0644\u0639\u0645\u0644\u0627\u0621")
    }

    internal val itemsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Inventory2, contentDescription = "\u0627\u0644\u0623\u0635\u0646\u0627\u0641")
    }

    internal val saleLabel: @Composable () -> Unit = {
        Text("\u0639\u0645\u0644\u064a\u0629 \u0628\u064a\u0639")
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     * The size modifier shrinks it from the 24 dp Icon default to 18 dp.
     */
    internal val addToCartIcon: @Composable () -> Unit = {
        Icon(Icons.Default.AddShoppingCart, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    internal val invoicesLabel: @Composable () -> Unit = {
        Text("\u0627\u0644\u0641\u0648\u0627\u062a\u064a\u0631")
    }

    /**
     * Follows the same decorative 18 dp pattern as addToCartIcon.
     */
    internal val receiptIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ReceiptLong, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    internal val cashCustomerLabel: @Composable () -> Unit = {
        Text("\u0639\u0645\u064a\u0644 \u0646\u0642\u062f\u064a")
    }

    internal val itemSearchPlaceholder: @Composable () -> Unit = {
        Text("\u0627\u0628\u062d\u062b \u0639\u0646 \u0627\u0644\u0635\u0646\u0641 \u0623\u0648 \u0627\u0645\u0633\u062d \u0627\u0644\u0628\u0627\u0631\u0643\u0648\u062f")
    }

    /**
     * Decorative like addToCartIcon, but left at the default icon size.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    internal val scanBarcodeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.QrCodeScanner,
            contentDescription = "\u0645\u0633\u062d \u0627\u0644\u0628\u0627\u0631\u0643\u0648\u062f"
        )
    }

    /**
     * The tint is read from the current color scheme during composition, so the icon follows theme
     * changes. It has no description.
     */
    internal val addCircleIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.AddCircleOutline,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Runs with LazyItemScope as its receiver but never uses it. The titleMedium style comes from
     * the current theme typography.
     */
    internal val invoiceLinesHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u0628\u0646\u0648\u062f \u0627\u0644\u0641\u0627\u062a\u0648\u0631\u0629",
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Fills the available width and pads 16 dp on every side. It uses onSurfaceVariant for a
     * lower-emphasis text color than onSurface.
     */
    internal val emptyCartHint: @Composable () -> Unit = {
        Text(
            "\u0627\u0628\u062f\u0623 \u0628\u0627\u0644\u0628\u062d\u062b \u0639\u0646 \u0635\u0646\u0641 \u062b\u0645 \u0623\u0636\u0641\u0647. \u0627\u0644\u0635\u0646\u0641 \u0627\u0644\u0645\u0643\u0631\u0631 \u064a\u0632\u064a\u062f \u0627\u0644\u0643\u0645\u064a\u0629 \u0641\u064a \u0646\u0641\u0633 \u0627\u0644\u0633\u0637\u0631.",
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Wraps emptyCartHint in a medium-shaped surface with 1 dp tonal elevation. The field is
     * read only when this lambda runs, after the object is initialized, so the order of the two
     * declarations does not matter.
     */
    internal val emptyCartCard: @Composable LazyItemScope.() -> Unit = {
        Surface(
            shape = MaterialTheme.shapes.medium,
            tonalElevation = 1.dp,
            content = emptyCartHint
        )
    }

    /**
     * Unlike the decorative icons, this one and increaseIcon each carry their own description,
     * so accessibility services announce them separately.
     */
    internal val decreaseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.RemoveCircleOutline, contentDescription = "\u0646\u0642\u0635")
    }

    internal val increaseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.AddCircleOutline, contentDescription = "\u0632\u064a\u0627\u062f\u0629")
    }
}
