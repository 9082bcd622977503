/*
 * Builds Compose controls for editing a DecisionGrid: a small tinted icon, a text button with a
 * plus icon, and a grid editor. GridEditor never changes the grid itself. Each edit goes to helper
 * functions along with the current grid and onChange, so the caller must keep the grid as state
 * and feed the new value back in. The fixedCols and fixedRows flags switch off adding columns and
 * rows.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.data.model.DecisionGrid

/**
 * The label is also the content description, so screen readers announce the icon by it.
 */
@Composable
internal fun smallIconContent(icon: ImageVector, label: String) {
    Icon(
        icon,
        contentDescription = label,
        modifier = Modifier.size(18.dp),
        tint = DecMuted,
    )
}

@Composable
fun AddButton(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 8.dp)) {
        // The description is null because the text next to the icon already names the button.
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(17.dp), tint = DecInk)
        Spacer(Modifier.width(4.dp))
        Text(label, color = DecInk, fontSize = 13.sp)
    }
}

@Composable
fun GridEditor(
    title: String,
    grid: DecisionGrid,
    onChange: (DecisionGrid) -> Unit,
    rowWord: String,
    colWord: String,
    fixedCols: Boolean = false,
    fixedRows: Boolean = false,
    minRows: Int = 1,
    minCols: Int = 1,
    highlightRow: Int? = null,
    rowNote: (Int) -> String? = { null },
) {
    DecCard {
        DecTitle(title)

        // Columns
        if (!fixedCols) {
            // The heading is colWord with a fixed suffix added to it.
            Text("$colWord${"ات"}", color = DecMuted, fontSize = 11.5.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                grid.cols.forEachIndexed { c, colName ->
                    Surface(shape = RoundedCornerShape(10.dp), color = DecSand) {
                        gridColumnChip(colName, onChange, grid, c, colWord, minCols)
                    }
                }
                // The add button sits inside the FlowRow, so it wraps with the column chips.
                AddButton(colWord) { gridAddColumn(onChange, grid, colWord) }
            }
        }
    }

    // Rows
    grid.rows.forEachIndexed { r, rowName ->
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            // Every row is drawn below the card in its own full-width surface. The row index r
            // goes along with highlightRow and rowNote so that they can be matched to this row.
            gridRowContent(rowNote, r, highlightRow, rowName, onChange, grid, rowWord, fixedRows, minRows)
        }
    }
    // Existing rows still show when fixedRows is true; only the add button is hidden.
    if (!fixedRows) {
        AddButton(rowWord) { gridAddRow(onChange, grid, rowWord) }
    }
}
