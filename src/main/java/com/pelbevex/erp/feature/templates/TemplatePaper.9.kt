/*
 * Renders a sample preview of a document template's items table and fills each cell with demo
 * values. ItemsTable picks columns, widths and a style, then draws a header row and sample rows.
 * Each cell's text comes from sampleCell, which matches keywords in the column name against the
 * row index and document kind. Statements use fixed four-row lists, and other kinds use the six
 * SampleItems rows, so the row count in ItemsTable must stay within those bounds.
 */
package com.pelbevex.erp.feature.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.pelbevex.erp.data.model.DocumentTemplate

/**
 * Each triple holds a name, a quantity and a unit price, and sampleCell reads them by row index.
 */
private val SampleItems = listOf(
    Triple("كاميرا زابيوس ZPG", 2, 450000.0),
    Triple("بلك مواتير نيسان", 5, 782000.0),
    Triple("طرمبات غسيل نيسان Ap000", 3, 29500.0),
    Triple("سلايدر بلك نيسان", 3, 234000.0),
    Triple("طرمبة ماتور شفروليه", 6, 35100.0),
    Triple("شحن", 1, 3000.0),
)

/**
 * Thin neutral colour for the grid border and the separators under each row.
 */
private val Hair = Color(0xFFD6DAE0)

/** Lays out the header row and the sample item rows of the template's items table. */
@Composable
private fun Pen.ItemsTable(t: DocumentTemplate, info: DocInfo) {
    // Only "lines", "striped" and "grid" change the look; any other value gets the filled accent
    // header with row separators but no border.
    val style = t.d("table", "grid")
    // Columns come from the template, or from info when the template has none, and are capped at
    // eight.
    val cols = (t.columns.ifEmpty { info.columns }).take(8)
    // Description-like columns get a wider share of the row.
    val weights = cols.map { if (it.contains("صنف") || it.contains("بيان") || it.contains("وصف")) 2.6f else 1f }
    // Four statement rows match the four-entry lists in sampleCell, and other kinds show all six
    // items; a larger count would index past those lists.
    val total = if (info.kind == DocKind.Statement) 4 else SampleItems.size

    val headBg = when (style) { "lines" -> Color.Transparent; else -> accent }
    val headFg = if (style == "lines") accent else Color.White
    val border = if (style == "grid") Modifier.border(u * 0.12f, Hair) else Modifier

    Column(Modifier.fillMaxWidth().then(border)) {
        Row(
            Modifier.fillMaxWidth().background(headBg).padding(vertical = u * 1.1f)
        ) {
            cols.forEachIndexed { i, c ->
                T(c, 0.78f, FontWeight.Bold, headFg, if (i == 0) TextAlign.Start else TextAlign.Center,
                    Modifier.weight(weights[i]).padding(horizontal = u * 0.8f), 1)
            }
        }
        // The "lines" style replaces the filled header with an accent bar under it.
        if (style == "lines") Box(Modifier.fillMaxWidth().height(u * 0.35f).background(accent))

        repeat(total) { i ->
            val rowBg = if (style == "striped" && i % 2 == 1) accent.copy(alpha = 0.06f) else Color.Transparent
            Row(
                Modifier.fillMaxWidth().background(rowBg).padding(vertical = u * 1.0f)
            ) {
                cols.forEachIndexed { ci, c ->
                    val v = sampleCell(c, i, info.kind)
                    T(v, 0.8f,
                        align = if (ci == 0) TextAlign.Start else TextAlign.Center,
                        modifier = Modifier.weight(weights[ci]).padding(horizontal = u * 0.8f),
                        lines = 1)
                }
            }
            // Striped rows rely on alternating backgrounds, so only the other styles draw a
            // separator.
            if (style != "striped") Box(Modifier.fillMaxWidth().height(u * 0.12f).background(Hair))
        }
    }
}

/** قيمة تجريبية لكل خلية حسب اسم العمود والصف والنوع. */
fun sampleCell(column: String, i: Int, kind: DocKind): String {
    if (kind == DocKind.Statement) {
        // Even rows get "-" and odd rows get "+", used only by the fallback branch.
        val sign = if (i % 2 == 0) "-" else "+"
        // Branches are tried in order, so a column name holding several keywords takes the first
        // match.
        return when {
            column.contains("التاريخ") -> "0${7 + i}-11"
            column.contains("البيان") -> listOf("رصيد أول المدة", "فاتورة شراء INV-2041", "سند قبض CR-512", "فاتورة مبيعات S-0080")[i]
            column.contains("مدين") -> if (i % 2 == 0) "0.00" else "3,500.00"
            column.contains("دائن") -> if (i % 2 == 0) "8,500.00" else "0.00"
            column.contains("الرصيد") -> listOf("8,500.00 - (دائن)", "13,150.00 - (مدين)", "4,650.00 - (مدين)", "8,150.00 - (مدين)")[i]
            else -> "$sign 3,500"
        }
    }
    // Requires i below SampleItems.size, which is six.
    val (name, q, price) = SampleItems[i]
    val total = (q * price)
    // Tax is 14% of quantity times price, so row 0 gives 900000 and 126000, and the total column
    // shows 1026000.00.
    val tax = total * 0.14
    return when {
        column.contains("صنف") || column.contains("وصف") || column.contains("بيان") -> name
        column.contains("كمية") -> q.toString()
        column.contains("سعر") -> "%.2f".format(price)
        column.contains("خصم") -> "0.00%"
        column.contains("ض.ق.م") || column.contains("ضريبة") -> "%.2f".format(tax)
        // This column shows tax only on rows 0 and 3 and zero elsewhere.
        column.contains("( ض )") -> if (i % 3 == 0) "%.2f".format(tax) else "0.00"
        column.contains("إجمالي") || column.contains("مستحق") -> "%.2f".format(total + tax)
        else -> "0.00"
    }
}
