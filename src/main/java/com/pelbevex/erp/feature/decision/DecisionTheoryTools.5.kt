/*
 * Renders one editable node row of a decision tree stored in a DecisionGrid. The row index
 * identifies the node, column 1 holds its kind, column 2 its branch probability and column 3 its
 * branch cash. Every edit builds a new grid through renameRow or set and passes it to
 * treeToolUpdate together with the case and callback. Removing and adding nodes go through
 * treeToolRemove and treeToolAdd instead.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.decision.TreeKind
import com.pelbevex.erp.data.model.DecisionCase
import com.pelbevex.erp.data.model.DecisionGrid

// One tree row of the decision tool: the node's symbol, its name and value, a remove
// control for nodes with a parent, the kind chips, and the branch fields and add button.
// Kinds: 0 = decision, 1 = chance, 2 = outcome.
@Composable
private fun TreeNode(
    grid: DecisionGrid, decisionCase: DecisionCase, onCase: (DecisionCase) -> Unit,
    index: Int, kind: Int, chosen: Boolean, values: Map<String, Double>, parent: Int, parentKind: Int,
) {
    // The probability field appears only when the parent is a chance node (kind 1), because
    // branches under decision nodes carry no probability.
    val isChanceChild = parentKind == 1

    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val symbol = when (kind) {
                0 -> "\u25fc"
                1 -> "\u25cf"
                else -> "\u25c0"
            }
            // When the node is chosen, both its symbol and its value are drawn in decGood.
            Text(symbol, color = if (chosen) decGood else decMuted, fontSize = 14.sp)
            Spacer(Modifier.width(6.dp))
            NameField(
                grid.rows[index],
                { treeToolUpdate(onCase, decisionCase, grid.renameRow(index, it)) },
                "اسم", Modifier.weight(1f),
            )
            // Computed values are keyed by the row index as a string, so a node with no entry in
            // the map shows no value.
            values[index.toString()]
                ?.let { Text(dn(it), color = if (chosen) decGood else decInk, fontSize = 12.5.sp, fontWeight = FontWeight.Bold) }
            // A negative parent marks the root, and the root's row gets no remove control.
            if (parent >= 0) {
                SmallIcon(Icons.Default.Close, "حذف") { treeToolRemove(index, grid, onCase, decisionCase) }
            }
        }

        // The selected chip position is stored as the kind number, so the order of
        // TreeKind.entries must match 0, 1 and 2.
        DecChips(TreeKind.entries.map { it.title }, kind) {
            treeToolUpdate(onCase, decisionCase, grid.set(index, 1, it.toString()))
        }
        // Branch fields: probability (only under a chance node) and cash at the branch (+/−)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            if (isChanceChild) {
                DecField("الاحتمال", grid.text(index, 2),
                    { treeToolUpdate(onCase, decisionCase, grid.set(index, 2, it)) }, Modifier.weight(1f))
            }
            DecField("نقد عند الفرع (+/−)", grid.text(index, 3),
                { treeToolUpdate(onCase, decisionCase, grid.set(index, 3, it)) }, Modifier.weight(1f))
        }

        // Outcome nodes (kind 2) are leaves and get no add button. Decision and chance nodes get
        // differently labelled buttons.
        if (kind != 2) {
            AddButton(if (kind == 0) "بديل" else "نتيجة محتملة") {
                treeToolAdd(grid, kind, index, onCase, decisionCase)
            }
        }
    }
}
