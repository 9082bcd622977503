/*
 * Column-editing helpers for a DecisionGrid editor. Each one calls a grid method (rename, remove
 * or add a column) and passes the returned grid to onChange. The caller holds the grid state and
 * recomposes with whatever it receives.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.DecisionGrid

// One column header of the grid editor: an editable name, plus a remove button while more than minCols remain.
@Composable
private fun gridEditorRow(
    name: String,
    onChange: (DecisionGrid) -> Unit,
    grid: DecisionGrid,
    c: Int,
    colWord: String,
    minCols: Int,
) {
    Row(
        Modifier.padding(start = 10.dp, end = 2.dp).height(36.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each edit calls renameCol on the grid captured at this composition. The field's width is
        // kept between 40 and 140 dp.
        NameField(name, { onChange(grid.renameCol(c, it)) }, colWord, Modifier.widthIn(40.dp, 140.dp), false)
        // This keeps the column count at or above minCols. With minCols = 2, three columns show
        // the button and two hide it.
        if (grid.cols.size > minCols) {
            SmallIcon(Icons.Default.Close, "حذف") { onChange(grid.removeCol(c)) }
        }
    }
}

// Appends a new column named after colWord and its 1-based position.
private fun gridEditorAddColumn(onChange: (DecisionGrid) -> Unit, grid: DecisionGrid, colWord: String) {
    // With three columns and colWord "Column", the new column is named "Column 4".
    onChange(grid.addCol("$colWord ${grid.cols.size + 1}"))
}
