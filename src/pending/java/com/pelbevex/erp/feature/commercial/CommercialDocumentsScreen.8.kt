/*
 * Private building blocks for commercial document screens. A card lays out one document with its
 * party, number, status pill, optional detail and money total above actions the caller supplies.
 * Two helpers feed status shares into share bars and turn document lines into sourcing needs. The
 * functions share no state.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.CommercialLine
import com.pelbevex.erp.domain.sourcing.SourcingNeed
import com.pelbevex.erp.feature.common.money
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseStatusPill
import com.pelbevex.erp.feature.purchases.purchaseHairline
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.sales.ShareBars
import kotlin.Pair

@Composable
private fun ColumnScope.documentListShareBars(byStatus: List<Pair<String,Double>>, shown: List<Pair<*, DocFields>>) {
    // The bars are scaled by the summed totals of the shown documents, not by the sum of the
    // byStatus values.
    ShareBars(byStatus, shown.sumOf { it.second.total })
}

/**
 * Lines with zero or negative quantity are dropped, so quantities 3, 0 and -1 yield one need.
 */
private fun sourcingNeeds(lines: List<CommercialLine>): List<SourcingNeed> = lines
    .filter { it.quantity > 0 }
    .map { line -> SourcingNeed(line.productCode.ifBlank { line.productName }, line.productCode, line.productName, line.unit, line.quantity, line.unitPrice) }

@Composable
private fun DocumentCard(no: String, party: String, status: String, total: Double, detail: String, onClick: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit) {
    PurchaseCard(onClick = onClick) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank party shows the document number instead, so the title line is never
                // empty.
                Text(party.ifBlank { no }, color = purchaseInk, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(no, color = purchaseMuted, fontSize = 12.sp)
            }
            // A blank status shows a fixed default label instead.
            PurchaseStatusPill(status.ifBlank { "مسودة" })
        }
        // The detail text is skipped when blank and is capped at two lines.
        if (detail.isNotBlank()) Text(detail, color = purchaseMuted, fontSize = 12.5.sp, maxLines = 2)
        HorizontalDivider(thickness = .5.dp, color = purchaseHairline)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the total take the spare width and pushes the actions to the row's
            // end.
            Text("${money(total)} ر.س", Modifier.weight(1f), color = purchaseInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            actions()
        }
    }
}
