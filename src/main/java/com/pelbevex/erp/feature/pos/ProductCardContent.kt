/*
 * Renders one product tile as a fixed-height icon placeholder, the product's name, and a row with
 * its retail price and stock quantity. All values are read straight from the Product with no state
 * or callbacks, so the caller supplies click handling and the outer card. The name falls back
 * across several fields, so a tile always has a label.
 */
package com.pelbevex.erp.feature.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.feature.common.money

// Content of a product tile in the POS product browser card.
@Composable
internal fun ColumnScope.ProductCardContent(product: Product) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(7.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The picture area has a fixed 62dp height and fills the tile's width, so it is the same
        // size on every tile whatever the name's length.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(62.dp),
            shape = RoundedCornerShape(9.dp),
            color = MaterialTheme.colorScheme.secondaryContainer,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // A null contentDescription makes screen readers skip this icon; the name text
                // below is what identifies the product.
                Icon(
                    Icons.Filled.Inventory2,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSecondaryContainer,
                    modifier = Modifier.size(27.dp),
                )
            }
        }
        // Shows the Arabic name, else the English name, else the code: Arabic "  " and English
        // "Bolt" shows "Bolt", because ifBlank also treats whitespace-only text as blank. Long
        // names stop at two lines with an ellipsis.
        Text(
            text = product.arabicName.ifBlank { product.englishName.ifBlank { product.code } },
            style = MaterialTheme.typography.labelLarge,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the price all the width the quantity leaves, which pushes the
            // quantity to the row's far edge. The price is formatted by money() and followed by a
            // fixed currency suffix.
            Text(
                "${money(product.retailPrice)} ر.س",
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.weight(1f),
            )
            // The quantity uses the same money() formatting as the price and has no unit label.
            Text(
                text = money(product.quantity),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
    }
}
