/*
 * Compose pieces for a decision screen. LineEditor shows one text field per entry of names, each
 * bound to a cell in row 0 of a DecisionGrid, and passes the grid returned by set to onChange, so
 * the caller holds the state. Kv draws one label/value row.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.DecisionGrid

@Composable
internal fun LineEditor(
    title: String,
    note: String?,
    names: List<String>,
    line: DecisionGrid,
    onChange: (DecisionGrid) -> Unit,
) {
    DecCard {
        DecTitle(title)
        if (note != null) DecNote(note)
        // يلتف تلقائياً في شاشة صغيرة، بثلاثة حقول على الأكثر في كل صف.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            maxItemsInEachRow = 3,
        ) {
            // Index i is the column. A blank label shows its 1-based position, so index 2 shows
            // "3". The lambda is keyed on line, so it always edits the current grid.
            names.forEachIndexed { i, label ->
                DecField(
                    label = label.ifBlank { (i + 1).toString() },
                    value = line.text(0, i),
                    onChange = remember(onChange, line, i) { { new: String -> onChange(line.set(0, i, new)) } },
                    modifier = Modifier.weight(1f).widthIn(min = 90.dp),
                )
            }
        }
    }
}

@Composable
internal fun Kv(label: String, value: String, strong: Boolean = false, tint: Color? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the label take the spare width, pushing the value to the row's end.
        Text(label, Modifier.weight(1f), color = DecMuted, fontSize = 13.sp)
        // A non-null tint replaces DecInk, and strong raises both size and weight.
        Text(value, color = tint ?: DecInk,
            fontSize = if (strong) 15.sp else 13.5.sp,
            fontWeight = if (strong) FontWeight.ExtraBold else FontWeight.SemiBold)
    }
}
