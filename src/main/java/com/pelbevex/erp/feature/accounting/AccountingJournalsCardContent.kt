/*
 * Lays out one summary row: the name and entry count take the first, flexible part, followed by
 * the debit figure and the summed credits. Each figure sits in its own fixed 86dp column.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted

/**
 * Debit arrives already computed, while the credit total is recomputed from list on every
 * composition.
 */
internal class AccountingJournalsCardContent(
    private val debit: Double,
    private val list: List<JournalEntry>,
    private val name: String,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives this column all width left after the two 86dp amounts, so long names
            // shrink here instead of the figures.
            Column(Modifier.weight(1f)) {
                Text(
                    this@AccountingJournalsCardContent.name, color = purchaseInk, fontSize = 14.5.sp,
                    fontWeight = FontWeight.Bold
                )
                // The count is list.size, so an empty list shows 0 even if debit is non-zero.
                Text("${this@AccountingJournalsCardContent.list.size} قيد", color = purchaseMuted, fontSize = 12.sp)
            }
            Amount(
                this@AccountingJournalsCardContent.debit, Modifier.width(86.dp), color = InColor,
                size = 13, align = TextAlign.Right
            )
            // The credits of every line are summed, 0.0 for an empty list; entries of 100.0 and 50.5 show
            // 150.5.
            Amount(
                this@AccountingJournalsCardContent.list.sumOf { e -> e.lines.sumOf { it.credit } }, Modifier.width(86.dp),
                color = OutColor, size = 13, align = TextAlign.Right
            )
        }
    }
}
