/*
 * Renders one report card inside a column: a bold name that is cut to one line, the two quantities
 * of the pair shown as first over second, a progress bar of their ratio, and a variance caption
 * coloured by sign.
 */
package com.pelbevex.erp.feature.manufacturing

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.pQty
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.ui.theme.toned

@Composable
private fun ColumnScope.Card(name: String, qty: Pair<Double, Double>, variance: Double) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(name, modifier = Modifier.weight(1f), color = purchaseInk, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("${pQty(qty.first)} / ${pQty(qty.second)}", color = purchaseInk, fontWeight = FontWeight.ExtraBold)
    }
    // A second value of zero or less gives an empty bar instead of a division by zero; otherwise,
    // for example, 30 of 120 gives 0.25.
    ProgressBar(if (qty.second <= 0.0) 0f else (qty.first / qty.second).toFloat())
    // Only a variance above zero gets the toned colour; zero and negative values stay muted.
    Text("انحراف المنجز ${pMoney(variance)}", color = if (variance > 0) toned(0xFFB42318) else purchaseMuted, fontSize = 12.sp)
}
