/*
 * Draws one unit group as a column: a head row for the unit, then one divider-separated row per
 * entry in kids. It keeps no state of its own; add, edit and delete taps only write a unit or code
 * into the caller's MutableState holders, which the caller then acts on.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.UnitDefinition
import com.pelbevex.erp.feature.purchases.purchaseHairline

/**
 * The child count shown in the head comes from childrenOf, while the rows drawn come from kids, so
 * the two are read independently.
 */
@Composable
internal fun UnitRowContent(
    unit: UnitDefinition,
    usage: Map<String, Int>,
    childrenOf: Map<String, List<UnitDefinition>>,
    canManage: Boolean,
    kids: List<UnitDefinition>,
    creatingUnder: MutableState<String?>,
    editing: MutableState<UnitDefinition?>,
    deleting: MutableState<UnitDefinition?>,
) {
    // A code missing from usage shows zero uses rather than failing.
    val uses = usage[unit.code] ?: 0
    // children are keyed by the lower-cased parent code
    val childCount = childrenOf[unit.code.lowercase()]?.size ?: 0

    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // ── group head ──
        UnitHeadRow(
            unit = unit,
            uses = uses,
            childCount = childCount,
            canManage = canManage,
            onAddChild = {
                creatingUnder.value = unit.code
            },
            onEdit = { editing.value = unit },
            onDelete = { deleting.value = unit },
        )
        // ── children ──
        for (child in kids) {
            // The divider comes before each child, so it also separates the head from the first
            // child; with empty kids only the head is drawn.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 14.dp),
                thickness = 0.8.dp,
                color = purchaseHairline,
            )
            // parentCode is given the parent UnitDefinition itself, not its code string.
            UnitChildRow(
                unit = child,
                parentCode = unit,
                canManage = canManage,
                onEdit = { editing.value = child },
                onDelete = { deleting.value = child },
            )
        }
    }
}
