/*
 * Builds the body of a product movement card from one ProductCardDocument: a left column with kind
 * and document number over date and party, and a right column with signed quantity and price. It
 * returns a ColumnScope lambda, so the hosting card supplies the enclosing column.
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
import com.pelbevex.erp.ui.theme.toned

private fun purchaseCardContent(document: ProductCardDocument): @Composable ColumnScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives this column all width left after the right-hand column, so long titles
        // ellipsize instead of pushing the amounts out of the row.
        Column(Modifier.weight(1f)) {
            Text(
                "${document.kind}  ${document.document}",
                color = purchaseInk,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Shows the parsed date when productDate returns a value, else the raw string; blank
            // parts are dropped, so an empty party leaves just the date with no trailing
            // separator.
            Text(
                listOf(
                    document.date.productDate()?.toString() ?: document.date,
                    document.party
                )
                    .filter { it.isNotBlank() }
                    .joinToString("  •  "),
                color = purchaseMuted,
                fontSize = 11.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // The sign follows incoming: true gives "+", false gives "−" and null gives none, so
            // an outgoing quantity of 5 reads as "−" followed by money(5).
            Text(
                (if (document.incoming == true) "+" else if (document.incoming == false) "−" else "") +
                    money(document.quantity),
                // Green for incoming, red for outgoing, ink when the direction is unknown
                color = when (document.incoming) {
                    true -> toned(0xFF15803D)
                    false -> toned(0xFFB91C1C)
                    null -> purchaseInk
                },
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Text(
                "بسعر ${money(document.price)}",
                color = purchaseMuted,
                fontSize = 11.sp
            )
        }
    }
}

/*
 * Draws one product row inside a purchase card: a thumbnail, a text column with name, code or
 * barcode and category, and a right-aligned column with the after-tax price and stock quantity.
 * The ColumnScope receiver means the caller supplies the surrounding Column. The row keeps no
 * state of its own; it only reads Product fields and formats numbers through money.
 */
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
