/*
 * Draws one project cost as a horizontal row: a paid icon, a two-line text column, and a delete
 * button shown only to users who may manage costs. Tapping delete does not remove anything here;
 * it only sets the shared deleting state through ProjectCostDeleteClick. Whatever reads that state
 * is what carries out the removal.
 */
package com.pelbevex.erp.feature.projects

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.ErpProjectCost
import com.pelbevex.erp.feature.common.money

private class ProjectCostRowContent(
    private val canManage: Boolean,
    private val cost: ErpProjectCost,
    private val deleting: MutableState<ErpProjectCost?>,
) {
    @Composable
    operator fun invoke(elevatedCard: ColumnScope) {
        // The 14dp padding inside a full-width row keeps the icon, text and button off the card's
        // edges, and CenterVertically lines up the one-line icon with the two-line text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Paid, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column all the width left after the icon and spacer, which
            // pushes the delete button to the row's far end.
            Column(modifier = Modifier.weight(1f)) {
                // The title line joins the cost type and the amount formatted by money, separated
                // by a bullet.
                Text("${cost.costType} • ${money(cost.amount)}", style = MaterialTheme.typography.titleMedium)
                // The detail line chains cost number, project number, reference and status; a
                // referenceNo that is empty or whitespace only is replaced by the fixed word in
                // the code, so that slot is never blank.
                Text(
                    "${cost.costNo} • ${cost.projectNo} • مرجع ${cost.referenceNo.ifBlank { "بدون" }} • ${cost.status}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Without manage rights no button is drawn, so the deleting state cannot be set from
            // this row.
            if (canManage) {
                IconButton(
                    onClick = ProjectCostDeleteClick(cost, deleting),
                ) {
                    Icon(Icons.Default.Delete, contentDescription = null)
                }
            }
        }
    }
}
