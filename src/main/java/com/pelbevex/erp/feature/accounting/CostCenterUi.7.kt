/*
 * Renders one cost center's profit-and-loss card inside the caller's column. A header row shows
 * the center's name, a summary line, its signed result and a chevron. Below it, a fixed five-line
 * breakdown is drawn through CcRow. When the shared open flag is true, the card also lists the
 * center's top accounts and its per-operation totals. The flag is only read here, and the chevron
 * mirrors it.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.finance.FinFormat
import com.pelbevex.erp.feature.purchases.getPurchaseHairline
import com.pelbevex.erp.feature.purchases.getPurchaseInk
import com.pelbevex.erp.feature.purchases.getPurchaseMuted

// ---- لوحة مراكز التكلفة (البطاقة) ----

@Composable
fun centerCardContent(
    center: CenterResult,
    kind: String,
    openState: MutableState<Boolean>,
    purchaseCard: ColumnScope
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives this column all the spare width, so the result and chevron keep only
        // their natural size beside it.
        Column(Modifier.weight(1f)) {
            Text(
                center.name,
                color = if (center.assigned) getPurchaseInk() else getOutColor(),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            // Blank parts are dropped before joining with bullets. The margin shows only when
            // revenue exceeds 0.005, which avoids a percentage over near-zero revenue; with an
            // empty kind and zero revenue the line is just the entry count.
            val summary = listOf(
                kind,
                "${center.entries} قيد",
                if (center.revenue > 0.005) "الهامش " + FinFormat.percent(
                    center.result,
                    center.revenue
                ) else ""
            )
                .filter { it.isNotBlank() }.joinToString(" • ")
            Text(
                summary,
                color = getPurchaseMuted(),
                fontSize = 12.sp
            )
        }
        // Forcing left-to-right keeps the minus sign and digits in order inside the right-to-left
        // layout.
        Text(
            money(center.result),
            color = if (center.result < 0) getOutColor() else getInColor(),
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold,
            style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr)
        )
        val chev = if (openState.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore
        Icon(chev, contentDescription = null, tint = getPurchaseMuted())
    }
    HorizontalDivider(color = getPurchaseHairline())
    CcRow("الإيرادات", center.revenue, false, getInColor())
    // Cost of sales and operating expenses are negated so they read as deductions; the boolean is
    // true only for the gross and final subtotal rows.
    CcRow("تكلفة المبيعات", -center.cogs, false, getOutColor())
    CcRow("مجمل الربح", center.gross, true)
    CcRow("المصروفات التشغيلية", -center.opex, false, getOutColor())
    CcRow(
        if (center.assigned) "مساهمة المركز" else "النتيجة", center.result,
        true, if (center.result < 0) getOutColor() else getInColor()
    )

    // Each detail section and its heading are skipped when its list is empty.
    if (openState.value) {
        if (center.top.isNotEmpty()) {
            Text(
                "أهم الحسابات",
                color = getPurchaseMuted(),
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
            // Each element is destructured as a name and amount pair.
            center.top.forEach { (name, amt) -> CcRow(name, amt) }
        }
        if (center.labels.isNotEmpty()) {
            Text(
                "حسب العملية التي رحّلتها",
                color = getPurchaseMuted(),
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
            center.labels.forEach { (name, amt) -> CcRow(name, amt) }
        }
    }
}
