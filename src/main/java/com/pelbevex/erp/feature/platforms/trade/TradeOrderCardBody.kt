/*
 * Draws one milestone row in a trade order card: a numbered badge, the title and trigger, then the
 * amount and a status chip. A Dispute button appears only in some cases. Tapping it writes into
 * disputeOn, which the caller owns. This body only ever sets that state.
 */
package com.pelbevex.erp.feature.platforms.trade

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.data.model.PL
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage

/**
 * record is the milestone being shown. order is used only for its Currency, so every milestone
 * amount is formatted in its parent order's currency.
 */
@Composable
internal fun ColumnScope.TradeOrderCardBody(
    record: SyncedRecord,
    ctx: TradeContext,
    order: SyncedRecord,
    disputeOn: MutableState<SyncedRecord?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(26.dp).clip(CircleShape).background(purchasePage),
            contentAlignment = Alignment.Center,
        ) { Text(record.int("Seq").toString(), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(8.dp))
        // Weight 1f gives this column all the width left after the 26 dp badge and the 8 dp gap,
        // which pushes the amount column to the right edge.
        Column(Modifier.weight(1f)) {
            Text(
                record.get("Title"),
                color = purchaseInk,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Trigger is shown through PL.tradeModelsTriggers and kept to one ellipsized line, so
            // long labels never make the row taller.
            Text(
                choiceText(PL.tradeModelsTriggers, record.get("Trigger")),
                color = purchaseMuted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                tradeMoney(record.number("Amount"), order.get("Currency")),
                color = purchaseInk,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
            )
            // One Status value sets both the chip label, through MilestoneStatuses, and its grade,
            // through goodness.
            StatusChip(choiceText(MilestoneStatuses, record.get("Status")), goodness(record.get("Status")))
        }
    }
    // Disputes are offered only for funded or delivered milestones and when the current user is known.
    if (setOf("funded", "delivered").contains(record.get("Status")) && ctx.me != null) {
        // Keyed on record, so the action is rebuilt only when the milestone changes and not on
        // every recomposition.
        val open = remember(record) { DisputeOpenAction(record, disputeOn) }
        TextButton(open) { Text("Dispute") }
    }
}
