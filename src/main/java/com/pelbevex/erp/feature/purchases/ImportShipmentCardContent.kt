/*
 * Returns a ColumnScope content lambda that draws one import shipment as a card body. It shows a
 * header row with the supplier name, shipment number and date, and a status indicator. An optional
 * meta line joins only the non-blank shipping details, and a hairline divider follows. Last come
 * three cost figures. Everything is read from the passed shipment alone, and the lambda can run
 * only where a ColumnScope receiver exists.
 */
package com.pelbevex.erp.feature.purchases

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.data.model.ImportShipment

import java.util.Locale

/**
 * The result is an extension lambda rather than a composable function, so a caller hands it to a
 * Column-style content slot that supplies the receiver.
 */
internal fun importShipmentCardContent(
    s: ImportShipment,
): @Composable ColumnScope.() -> Unit = {
    // Row 1: supplier + shipment no + status
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives this text column all the width left after the status element at the
        // row's end.
        Column(Modifier.weight(1f)) {
            // A blank name falls back to the supplier code, and a blank code falls back to a fixed
            // label, so the line is never empty.
            Text(
                s.supplierName.ifBlank { s.supplierCode.ifBlank { "مورد غير محدد" } },
                color = purchaseInk,
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // take(10) keeps at most the first ten characters, so a 19-character timestamp shows
            // only its leading ten; shorter strings pass through whole.
            Text(
                s.shipmentNo + " • " + s.shipmentDate.take(10),
                color = purchaseMuted,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
        if (s.isLate) {
            Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.errorContainer) {
                Text(
                    "متأخرة",
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    fontWeight = FontWeight.Bold,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        } else {
            PurchaseStatusPill(statusTitle(s))
        }
    }
    // Meta line: origin • shipping • eta • bl
    val meta = listOf(
        s.originCountry,
        s.shippingMethod,
        if (s.eta.isNotBlank()) "الوصول " + s.eta.take(10) else "",
        if (s.billOfLading.isNotBlank()) "B/L ${s.billOfLading}" else "",
    ).filter { it.isNotBlank() }.joinToString(" • ")
    if (meta.isNotBlank()) Text(meta, color = purchaseMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)

    HorizontalDivider(thickness = 0.5.dp, color = purchaseHairline)

    // Row 3: cost figures
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
        // With a blank currency the template ends in a space, which trim removes, leaving only the
        // amount.
        PurchaseFigure("البضاعة", "${pMoney(s.goodsForeign)} ${s.currency.ifBlank { "" }}".trim(), Modifier.weight(1.2f))
        PurchaseFigure("التكلفة النهائية (ر.س)", pMoney(s.landedCost), Modifier.weight(1.2f), emphasize = true)
        // Locale.US forces a dot separator and three decimals, so 1.2 renders as 1.200 on any
        // device locale.
        PurchaseFigure("المعامل", "%.3f".format(Locale.US, s.costFactor), Modifier.weight(0.7f))
    }
}
