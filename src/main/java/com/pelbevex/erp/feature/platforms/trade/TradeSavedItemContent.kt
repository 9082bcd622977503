/*
 * Renders one saved trade item as a row with a 64 dp picture on the left, then its name, current
 * price and a one-line note. The note compares the current price with the price recorded when the
 * item was saved. The caller passes both prices, and the note picks a drop, rise or unchanged
 * message from them. A 0.0001 tolerance makes tiny floating-point differences count as unchanged.
 */
package com.pelbevex.erp.feature.platforms.trade

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import java.util.Locale

@Composable
internal fun ColumnScope.TradeSavedItemContent(
    item: TradeItem,
    then: Double,
    now: Double,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Box(modifier = Modifier.size(64.dp), contentAlignment = Alignment.TopStart) {
            // The first thumbnail is cropped to fill the rounded box; items with no thumbnails
            // fall back to a product tile of the same 64 dp size.
            if (item.thumbs.isNotEmpty()) {
                TradeThumb(item.thumbs.first(), Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)), cover = true)
            } else {
                TradeProductTile(item, 64.dp)
            }
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column whatever row width is left after the picture and
        // spacer.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(item.name, color = purchaseInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
            TradePrice(item, sz = 14)
            // Show the price movement since the item was saved.
            when {
                // Both prices must be positive, so the division below never divides by zero; for
                // example, then 200 and now 150 give (1 − 0.75) × 100 = 25.
                then > 0 && now > 0 && now < then - 0.0001 -> {
                    // The result is rounded to a whole percent with the US locale, so the digits
                    // do not follow the device locale.
                    val pct = ((1 - now / then) * 100).let { String.format(Locale.US, "%.0f", it) }
                    Text(
                        "انخفض $pct% منذ حفظته (كان ${tradeMoney(then, item.currency)})",
                        color = tradeGood,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // A rise only checks then, since now > then already makes now positive; no
                // percentage is shown for rises.
                then > 0 && now > then + 0.0001 -> {
                    Text(
                        "ارتفع منذ حفظته (كان ${tradeMoney(then, item.currency)})",
                        color = tradeBad,
                        fontSize = 11.5.sp,
                    )
                }
                else -> {
                    // This branch is reached when the prices differ by at most 0.0001, or when
                    // either price is not positive.
                    Text("السعر كما حفظته", color = purchaseMuted, fontSize = 11.5.sp)
                }
            }
        }
    }
}
