/*
 * Renders a thermal-receipt preview page from a document template as a vertical stack of header,
 * party, table, totals, extras and footer sections. Each section is wrapped in a PartBox keyed by
 * its section name, and the selected key and the optional onPart callback are passed through
 * unchanged. Dashed perforation strips follow the first three sections. Template switches
 * (showCompanyLogo, showVatDetails, showQr) and string-keyed options read through t.d and t.flag
 * decide which lines appear, while the party and totals blocks show fixed sample values.
 */
package com.pelbevex.erp.feature.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.pelbevex.erp.data.model.DocumentTemplate

private val SampleItems = emptyList<Triple<String, Int, Double>>()

private val Ink = Color.Black
private val Muted = Color.Black
private val Hair = Color.Black

@Composable
private fun ColumnScope.ThermalPage(
    t: DocumentTemplate,
    pen: Pen,
    info: DocInfo,
    company: String,
    selected: String,
    onPart: ((String) -> Unit)?,
) {
    // Perforation.
    val tear: @Composable () -> Unit = {
        androidx.compose.foundation.Canvas(Modifier.fillMaxWidth().height(pen.u * 2f)) {
            // Drawing at half the canvas height centres the 2-pixel dashed line (8 on, 6 off) in a
            // strip that is pen.u * 2 tall.
            val y = size.height / 2f
            drawLine(
                Color(0xFF9AA0A6),
                Offset(0f, y),
                Offset(size.width, y),
                2f,
                pathEffect = androidx.compose.ui.graphics.PathEffect
                    .dashPathEffect(floatArrayOf(8f, 6f)),
            )
        }
    }

    PartBox("header", selected, onPart, pen.u) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            if (t.showCompanyLogo) {
                pen.Logo(company, 12f)
                Spacer(Modifier.height(pen.u * 1.5f))
            }
            pen.T(company, 1.25f, FontWeight.Bold, align = TextAlign.Center)
            pen.T(brandAddress(), 0.85f, color = Muted, align = TextAlign.Center)
            if (t.showVatDetails) pen.T(brandTax(), 0.85f, color = Muted, align = TextAlign.Center)
            Spacer(Modifier.height(pen.u * 1.5f))
            // A blank headerNote falls back to info.type, so the title comes from the document
            // kind unless the template overrides it.
            val title = t.headerNote.ifBlank { info.type }
            // Only the exact value "band" gives the white-on-dark title strip; any other value, or
            // the "classic" default, gives plain centred text.
            if (t.d("layout", "classic") == "band") {
                Box(Modifier.fillMaxWidth().background(Ink).padding(pen.u * 1.2f), contentAlignment = Alignment.Center) {
                    pen.T(title, 1.15f, FontWeight.Bold, color = Color.White)
                }
            } else {
                pen.T(title, 1.2f, FontWeight.Bold, align = TextAlign.Center)
            }
            if (t.flag("english", false)) {
                pen.T(info.english, 0.8f, color = Muted)
            }
        }
    }
    tear()

    PartBox("party", selected, onPart, pen.u) {
        pen.Fact("رقم الفاتورة", "POS-58214")
        pen.Fact("التاريخ", "2026-12-06 22:58")
        pen.Fact("الكاشير", "أحمد")
    }
    tear()

    PartBox("table", selected, onPart, pen.u) {
        // The template's own column list wins, and an empty list falls back to the columns from
        // info.
        val configured = t.columns.ifEmpty { info.columns }
        // A receipt keeps only the first four columns.
        val cols = configured.take(4)
        // A column whose name contains "صنف" gets weight 2.2 and every other column gets 1. With
        // four columns and one such column, it takes 2.2 / 5.2, or about 42%, of the row width.
        val flex = cols.map { if (it.contains("صنف")) 2.2f else 1f }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Header cells are single-line, with the first column start-aligned and the rest
            // end-aligned, matching the alignment used for data cells.
            cols.forEachIndexed { i, c ->
                pen.T(c, 0.8f, FontWeight.Bold, align = if (i == 0) TextAlign.Start else TextAlign.End, modifier = Modifier.weight(flex[i]), lines = 1)
            }
        }
        SampleItems.indices.forEach { r ->
            Row(Modifier.fillMaxWidth().padding(vertical = pen.u * 0.6f), verticalAlignment = Alignment.Top) {
                cols.forEachIndexed { i, c ->
                    val value = sampleCell(c, r, info.kind)
                    pen.T(value, 0.85f, align = if (i == 0) TextAlign.Start else TextAlign.End, modifier = Modifier.weight(flex[i]), lines = 2)
                }
            }
        }
    }
    tear()

    PartBox("totals", selected, onPart, pen.u) {
        pen.Fact("قبل الضريبة", money(200.0))
        // The sample figures are consistent: 200 plus 30 VAT gives the 230 total, and 250 paid
        // minus 230 gives 20 change. The total stays 230 even when the VAT line is hidden.
        if (t.showVatDetails) pen.Fact("الضريبة 15%", money(30.0))
        Row(Modifier.fillMaxWidth().padding(top = pen.u * 0.8f), verticalAlignment = Alignment.Top) {
            pen.T("الإجمالي", 1.25f, FontWeight.Bold, modifier = Modifier.weight(1f))
            // With no weight on the amount, it keeps its natural width, and the weighted label
            // pushes it to the far edge.
            pen.T(money(230.0), 1.25f, FontWeight.Bold)
        }
        pen.Fact("المدفوع نقداً", money(250.0))
        pen.Fact("الباقي", money(20.0))
    }

    PartBox("extras", selected, onPart, pen.u) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            if (t.showQr) {
                Spacer(Modifier.height(pen.u * 2f))
                FakeQr(pen.u * 34f)
            }
            if (t.flag("terms", false)) {
                // The terms text appears only when the "terms" flag is set, and it uses the
                // template's "termsText" value or the built-in default.
                val terms = t.d("termsText", "الاستبدال خلال 7 أيام مع الإيصال.")
                pen.T(terms, 0.75f, color = Muted, align = TextAlign.Center)
            }
        }
    }

    PartBox("footer", selected, onPart, pen.u) {
        // When footerNote is blank, an editable preview (non-null onPart) shows a "+ تذييل"
        // placeholder in Hair colour, while a read-only preview shows an empty line.
        pen.T(t.footerNote.ifBlank { if (onPart != null) "+ تذييل" else "" }, 0.9f, FontWeight.Medium, color = if (t.footerNote.isBlank()) Hair else Ink, align = TextAlign.Center, modifier = Modifier.fillMaxWidth())
    }
}
