/*
 * Renders one cashier's custody card from a CashierCustodyRow. The card has a header with an icon,
 * the cashier name and the invoice count, then a proportional collection bar, then labelled amount
 * lines. The cash, electronic and credit amounts use the same color for their bar segment and for
 * their CustodyLine. Changing a color therefore means changing it in both places. The function has
 * a ColumnScope receiver, so it can only be called inside a Column; its own content is laid out in
 * an inner Column.
 */
package com.pelbevex.erp.feature.sales

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelbevex.erp.feature.accounting.InColor
import com.pelbevex.erp.feature.accounting.OutColor
import com.pelbevex.erp.feature.purchases.PurchaseInk
import com.pelbevex.erp.feature.purchases.PurchaseMuted

@Composable
internal fun ColumnScope.CashierCustodyRowColumnContent(
    row: CashierCustodyRow
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(Icons.Default.PointOfSale, null, tint = PurchaseInk)
            // weight(1f) gives the name all the space left after the icon and the count, which
            // pushes the count to the end of the row.
            Text(
                row.cashier,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            Text(
                "${row.invoicesCount} فاتورة",
                style = MaterialTheme.typography.labelMedium,
                color = PurchaseMuted,
            )
        }
        val segments = listOf(
            row.cashCollected to InColor,
            row.electronicCollected to Color(0xFF2563EB),
            row.creditOutstanding to Color(0xFFB45309),
        )
        // Only these three amounts are summed; gross sales and cash returns take no part in the
        // bar. For example, 300 cash, 100 electronic and 0 credit give 400.
        val segTotal = segments.sumOf { it.first }
        // Proportional bar of the non-zero collection segments
        if (segTotal > 0.0) {
            // Clipping the Row rounds the ends of the bar, because the segment Boxes paint their
            // backgrounds edge to edge.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp)),
            ) {
                // Zero segments are dropped because a Compose weight must be positive. Each
                // remaining weight is its share of segTotal: with 300 and 100 out of 400, the
                // segments take 0.75 and 0.25 of the width.
                segments.filter { it.first > 0.0 }.forEach { (value, color) ->
                    Box(
                        Modifier
                            .weight((value / segTotal).toFloat())
                            .fillMaxHeight()
                            .background(color)
                    )
                }
            }
        }
        // The lines follow the bar's order and then add returns. Expected custody is displayed as
        // the row supplies it and is not computed here.
        CustodyLine("إجمالي المبيعات", row.grossSales)
        CustodyLine("تحصيل نقدي", row.cashCollected, color = InColor)
        CustodyLine("تحصيل إلكتروني", row.electronicCollected, color = Color(0xFF2563EB))
        CustodyLine("آجل / متبقي", row.creditOutstanding, color = Color(0xFFB45309))
        CustodyLine("مرتجعات نقدية", row.cashReturns, color = OutColor)
        HorizontalDivider(color = MaterialTheme.colorScheme.background)
        // The bold style and the divider above set this total apart from the component lines.
        CustodyLine("العهدة النقدية المتوقعة", row.expectedCustody, bold = true)
    }
}
