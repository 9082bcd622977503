/*
 * Renders editable tables of text cells: a multi-row grid editor and a single-row numeric line
 * editor, both built on DecisionGrid and the shared Dec card, field and colour helpers. Neither
 * composable keeps state of its own: every rename, cell edit, row add or row removal asks the
 * current grid for an updated DecisionGrid and hands it to onChange. The caller must store that
 * grid and pass it back in so the screen redraws. Column names come from grid.cols, and blank
 * names fall back to their 1-based position.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.DecisionGrid

// ----------------------------------------------------------------------------------------------
// Grid editor (rows x columns)
// ----------------------------------------------------------------------------------------------
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GridEditor(
    title: String,
    grid: DecisionGrid,
    onChange: (DecisionGrid) -> Unit,
    rowNote: (Int) -> String? = { null },
    highlightRow: Int? = null,
    rowWord: String = "незиэл",
    fixedRows: Boolean = false,
    note: String? = null,
    minRows: Int = 1,
) {
    DecCard {
        // The header comes first, then a shaded strip of column labels, then one block per row.
        GridHeader(title, rowWord, fixedRows, grid, onChange, note)
        // Column headers
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(DecFieldBg)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Reserves a fixed 70dp lead before the weighted column labels.
            Spacer(Modifier.width(70.dp))
            // A blank column name shows its 1-based index instead, so a blank third column reads
            // "3".
            grid.cols.forEachIndexed { c, col ->
                Text(
                    text = col.ifBlank { (c + 1).toString() },
                    modifier = Modifier.weight(1f),
                    color = DecMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,

                )
            }
            // A 34dp trailing space is added only when rows are fixed.
            if (fixedRows) Spacer(Modifier.width(34.dp))
        }
        HorizontalDivider(color = DecBorder)

        // The row index r is the key for renameRow, removeRow and set, so each lambda targets the
        // row as it stood in this grid.
        grid.rows.forEachIndexed { r, name ->
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A small dot marks the highlighted row
                    if (highlightRow == r) {
                        // A 50 percent corner radius turns the 8dp box into a round dot.
                        Box(Modifier.size(8.dp).clip(RoundedCornerShape(50)).background(DecGood))
                    }
                    // This gap is added only beside the dot, so rows without a highlight keep the
                    // name field flush left.
                    if (highlightRow == r) Spacer(Modifier.width(6.dp))
                    NameField(name, { onChange(grid.renameRow(r, it)) }, rowWord, Modifier.weight(1f))
                    // Removal is offered only while rows are editable and the count is above
                    // minRows. With minRows 1 and two rows the button shows; after one removal it
                    // hides.
                    if (!fixedRows && grid.rows.size > minRows) {
                        SmallIcon(Icons.Default.Close, "\u062d\u0630\u0641", {
                            onChange(grid.removeRow(r))
                        })
                    }
                }
                // The default rowNote returns null, so no note line is drawn.
                rowNote(r)?.let { Text(it, color = DecMuted, fontSize = 11.5.sp) }
                // At most three cells share a line. Five columns wrap as 3 then 2, each cell
                // weighted equally with a 90dp minimum.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    maxItemsInEachRow = 3,
                ) {
                    // Each cell reads grid.text(r, c), and an edit replaces the grid through
                    // set(r, c, value).
                    grid.cols.forEachIndexed { c, col ->
                        DecField(
                            col.ifBlank { (c + 1).toString() },
                            grid.text(r, c),
                            { onChange(grid.set(r, c, it)) },
                            Modifier.weight(1f).widthIn(min = 90.dp),
                        )
                    }
                }
            }

            // Dividers go only between rows, never after the last.
            if (r < grid.rows.lastIndex) HorizontalDivider(color = DecBorder)
        }

            // The new row is named from rowWord and the next count: with three rows it becomes
            // "rowWord 4".
            SmallIcon(Icons.Default.Add, "إضافة", {
                onChange(grid.addRow("$rowWord ${grid.rows.size + 1}"))
            })
        }
    }

/**
 * Draws the card title with its icon and optional note. On the right it shows the rowWord label
 * and separator only when rows are editable, then always the column count, and closes with a
 * divider.
 */
@Composable
private fun GridHeader(
    title: String,
    rowWord: String,
    fixedRows: Boolean,
    grid: DecisionGrid,
    onChange: (DecisionGrid) -> Unit,
    note: String?,
) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.TableChart, null, tint = DecPrimary, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(7.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = DecFg, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            note?.let { Text(it, color = DecMuted, fontSize = 11.5.sp) }
        }
        if (!fixedRows) {
            Text("$rowWord · ",
                color = DecMuted, fontSize = 11.sp)
        }
        Text("${grid.cols.size} دورة",
            color = DecMuted, fontSize = 11.sp)
    }
    HorizontalDivider(color = DecBorder)

}

/**
 * Draws the note line only when a note is given.
 */
@Composable
private fun LineEditorNote(note: String?) {
    note?.let { Text(it, color = DecMuted, fontSize = 11.5.sp) }
}
/**
 * Needs RowScope for its equal weight. It stacks a small label over a numeric field, and any edit
 * writes into row 0, column i of the line.
 */
@Composable
private fun RowScope.LineLabeledField(label: String, value: String, names: List<String>, onChange: (DecisionGrid) -> Unit, line: DecisionGrid, i: Int) {
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = DecMuted, fontSize = 10.5.sp)
        DecField(label = names.getOrElse(i) { "دورة ${i + 1}" }, value = value, onChange = { onChange(line.set(0, i, it)) }, numeric = true)

    }
}

/**
 * Builds the body of a line editor: icon, title with optional note, then one numeric field per
 * column in a wrapping flow. It must run inside a ColumnScope, and the line is treated as a single
 * row, so only row 0 is read or written.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.lineEditorContent(
    title: String,
    note: String?,
    names: List<String>,          // period names, one per column
    line: DecisionGrid,           // 1 row x N cols
    onChange: (DecisionGrid) -> Unit,
) {
    Icon(Icons.AutoMirrored.Filled.TrendingUp, null, tint = DecPrimary, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(7.dp))
    Column(modifier = Modifier.weight(1f)) {
        Text(title, color = DecFg, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        LineEditorNote(note)
    }
    FlowRow(
        modifier = Modifier.padding(14.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // When names is shorter than the column list, later fields get a fallback label built from
        // i + 1.
        for (i in line.cols.indices) {
            LineLabeledField(label = names.getOrElse(i) { "دورة ${i+1}" }, value = line.text(0, i),
                names = names, onChange = onChange, line = line, i = i)
        }
    }
}

/**
 * Wraps the line editor content in a DecCard, whose content lambda supplies the ColumnScope
 * receiver that lineEditorContent needs.
 */
@Composable
fun LineEditor(
    title: String,
    names: List<String>,
    line: DecisionGrid,
    onChange: (DecisionGrid) -> Unit,
    note: String? = null,
) {
    DecCard { lineEditorContent(title, note, names, line, onChange) }
}
