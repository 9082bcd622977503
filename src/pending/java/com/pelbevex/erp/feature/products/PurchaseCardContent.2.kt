/*
 * Draws one product row inside a purchase card: a thumbnail, a text column with name, code or
 * barcode and category, and a right-aligned column with the after-tax price and stock quantity.
 * The ColumnScope receiver means the caller supplies the surrounding Column. The row keeps no
 * state of its own; it only reads Product fields and formats numbers through money.
 */
package com.pelbevex.erp.feature.products

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.feature.common.money
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted

@Composable
internal fun ColumnScope.PurchaseCardContent(product: Product) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ProductsProductThumbnail(product)
                // weight(1f) gives this column all width left after the thumbnail and the price
                // column, so long names are cut with an ellipsis instead of pushing the price off
                // the row.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                    // The name falls back from arabicName to englishName to code, skipping each
                    // blank one; a blank Arabic name with English "Rice" shows "Rice".
                    Text(product.arabicName.ifBlank { product.englishName.ifBlank { product.code } }, color = purchaseInk, fontSize = 14.5.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Barcode is appended only when it differs from the product code
                    Text(if (product.barcode.isBlank()) product.code else if (product.code.equals(product.barcode, true)) product.code else "${product.code} • ${product.barcode}", color = purchaseMuted, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Blank names and the placeholder literal are dropped before joining, so main
                    // "Food" with a placeholder subcategory shows "Food"; if both drop out, the
                    // fallback label shows.
                    val categoryText = listOf(product.mainCategory, product.subCategory).filter { it.isNotBlank() && it != "غير محدد" }.joinToString(" / ").ifBlank { "بدون فئة" }
                    Text(categoryText, color = purchaseMuted, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.End) {
                    Text(money(product.productPriceAfterTax()), color = purchaseInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Clip)
                    // Only tracked items at zero or below use the error colour; an untracked item
                    // at 0 stays muted. A blank unit shows the default label.
                    Text("${money(product.quantity)} ${product.unit.ifBlank { "حبة" }}", color = if (product.trackInventory && product.quantity <= 0.0) MaterialTheme.colorScheme.error else purchaseMuted, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Clip)
                }
            }
}
