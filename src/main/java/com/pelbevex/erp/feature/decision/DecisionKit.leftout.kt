// Left out of DecisionKit.kt: repeated copies (a second dn, a first DecField, a first GridEditor built on helpers no file declares); one copy of each stays in DecisionKit.kt. Kept verbatim, commented out.
/*
package com.pelbevex.erp.feature.decision

// ---- DecisionKit.kt as merged from the first commit's pieces, lines 206-217, verbatim:
@Composable
fun DecField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier, numeric: Boolean = true) {
    OutlinedTextField(
        value = value,
        // numeric fields keep only digits and the decimal point
        onValueChange = { raw -> onChange(if (numeric) raw.filter { it.isDigit() || it == '.' } else raw) },
        modifier = modifier,
        singleLine = true, textStyle = TextStyle(color = DecInk, fontSize = 14.sp), label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.Decimal else KeyboardType.Text),
        shape = RoundedCornerShape(12.dp)
    )
}

// ---- DecisionKit.kt as merged from the first commit's pieces, lines 355-404, verbatim:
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

// ---- DecisionKit.kt as merged from the first commit's pieces, lines 883-909, verbatim:
fun dn(d: Double, digits: Int = 2): String {
    val neg = d < 0
    val x = abs(d)
    val raw = x.toString()
    val s = when {
        raw.contains(".") -> raw.trimEnd('0').trimEnd('.').ifEmpty { "0" }
        else -> raw
    }
    val only = s.replace(".", "").replace("-", "")
    // When every digit of the trimmed text is the same (for example 1.111 gives "1111"), the full
    // toString is kept instead of rounding, so 1.111 shows as "1.111" rather than "1.11".
    val allSame = only.length >= 2 && only.all { it == only.first() }
    val r = when {
        // Whole values below 1e15 print without decimals, so 42.0 becomes "42".
        x == Math.floor(x) && x < 1e15 -> x.toLong().toString()
        allSame -> x.toString()
        else -> {
            // Other values are rounded to digits places and trailing zeros are dropped: 3.14159
            // gives "3.14", and 2.5 gives "2.50" and then "2.5".
            val f = "%.${digits}f".format(x)
            if (f.contains(".")) f.trimEnd('0').trimEnd('.') else f
        }
    }
    // The sign is never printed as a minus; negatives are wrapped in parentheses, so -5.0 becomes
    // "(5)".
    return (if (neg) "(" + r + ")" else r)
}

*/
