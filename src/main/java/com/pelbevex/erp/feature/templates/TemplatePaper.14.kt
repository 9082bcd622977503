/*
 * Two private composable decorations for a paper template, written as Pen extensions so they take
 * their accent colour and scale from the calling Pen; only code in this file can call them.
 */
package com.pelbevex.erp.feature.templates

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight

// Round, tilted "approved" stamp drawn in the pen's accent colour.
@Composable
private fun Pen.Stamp() {
    // Size and ring width are both multiples of u, so the stamp scales with the pen; rotate comes
    // before border, so the ring and both labels tilt together.
    Box(
        Modifier.size(u * 14f).rotate(-14f)
            .border(u * 0.5f, accent.copy(alpha = 0.75f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Both labels use alpha 0.8 while the ring uses 0.75, so the ring looks slightly
            // fainter.
            T("معتمد", size = 1.1f, weight = FontWeight.Bold, color = accent.copy(alpha = 0.8f))
            T("APPROVED", size = 0.55f, color = accent.copy(alpha = 0.8f))
        }
    }
}

// Large, faint, diagonal text across the whole paper.
@Composable
private fun Pen.Watermark(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Alpha 0.06 keeps the text faint behind the content, and one line stops long text from
        // wrapping; rotation turns it around its own centre, so it stays centred.
        T(text, size = 9f, weight = FontWeight.Black,
            color = accent.copy(alpha = 0.06f),
            modifier = Modifier.rotate(-30f), lines = 1)
    }
}
