/*
 * Renders an expandable summary card for one cost center. CenterCard shows an icon, name, subtitle
 * and total, and toggles a breakdown when the card is tapped. The breakdown is built from CcRow
 * label/value lines that share one layout. The "kind" string selects the icon and subtitle, and
 * everything else displayed is read straight from a CenterResult.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Factory
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Support
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseLine
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePrimary

/**
 * One label/value line. The title takes the remaining width through weight(1f), and the value sits
 * in a fixed 110dp column aligned right, so the figures of every row line up. The strong flag
 * raises the size from 12.5sp to 13.5sp and makes the text bolder. The tint colours only the
 * value.
 */
@Composable private fun CcRow(title: String, value: Double, strong: Boolean = false, tint: Color = purchaseInk) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), color = purchaseInk, fontSize = if (strong) 13.5.sp else 12.5.sp, fontWeight = if (strong) FontWeight.SemiBold else FontWeight.Normal)
        // The text direction is forced to left-to-right so that the money(...) text keeps its
        // character order under a right-to-left locale, while TextAlign.Right still pins it to the
        // end of the row.
        Text(money(value), modifier = Modifier.width(110.dp), color = tint, fontSize = if (strong) 13.5.sp else 12.5.sp, fontWeight = if (strong) FontWeight.Bold else FontWeight.Normal, textAlign = TextAlign.Right, style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr))
    }
}

@Composable
internal fun CenterCard(r: CenterResult, kind: String) {
    // The expanded flag lives only in this composition, so each card opens independently and
    // starts collapsed.
    var open by remember { mutableStateOf(false) }
    // The whole card is the tap target, and each tap flips open.
    PurchaseCard(onClick = { open = !open }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the exact string "capacity" gets the factory icon; any other kind, including an
            // unexpected value, falls back to the support icon.
            Icon(if (kind == "capacity") Icons.Outlined.Factory else Icons.Outlined.Support, null, tint = purchasePrimary, modifier = Modifier.size(28.dp))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(r.name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold, color = purchaseInk, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // A capacity center's subtitle also appends r.deptsCount; other kinds show a
                // single fixed label with no count.
                Text(if (kind == "capacity") t("production_capacity_cc") + " · " + t("depts_label") + ": " + r.deptsCount else t("operational_cc"), fontSize = 11.sp, color = purchaseMuted, fontWeight = FontWeight.Bold)
            }
            Text(money(r.total), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = purchasePrimary)
        }
        // The breakdown grows and shrinks vertically instead of appearing abruptly, which keeps
        // the cards below from jumping.
        AnimatedVisibility(open, enter = expandVertically(), exit = shrinkVertically()) {
            Column(Modifier.padding(top = 10.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                HorizontalDivider(color = purchaseLine)
                CcRow(t("cc_direct_wages"), r.wages)
                CcRow(t("cc_benefits"), r.benefits)
                CcRow(t("labor_cost"), r.labor, strong = true)
                CcRow(t("raw_material_mfg"), r.raw)
                CcRow(t("mfg_overhead"), r.overhead)
                CcRow(t("total_cost"), r.total, strong = true, tint = purchasePrimary)
                CcRow(t("units_produced"), r.units)
                CcRow(t("cost_per_unit"), r.perUnit, strong = true)
                CcRow(t("depts_label"), r.deptsCount)
            }
        }
        Spacer(Modifier.height(6.dp))
        // The arrow points up while the card is open. Modifier.align with a horizontal alignment
        // compiles only inside a ColumnScope, so PurchaseCard's content lambda is column-scoped.
        Icon(if (open) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown, null, tint = purchaseMuted, modifier = Modifier.size(18.dp).align(Alignment.CenterHorizontally))
    }
}
