/*
 * Shared pieces for the decision screens: colour tokens, two number formatters, and card and title
 * layouts. The colour getters are composable, so they can only be read during composition.
 * DecTitle draws its text in DecInk, and DecCard stacks its content in a padded column on the
 * theme surface.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.DecisionGrid
import com.pelbevex.erp.ui.theme.toned
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.round
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// Colour tokens of the decision screens, toned for the current theme.
val DecPage: Color  @Composable get() = MaterialTheme.colorScheme.background
val DecInk: Color   @Composable get() = toned(0xFF1F1E1DL)
val DecMuted: Color @Composable get() = toned(0xFF65676BL)
val DecLine: Color  @Composable get() = toned(0xFFE4E2DCL)
val DecSand: Color  @Composable get() = toned(0xFFF1EEE7L)
val DecGood: Color  @Composable get() = toned(0xFF1E7A46L)
val DecBad: Color   @Composable get() = toned(0xFFB3261EL)
val DecAccent: Color @Composable get() = toned(0xFF1D5FA8L)

/** Format a number nicely (2500 -> "2,500", 0.1250 -> "0.13"). */
fun dn(v: Double, digits: Int = 2): String = when {
    // NaN and infinities are caught first so the rounding test below never sees them; negative
    // infinity also prints "∞" because isInfinite ignores sign.
    v.isNaN() -> "—"
    v.isInfinite() -> "∞"
    // Values within 1e-9 of a whole number print grouped with no decimals, so 2500.0 gives
    // "2,500". The 1e15 cap keeps round(v).toLong() far from Long overflow. Anything else keeps
    // digits decimals, so 1234.5 gives "1,234.50".
    abs(v - round(v)) < 1e-9 && abs(v) < 1e15 -> String.format(Locale.US, "%,d", round(v).toLong())
    else -> String.format(Locale.US, "%,.${digits}f", v)
}

/** Format a fraction as a percent with one decimal (0.125 -> "12.5%"). */
fun dp(v: Double): String = String.format(Locale.US, "%.1f%%", v * 100.0)

@Composable
fun DecCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
        // The caller's content runs in ColumnScope, so its children are spaced 8dp apart inside
        // the 14dp padding.
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
fun DecTitle(text: String, modifier: Modifier = Modifier, trailing: @Composable RowScope.() -> Unit = {}) {
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title all width the trailing slot leaves free, pushing trailing
        // content to the row's end.
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = DecInk, modifier = Modifier.weight(1f))
        trailing()
    }
}

/*
 * Small stateless Compose pieces for a decision screen: a muted note line, a recommendation card
 * with a fixed label, bold headline and bullet lines, and a problem card of bullets. Each composes
 * straight from its arguments.
 */
@Composable fun DecNote(text: String) = Text(text, color = DecMuted, fontSize = 12.sp, lineHeight = 18.sp)

@Composable
fun Verdict(headline: String, lines: List<String> = emptyList()) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = DecSand) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // The label and bullets reuse the ink color at alpha 0.7 and 0.88, so the full-opacity
            // headline stands out most.
            Text("التوصية", color = DecInk.copy(alpha = 0.7f), fontSize = 11.5.sp)
            Text(headline, color = DecInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 23.sp)
            // With the default empty list, only the label and headline show.
            lines.forEach { Text("• $it", color = DecInk.copy(alpha = 0.88f), fontSize = 12.5.sp, lineHeight = 19.sp) }
        }
    }
}

@Composable
fun Problems(list: List<String>) {
    // An empty list composes nothing, not even the card, so callers need not filter beforehand.
    if (list.isEmpty()) return
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = toned(0xFFFBE4E2)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            list.forEach { Text("• $it", color = DecBad, fontSize = 12.5.sp) }
        }
    }
}

/*
 * Three stateless Compose controls for the decision feature: a pill chip picker, a labelled switch
 * and a text field. None of them keeps its own state. Each shows the value the caller passes in
 * and reports changes through a callback, so the caller must store the new value and recompose for
 * the change to appear.
 */
/** Selectable pill chips in a horizontally scrolling row. */
@Composable
fun DecChips(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // Horizontal scrolling keeps every chip reachable when the options are wider than the screen.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Selection is matched by index, so duplicate labels stay distinct, and a selected value
        // outside the list (for example -1) highlights nothing.
        options.forEachIndexed { i, o ->
            val sel = i == selected
            // RoundedCornerShape(50) means 50 percent corners, which gives a pill. A click only
            // reports the index; the chip does not change until the caller passes it back as
            // selected.
            Surface(
                onClick = { onSelect(i) },
                shape = RoundedCornerShape(50),
                color = if (sel) DecInk else DecSand
            ) {
                Text(
                    o,
                    color = if (sel) MaterialTheme.colorScheme.surface else DecInk,
                    fontSize = 12.5.sp,
                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    modifier = Modifier.padding(horizontal = 13.dp, vertical = 7.dp)
                )
            }
        }
    }
}

@Composable
fun DecSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the label fill the leftover width, which pushes the switch to the row's
        // right end.
        Text(label, color = DecInk, fontSize = 13.5.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}


/*
 * Compose input widgets for editing decision data. DecField is a stateless outlined single-line
 * field that can filter input to numeric characters. DecNumber keeps its own draft text on top of
 * DecField and passes only parsed doubles upward. NameField is a borderless field with a hint
 * drawn under it, and SmallIcon is a compact icon button.
 */
/**
 * The caller owns the text. With numeric on, typing "1a2" reports "12" and the keyboard switches
 * to decimal; with it off, text passes through unchanged.
 */
@Composable
fun DecField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    numeric: Boolean = true,
) {
    Column(modifier) {
        OutlinedTextField(
            value = value,
            // Numeric fields keep only digits, '.' and '-'.
            onValueChange = { v -> onChange(if (numeric) v.filter { it.isDigit() || it == '.' || it == '-' } else v) },
            label = { Text(label, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            singleLine = true,
            isError = false,
            keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.Decimal else KeyboardType.Text),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Numeric field that keeps its own text, so partial input such as "12." stays as typed.
 * Valid numbers are reported upward on every change; the text is reset to the
 * canonical form only when [value] changes from outside. [DecisionGrid.numText]
 * gives the initial text.
 */
@Composable
fun DecNumber(
    label: String,
    value: Double,
    onValue: (Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The state is remembered without a key, so it is seeded from value only once and then
    // survives recompositions.
    var text by remember { mutableStateOf(DecisionGrid.numText(value)) }
    LaunchedEffect(value) {
        // Parsing the draft before comparing keeps equivalent text. For example, "12." parses to
        // 12.0, so a value of 12.0 leaves it alone, while an outside change to 5.0 replaces it
        // with numText(5.0).
        if (text.toDoubleOrNull() != value) text = DecisionGrid.numText(value)
    }
    // The draft is always stored, but onValue fires only when parsing succeeds. Inputs such as "",
    // "-" or "." leave the parent's value unchanged.
    DecField(
        label = label,
        value = text,
        modifier = modifier,
        onChange = { t ->
            text = t
            t.toDoubleOrNull()?.let(onValue)
        },
    )
}

/**
 * Borderless text field styled like plain text, showing [hint] while [value] is empty.
 */
@Composable
fun NameField(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    bold: Boolean = true,
) {
    BasicTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        textStyle = TextStyle(
            color = DecInk, fontSize = if (bold) 14.5.sp else 13.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        ),
        modifier = modifier,
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The hint is drawn under the inner field in the same top-start Box, so the cursor
                // appears over it.
                if (value.isEmpty()) Text(hint, color = DecMuted, fontSize = 13.sp)
                inner()
            }
        },
    )
}

@Composable
fun SmallIcon(icon: ImageVector, label: String, onClick: () -> Unit) {
    // A 34dp button holds an 18dp icon, and label serves as the content description.
    IconButton(onClick = onClick, modifier = Modifier.size(34.dp)) {
        Icon(icon, label, tint = MaterialTheme.colorScheme.outline, modifier = Modifier.size(18.dp))
    }
}

/*
 * Builds Compose controls for editing a DecisionGrid: a small tinted icon, a text button with a
 * plus icon, and a grid editor. GridEditor never changes the grid itself. Each edit goes to helper
 * functions along with the current grid and onChange, so the caller must keep the grid as state
 * and feed the new value back in. The fixedCols and fixedRows flags switch off adding columns and
 * rows.
 */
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


/*
 * Column-editing helpers for a DecisionGrid editor. Each one calls a grid method (rename, remove
 * or add a column) and passes the returned grid to onChange. The caller holds the grid state and
 * recomposes with whatever it receives.
 */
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

/*
 * Renders editable tables of text cells: a multi-row grid editor and a single-row numeric line
 * editor, both built on DecisionGrid and the shared Dec card, field and colour helpers. Neither
 * composable keeps state of its own: every rename, cell edit, row add or row removal asks the
 * current grid for an updated DecisionGrid and hands it to onChange. The caller must store that
 * grid and pass it back in so the screen redraws. Column names come from grid.cols, and blank
 * names fall back to their 1-based position.
 */
// ----------------------------------------------------------------------------------------------
// Grid editor (rows x columns)
// ----------------------------------------------------------------------------------------------
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GridEditor(
    title: String,
    grid: DecisionGrid,
    onChange: (DecisionGrid) -> Unit,
    rowWord: String = "незиэл",
    colWord: String = "عمود",
    rowNote: (Int) -> String? = { null },
    highlightRow: Int? = null,
    fixedRows: Boolean = false,
    fixedCols: Boolean = false,
    note: String? = null,
    minRows: Int = 1,
    minCols: Int = 1,
) {
    DecCard {
        // The header comes first, then a shaded strip of column labels, then one block per row.
        GridHeader(title, rowWord, fixedRows, grid, onChange, note)
        // Column names can be renamed, added and removed unless the columns are fixed.
        if (!fixedCols) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(horizontal = 14.dp)) {
                grid.cols.forEachIndexed { c, name ->
                    Surface(shape = RoundedCornerShape(10.dp), color = DecSand) { gridEditorRow(name, onChange, grid, c, colWord, minCols) }
                }
                AddButton(colWord) { gridEditorAddColumn(onChange, grid, colWord) }
            }
        }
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
            if (!fixedRows) SmallIcon(Icons.Default.Add, "إضافة", {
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

/*
 * Compose pieces for a decision screen. LineEditor shows one text field per entry of names, each
 * bound to a cell in row 0 of a DecisionGrid, and passes the grid returned by set to onChange, so
 * the caller holds the state. Kv draws one label/value row.
 */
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

/*
 * Renders label/value string pairs as a grid of rounded DecSand tiles, two per row, with each
 * label above its value; labels use DecMuted and values DecInk.
 */
// Lays out labelled figures in rows of up to two items each.
@Composable
fun Figures(items: List<Pair<String, String>>) = Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
) {
    // chunked(2) keeps the list order and splits five items into rows of 2, 2 and 1, while an
    // empty list gives no rows and an empty column.
    items.chunked(2).forEach { row ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tile has weight 1f, so two tiles split the row width evenly after the 8.dp gap.
            row.forEach { (l, v) ->
                Surface(
                    Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    color = DecSand,
                ) {
                    Column(
                        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The label is held to one line, and with no overflow set it is clipped
                        // rather than ellipsized.
                        Text(l, color = DecMuted, fontSize = 11.sp, maxLines = 1)
                        // The value's width is fixed by the tile's weight, so a long value ends in
                        // an ellipsis instead of wrapping.
                        Text(
                            v,
                            color = DecInk,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            /** Empty trailing slot keeps a lone item in a row at half width. */
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

/*
 * Plots a numeric series and a task schedule with Compose Canvas drawing. Curve joins (x, y) pairs
 * into a stroked path placed by curveX and curveY and can mark the point nearest a chosen x. Gantt
 * lays out one labelled row per task and hands each bar to drawGanttBar. All drawing uses the
 * current canvas pixel size, so shapes rescale with the layout.
 */
/**
 * Draws a 120dp-tall line chart whose x range runs from the first point's x to the last point's x,
 * so points outside that range land past the canvas edges.
 */
@Composable
fun Curve(points: List<Pair<Double, Double>>, best: Double?) {
    val ink = DecInk
    val accent = DecGood
    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
        // One point cannot form a segment, so empty and single-point lists draw nothing.
        if (points.size < 2) return@Canvas
        val x0 = points.first().first
        val x1 = points.last().first
        val lo = points.minOf { it.second }
        // A flat curve still gets a non-zero vertical range.
        val hi = points.maxOf { it.second }.let { if (it <= lo) lo + 1.0 else it }
        // The first point starts the path and each later point adds a straight segment, in list
        // order.
        val p = Path()
        points.forEachIndexed { i, (x, y) ->
            if (i == 0) {
                p.moveTo(curveX(x0, x1 - x0, x), curveY(lo, hi - lo, y))
            } else {
                p.lineTo(curveX(x0, x1 - x0, x), curveY(lo, hi - lo, y))
            }
        }
        drawPath(p, ink, style = Stroke(4f))
        // Marks the point whose x is nearest to the best value.
        if (best != null) {
            // On ties the first matching point wins, and the size check above means this is never
            // null here.
            val nearest = points.minByOrNull { abs(it.first - best) }
            if (nearest != null) {
                drawCircle(accent, 9f, Offset(curveX(x0, x1 - x0, nearest.first), curveY(lo, hi - lo, nearest.second)))
            }
        }
    }
}

/** Draws one schedule row as a bar scaled to [total]; rows in [critical] use the bad colour. */
private fun drawGanttBar(total: Double, critical: Set<Int>, i: Int, bad: Color, muted: Color, start: Double, length: Double, drawScope: DrawScope) {
    val width = drawScope.size.width
    val height = drawScope.size.height
    // Example: total 10, start 2, length 3 on a 200px canvas gives a bar from x 40 to 100. The bar
    // fills the middle 60% of the height and is at least 3px wide, so zero-length rows stay
    // visible.
    val on = bad.takeIf { i in critical } ?: muted
    drawScope.drawRect(on, topLeft = Offset((start / total.coerceAtLeast(1e-9) * width).toFloat(), (height * 0.2).toFloat()), size = Size(((length / total.coerceAtLeast(1e-9) * width).toFloat()).coerceAtLeast(3f), (height * 0.6).toFloat()))
}
@Composable
fun Gantt(rows: List<Triple<String, Double, Double>>, critical: Set<Int>, total: Double) {
    val bad = DecBad
    val ghost = DecMuted.copy(alpha = 0.5f)
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        rows.forEachIndexed { i, (name, start, length) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name, fontSize = 12.sp, color = DecInk, modifier = Modifier.width(92.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Keying remember on every value the draw reads rebuilds the lambda only when one
                // of them changes, so recomposition does not hand Canvas a new lambda each time.
                val onDraw: DrawScope.() -> Unit = remember(total, critical, i, bad, ghost, start, length) {
                    { drawGanttBar(total, critical, i, bad, ghost, start, length, this) }
                }
                Canvas(Modifier.weight(1f).height(14.dp), onDraw = onDraw)
            }
        }
    }
}

/**
 * Maps x0 to the left edge and x0 + span to the right edge, linearly.
 */
private fun DrawScope.curveX(x0: Double, span: Double, value: Double): Float =
    (((value - x0) / span) * size.width).toFloat()

/**
 * Maps lo to 95% of the height and lo + range to 5%, because screen y grows downward. For example,
 * height 100, lo 0, range 10 and value 5 give 100 - 45 - 5 = 50.
 */
private fun DrawScope.curveY(lo: Double, range: Double, value: Double): Float =
    (size.height - ((value - lo) / range) * size.height * 0.9 - size.height * 0.05).toFloat()

/*
 * Converts a task's start and duration into horizontal pixels in proportion to the chart's total
 * span, and fills the full height of the draw area.
 */
// Draws one Gantt row's bar, scaled against the chart total; rows on the critical path use the alert colour.
private fun DrawScope.drawGanttBar(
    maxFinish: Double,
    critical: Set<Int>,
    i: Int,
    bad: Color,
    muted: Color,
    es: Double,
    length: Double,
) {
    // Floors the divisor so a zero total cannot divide by zero.
    val m = maxFinish.coerceAtLeast(1e-9)
    val fillColor = if (i in critical) bad else muted
    val startX = (es / m * size.width).toFloat()
    // The 3px minimum keeps zero-length tasks visible: length 0 still draws 3px wide.
    val barW = (length / m * size.width).toFloat().coerceAtLeast(3f)
    drawRoundRect(
        color = fillColor,
        topLeft = Offset(startX, 0f),
        size = Size(barW, size.height),
        cornerRadius = CornerRadius(6f, 6f),
    )
}

/*
 * Formats numbers for decision screens and draws them as horizontal comparison bars. dn turns a
 * Double into short display text, pc gives a percentage share, and Bars draws one labelled row per
 * item. Each row's fill is scaled against the largest absolute value, and Bars uses dn as its
 * default formatter.
 */
/** دليل «قراءة الرقم» — مساعد اتخاذ القرار */


/**
 * Gives a as a percentage of b and returns 0 when b is zero, so pc(25.0, 200.0) is 12.5.
 */
fun pc(a: Double, b: Double, digits: Int = 2) = if (b != 0.0) (a / b) * 100.0 else 0.0

/* -------------------------------------------------------------
 * 5) أعمدة مقارنة أفقية
 * ------------------------------------------------------------- */
@Composable
fun Bars(items: List<Pair<String, Double>>, best: Int? = null, format: (Double) -> String = { dn(it) }) {
    // Falls back to 1.0 when the list is empty or every value is zero, so the width division below
    // never divides by zero.
    val maxAbs = (items.maxOfOrNull { abs(it.second) }?.takeIf { it > 0 } ?: 1.0)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items.forEachIndexed { i, (label, value) ->
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        label,
                        color = DecInk,
                        fontSize = 12.5.sp,
                        fontWeight = if (best == i) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Negative values are shown in DecBad whatever the best index is.
                    Text(format(value), color = if (value < 0) DecBad else DecInk, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(DecSand)
                ) {
                    // The fill width is abs(value) / maxAbs, clamped to at least 1% so zero still
                    // shows a sliver. With values 50 and -100, the first bar fills half the track
                    // and the second fills all of it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth((abs(value) / maxAbs).toFloat().coerceIn(0.01f, 1f))
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(4.dp))
                            .background(
                                when {
                                    // A negative value is coloured DecBad even at the best index,
                                    // because this branch is checked first.
                                    value < 0 -> DecBad
                                    best != null && i == best -> DecGood
                                    else -> DecMuted.copy(alpha = 0.55f)
                                }
                            )
                    )
                }
            }
        }
    }
}

/*
 * Draws two Compose canvas charts. LineChart places history and then forecast on one index axis
 * and scales every series to a shared value range that always includes zero. It shades the
 * confidence band, then strokes the dashed fit, the history and the forecast over it. Histogram
 * draws bars scaled to the largest count and marks zero when the bins span it.
 */
// Gráfico de histórico + pronóstico con banda de confianza y ajuste opcional (punteado).
@Composable
fun LineChart(
    history: List<Double>,
    forecast: List<Double>,
    lower: List<Double>,
    upper: List<Double>,
    fitted: List<Double?> = emptyList(),
) {
    val inkColor = DecInk
    val accentColor = DecAccent
    val accentBand = DecAccent.copy(alpha = 0.14f)
    val mutedDashed = DecMuted.copy(alpha = 0.6f)
    val gridColor = DecLine
    Canvas(Modifier.fillMaxWidth().height(180.dp)) {
        // The range spans all four lists, so the band and the forecast stay inside the chart.
        val all = history + forecast + lower + upper
        if (all.isEmpty()) return@Canvas
        // lo is at most 0; if every value equals lo, hi becomes lo + 1 so y never divides by zero.
        val lo = min(0.0, all.min()); val hi = all.max().let { if (it <= lo) lo + 1.0 else it }
        val n = history.size + forecast.size
        // Forecast index i sits at history.size + i on this shared axis.
        fun x(i: Int) = if (n <= 1) 0f else i * size.width / (n - 1)
        // Deja un 4 % de margen inferior y usa el 92 % de la altura para los valores.
        fun y(v: Double) = (size.height - ((v - lo) / (hi - lo) * size.height * 0.92 + size.height * 0.04)).toFloat()
        for (k in 0..3) { val yy = size.height * k / 3f; drawLine(gridColor, Offset(0f, yy), Offset(size.width, yy), strokeWidth = 1f) }
        if (forecast.isNotEmpty()) {
            // Banda: sube por `upper` y vuelve por `lower` en sentido inverso.
            val band = Path().apply {
                // The band starts at the last history point, so a non-empty forecast needs a
                // non-empty history.
                moveTo(x(history.size - 1), y(history.last()))
                upper.forEachIndexed { i, v -> lineTo(x(history.size + i), y(v)) }
                for (i in lower.indices.reversed()) lineTo(x(history.size + i), y(lower[i]))
                close()
            }
            drawPath(band, accentBand)
        }
        fun series(values: List<Pair<Int, Double>>, color: Color, width: Float, dashed: Boolean = false) {
            if (values.size < 2) return
            val p = Path().apply { values.forEachIndexed { i, (ix, v) -> if (i == 0) moveTo(x(ix), y(v)) else lineTo(x(ix), y(v)) } }
            drawPath(p, color, style = Stroke(width = width,
                pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(10f, 8f)) else null))
        }
        // Los huecos (null) del ajuste se omiten conservando su índice.
        series(fitted.mapIndexedNotNull { i, v -> v?.let { i to it } }, mutedDashed, 2f, dashed = true)
        series(history.mapIndexed { i, v -> i to v }, inkColor, 4f)
        // Prepending the last history point joins the forecast line to the end of the history
        // line.
        series(listOf(history.size - 1 to history.last()) + forecast.mapIndexed { i, v -> (history.size + i) to v }, accentColor, 4f)
    }
}

@Composable
fun Histogram(
    bins: List<Pair<Double, Int>>,
) {
    val goodColor = DecGood
    val badColor = DecBad
    val inkColor = DecInk
    Canvas(Modifier.fillMaxWidth().height(130.dp)) {
        if (bins.isEmpty()) return@Canvas
        // coerceAtLeast(1) keeps the divisor non-zero when every count is 0, so all bars are then
        // flat.
        val top = bins.maxOf { it.second }.coerceAtLeast(1)
        val w = size.width / bins.size
        bins.forEachIndexed { i, (low, c) ->
            val h = c.toFloat() / top * size.height * 0.95f
            // Colour follows each bin's lower bound, and the 1 px inset on each side leaves gaps
            // between bars.
            drawRect((if (low < 0.0) badColor else goodColor).copy(alpha = 0.75f),
                Offset(i * w + 1f, size.height - h), Size(w - 2f, h))
        }
        val lo = bins.first().first; val hi = bins.last().first
        // Línea del cero cuando el rango lo cruza.
        if (lo < 0.0 && hi > 0.0) {
            // Zero is interpolated between the first and last lower bounds across the bar centres:
            // bounds −2 and 2, width 500 and 5 bins (w = 100) give zx = 0.5 × 400 + 50 = 250.
            val zx = ((0.0 - lo) / (hi - lo) * (size.width - w) + w / 2f).toFloat()
            drawLine(inkColor, Offset(zx, 0f), Offset(zx, size.height), strokeWidth = 2f)
        }
    }
}

/** Colours of the grid editor: its field background, borders, icon accent and title text, toned for the theme. */
val DecFieldBg: Color @Composable get() = toned(0xFFF7F6F2L)
val DecBorder: Color @Composable get() = toned(0xFFE4E2DCL)
val DecPrimary: Color @Composable get() = toned(0xFF1D5FA8L)
val DecFg: Color @Composable get() = toned(0xFF1F1E1DL)
val decSoft: Color @Composable get() = toned(0xFF8A8C90L)

/** The icon of a decision method (DecisionCatalog key). */
fun methodIcon(method: String?): ImageVector = when (method) {
    "Matrix", "Games" -> Icons.Default.GridOn
    "Bayes" -> Icons.Default.Insights
    "Tree" -> Icons.Default.AccountTree
    "Ahp", "Topsis" -> Icons.Default.Balance
    "Lp", "Transport", "Assign" -> Icons.Default.Route
    "Project" -> Icons.Default.Timeline
    "Simulation", "Queue", "Markov" -> Icons.Default.Casino
    "Forecast" -> Icons.Default.ShowChart
    "Inventory" -> Icons.Default.Inventory2
    else -> Icons.Default.Lightbulb
}

/** A tappable row: icon, title and an optional subtitle. */
@Composable
fun DecRow(title: String, subtitle: String, icon: ImageVector, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Surface(modifier = modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surface) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = DecAccent, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = DecInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                if (subtitle.isNotBlank()) Text(subtitle, color = DecMuted, fontSize = 12.sp, maxLines = 2)
            }
        }
    }
}
