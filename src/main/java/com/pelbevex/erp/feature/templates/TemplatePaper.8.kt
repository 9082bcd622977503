/*
 * Builds one labelled fact row as a private Pen extension, drawing a muted label and a
 * medium-weight value through T.
 */
package com.pelbevex.erp.feature.templates

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Used only for fact labels here.
 */
private val Muted = Color(0xFF6B705C)

// Label and value side by side; the label takes the remaining width.
@Composable
private fun Pen.Fact(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = u * 0.25f)) {
        // Because the Row fills the full width, this weighted label absorbs all spare space, so
        // the value always sits at the right edge.
        T(label, 0.8f, color = Muted, modifier = Modifier.weight(1f))
        T(value, 0.85f, weight = FontWeight.Medium)
    }
}
