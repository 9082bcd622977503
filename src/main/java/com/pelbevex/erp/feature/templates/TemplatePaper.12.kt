/*
 * Draws one labelled form line in a Pen scope: a bold, fixed-width caption on the left, and a
 * value set above a thin Hair-coloured rule filling the rest of the row. Every size is a multiple
 * of u.
 */
package com.pelbevex.erp.feature.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

// This file shows part of the template paper file: a composable that draws one labelled
// line, with a caption on the left and a value above a thin rule on the right.
// Members used here but declared elsewhere in the file:
//   Pen.u: Dp
//   private val Hair: Color
//   private fun Pen.T(text: String, size: Float, weight: FontWeight?, color: Color, align: Int, modifier: Modifier?, lines: Int)

// ── Layout primitives ────────────────────────────────────────────────────────
@Composable
private fun Pen.Line(label: String, value: String) {
    // Bottom alignment keeps the caption level with the foot of the value column, where the rule
    // sits.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = u * 0.9f),
        verticalAlignment = Alignment.Bottom,
    ) {
        // The fixed 18u caption width lines up values across stacked lines.
        T(
            "$label:",
            0.85f,
            FontWeight.Bold,
            modifier = Modifier.width(u * 18f),
        )
        // weight(1f) gives the value column all width left after the caption.
        Column(Modifier.weight(1f)) {
            T(value, 0.9f)
            // A 0.15u rule spans the column and is drawn even when value is empty.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(u * 0.15f)
                    .background(Hair),
            )
        }
    }
}
