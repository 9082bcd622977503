/*
 * Draws one unit group as a column: a head row for the unit, then one divider-separated row per
 * entry in kids. It keeps no state of its own; add, edit and delete taps only write a unit or code
 * into the caller's MutableState holders, which the caller then acts on.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.UnitDefinition
import com.pelbevex.erp.feature.purchases.purchaseHairline
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchaseSand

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

/** Quantity text of the units pages (up to 3 decimals). */
internal fun unitNum(v: Double): String = vNum(v)

/** Reads a typed quantity, accepting Arabic digits and comma decimals; null when it is no number. */
internal fun unitParse(raw: String): Double? = vParse(raw)

/** A small rounded label: strong (ink) for positive flags, danger for warnings. */
@Composable
internal fun UnitPill(label: String, strong: Boolean = false, danger: Boolean = false) {
    Surface(shape = RoundedCornerShape(50), color = when { danger -> MaterialTheme.colorScheme.errorContainer; strong -> purchaseInk; else -> purchaseSand }) {
        Text(label, Modifier.padding(horizontal = 9.dp, vertical = 3.dp), color = if (strong && !danger) Color.White else purchaseInk, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

@Composable
private fun UnitHeadRow(unit: UnitDefinition, uses: Int, childCount: Int, canManage: Boolean, onAddChild: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${unit.displayName} (${unit.symbol.ifBlank { unit.code }})", color = purchaseInk, fontWeight = FontWeight.Bold)
            Text("وحدة أساس • $childCount وحدة فرعية • $uses صنف", color = purchaseMuted, fontSize = 12.sp)
        }
        if (!unit.isActive) UnitPill("موقوفة", danger = true)
        if (canManage) {
            IconButton(onClick = onAddChild) { Icon(Icons.Default.Add, "وحدة فرعية") }
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, "تعديل") }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "حذف") }
        }
    }
}

@Composable
private fun UnitChildRow(unit: UnitDefinition, parentCode: UnitDefinition, canManage: Boolean, onEdit: () -> Unit, onDelete: () -> Unit) {
    Row(Modifier.padding(start = 28.dp, end = 14.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${unit.displayName} (${unit.symbol.ifBlank { unit.code }})", color = purchaseInk)
            Text("= ${unitNum(unit.conversionFactor)} × ${parentCode.displayName}", color = purchaseMuted, fontSize = 12.sp)
        }
        if (canManage) {
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, "تعديل") }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "حذف") }
        }
    }
}
