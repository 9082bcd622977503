/*
 * Renders two stateless text-styling controls: a horizontally scrolling font picker and an icon
 * toggle button. Neither holds its own state. Each takes the current value and reports taps
 * through a callback, so highlighting changes only after the caller stores the new value and
 * recomposes.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.purchases.purchaseHairline
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted

/** Horizontally scrolling row of font samples; a blank selection counts as "Segoe UI". */
@Composable
private fun FontRow(selected: String, onPick: (String) -> Unit) {
    // The horizontal scroll lets the tiles run past the screen width, and the remembered scroll
    // state keeps the position across recompositions.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each entry splits into a key and a label. The key is passed to onPick and compared with
        // the selection, so a blank selection highlights the "Segoe UI" entry.
        PrintKit.fonts.forEach { (key, label) ->
            val on = selected.ifBlank { "Segoe UI" } == key
            // A selected tile inverts its colours, with ink fill and border and surface-coloured
            // text. Unselected tiles use a surface fill and a hairline border.
            Surface(
                onClick = { onPick(key) },
                modifier = Modifier.border(
                    1.dp,
                    if (on) purchaseInk else purchaseHairline,
                    RoundedCornerShape(12.dp)
                ),
                shape = RoundedCornerShape(12.dp),
                color = if (on) purchaseInk else MaterialTheme.colorScheme.surface
            ) {
                Column(
                    Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The preview only approximates each font. "serif" and "monospace" map to
                    // their generic families, and every other key falls back to sans-serif. Only
                    // "sans-serif-black" gets Black weight.
                    Text(
                        "\u0623\u0628\u062c\u062f Aa",
                        color = if (on) MaterialTheme.colorScheme.surface else purchaseInk,
                        fontSize = 16.sp,
                        fontWeight = if (key == "sans-serif-black") FontWeight.Black else FontWeight.Medium,
                        fontFamily = when (key) {
                            "serif" -> FontFamily.Serif
                            "monospace" -> FontFamily.Monospace
                            else -> FontFamily.SansSerif
                        }
                    )
                    Text(
                        label,
                        color = if (on) MaterialTheme.colorScheme.surface else purchaseMuted,
                        fontSize = 10.5.sp
                    )
                }
            }
        }
    }
}

@Composable
private fun ToggleIcon(icon: ImageVector, label: String, on: Boolean, onClick: () -> Unit) {
    // The checked state comes only from on, and the value passed to onCheckedChange is ignored, so
    // the caller must flip its own state inside onClick.
    FilledIconToggleButton(
        checked = on,
        onCheckedChange = { onClick() },
        shape = RoundedCornerShape(10.dp)
    ) {
        // With no visible text, label serves as the accessibility description.
        Icon(icon, contentDescription = label)
    }
}
