/*
 * Renders one freight quote as a single row: a tinted icon badge for the shipping mode, then the
 * mode label with optional tags, the transit and chargeable-weight line and an optional insurance
 * line, then the USD total at the end. The caller passes the cheapest and fastest mode keys, and
 * each tag shows only when the quote's mode equals that key.
 */
package com.pelbevex.erp.feature.platforms.trade

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.ceil

import com.pelbevex.erp.data.model.PL
import com.pelbevex.erp.feature.purchases.getPurchaseInk
import com.pelbevex.erp.feature.purchases.getPurchaseMuted

@Composable
fun TradeShippingQuoteContent(quote: FreightQuote, cheapest: String, fastest: String) {
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(12.dp))
                .background(tradeAccent.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center
        ) {
            // A null content description leaves the icon out of accessibility output, so the mode
            // is announced only through the label text.
            Icon(modeIcon(quote.mode), null, Modifier.size(22.dp), tint = tradeAccent)
        }
        Spacer(Modifier.width(10.dp))
        // Weight 1f lets the details column take all leftover width, which pushes the total to the
        // row's far edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(choiceText(PL.tradeModelsServices, quote.mode), color = getPurchaseInk(), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // The two checks are independent, so a mode that is both cheapest and fastest
                // shows both tags.
                if (quote.mode == cheapest) TradeTag("الأوفر", tradeGood)
                if (quote.mode == fastest) TradeTag("الأسرع", tradeBlue)
            }
            // Chargeable weight is rounded up before formatting, so 12.3 kg is shown as 13; the
            // day range prints its first and last values, such as 3–7.
            Text("${quote.days.first}–${quote.days.last} يومًا تقريبًا • الوزن المحتسب ${tradeQty(ceil(quote.chargeableKg))} كجم", color = getPurchaseMuted(), fontSize = 11.5.sp)
            // The insurance line appears only for a positive amount; zero or negative hides it.
            if (quote.insurance > 0) Text("يشمل التأمين ${tradeMoney(quote.insurance, "USD")}", color = getPurchaseMuted(), fontSize = 11.sp)
        }
        Text(tradeMoney(quote.total, "USD"), color = getPurchaseInk(), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
    }
}
