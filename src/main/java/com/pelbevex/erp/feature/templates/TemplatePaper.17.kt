/*
 * Renders a label-style preview page in a centred, full-size column, picking one of two fixed
 * layouts from the template's layout value. The band layout puts the template's header note in an
 * accent-coloured strip, followed by sample product text and a large accent price. The other
 * layout shows the company name only when the logo flag is set, then sample text, a barcode
 * drawing, and a row with a sample code and price.
 */
package com.pelbevex.erp.feature.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.pelbevex.erp.data.model.DocumentTemplate

// ---------------- Label ----------------
@Composable
private fun ColumnScope.LabelPage(t: DocumentTemplate, pen: Pen, company: String) {
    // Only an exact "band" result selects the accent-band layout; any other value falls through to
    // the plain layout.
    val band = t.d("layout", "minimal") == "band"
    // SpaceBetween pins the first and last children to the top and bottom edges and spreads the
    // rest evenly between them.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (band) {
            // accent header band with the template's note
            Box(
                Modifier.fillMaxWidth().background(pen.accent).padding(vertical = pen.u * 1.2f),
                contentAlignment = Alignment.Center,
            ) {
                // A blank header note falls back to fixed sample text, so the band is never left
                // empty.
                pen.T(
                    t.headerNote.ifBlank { "\u0639\u0631\u0636 \u062e\u0627\u0635" },
                    1.1f, FontWeight.Bold, Color.White,
                )
            }
            pen.T(
                "\u0642\u0647\u0648\u0629 \u0639\u0631\u0628\u064a\u0629 \u0645\u062d\u0645\u0635\u0629 500\u063a",
                1.0f, FontWeight.Bold, align = TextAlign.Center, lines = 1,
            )
            // Bottom alignment lines up the large price and the smaller currency text along their
            // lower edge.
            Row(verticalAlignment = Alignment.Bottom) {
                pen.T("40.00", 2.6f, FontWeight.Black, pen.accent)
                pen.T(" \u0631.\u0633", 1.0f, FontWeight.Bold, pen.accent)
            }
        } else {
            // When the logo flag is off, an empty string is still passed, so the slot stays and
            // the spacing between items does not shift.
            pen.T(
                if (t.showCompanyLogo) company else "",
                0.85f, FontWeight.Bold, Muted, TextAlign.Center, lines = 1,
            )
            pen.T(
                "\u0642\u0647\u0648\u0629 \u0639\u0631\u0628\u064a\u0629 \u0645\u062d\u0645\u0635\u0629 500\u063a",
                1.05f, FontWeight.Bold, align = TextAlign.Center, lines = 1,
            )
            // The barcode takes 86% of the page width, and its height scales with pen.u.
            FakeBarcode(Modifier.fillMaxWidth(0.86f).height(pen.u * 26f))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the code all leftover width, pushing the price to the far end
                // of the row.
                pen.T("6281234567890", 0.8f, color = Muted, modifier = Modifier.weight(1f))
                pen.T("40.00 \u0631.\u0633", 1.2f, FontWeight.Bold)
            }
        }
    }
}
