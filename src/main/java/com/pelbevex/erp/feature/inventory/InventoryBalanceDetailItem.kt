/*
 * Renders one stock-ledger movement as a block of stacked children inside a caller's Column. The
 * top row shows a direction icon, then the document, date and branch, then the signed quantity
 * with the running balance. Optional trace details, a hairline divider and a three-column cost
 * strip follow below it. The tone colour comes from the caller and tints the icon tile, the trace
 * line and the quantity. Balance and factor are also supplied by the caller, so this code only
 * formats them and never computes a running total.
 */
package com.pelbevex.erp.feature.inventory

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material.icons.filled.SouthWest
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.feature.common.money
import com.pelbevex.erp.feature.purchases.purchaseHairline
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted

/**
 * As a private ColumnScope extension it can only be called inside a Column in this file; it emits
 * four siblings rather than one wrapper, so the gaps between them follow the caller's Column
 * arrangement.
 */
@Composable
private fun ColumnScope.InventoryBalanceDetailItem(
    row: InventoryDetailLedgerRow,
    tone: Color,
    unitLabel: String,
    balance: Double,
    factor: Double,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The 38dp rounded tile fills with the tone at 10% alpha, behind an icon tinted with the
        // full tone.
        Box(
            modifier = Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(tone.copy(alpha = .10f)),
            contentAlignment = Alignment.Center,
        ) {
            // Incoming rows show a south-west arrow and outgoing rows a north-east one; the null
            // content description leaves the direction to the sign in the quantity text.
            Icon(
                if (row.incoming) Icons.Default.SouthWest else Icons.Default.NorthEast,
                null,
                modifier = Modifier.size(19.dp),
                tint = tone,
            )
        }
        // weight(1f) gives this column whatever width the icon tile and quantity column leave, so
        // long document names are ellipsized instead of pushing the quantity aside.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(
                text = row.document,
                color = purchaseInk,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = row.date + " • " + row.branch,
                color = purchaseMuted,
                fontSize = 11.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Skipped when blank, so rows without a trace leave no empty line.
            if (row.trace.line.isNotBlank()) Text(
                text = row.trace.line,
                color = tone,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Signed movement quantity and the running balance after it
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            // Incoming rows get "+" and others the U+2212 minus sign; quantity and balance both
            // pass through formatBalance with the same factor, but only the quantity carries
            // unitLabel.
            Text(
                text = (if (row.incoming) "+" else "\u2212") +
                    formatBalance(factor, row.totalQuantity) + " " + unitLabel,
                color = tone,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
            )
            Text(
                text = "الرصيد " + formatBalance(factor, balance),
                color = purchaseMuted,
                fontSize = 11.sp,
                maxLines = 1,
            )
        }
    }
    // Placed outside the Row, so the details text spans the full width under the icon, texts and
    // quantity.
    if (row.trace.details.isNotBlank()) Text(
        text = row.trace.details,
        color = purchaseMuted,
        fontSize = 11.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
    HorizontalDivider(thickness = .5.dp, color = purchaseHairline)
    // Each of the three entries takes weight(1f), giving equal thirds for average cost, last cost
    // and average value, all formatted by money.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        listOf(
            "متوسط التكلفة" to money(row.averageCost),
            "آخر تكلفة" to money(row.lastCost),
            "القيمة" to money(row.averageValue),
        ).forEach { (label, value) ->
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    label,
                    color = purchaseMuted,
                    fontSize = 10.5.sp,
                    maxLines = 1,
                )
                Text(
                    value,
                    color = purchaseInk,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }
    }
}
