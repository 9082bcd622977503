/*
 * Loops forever, revealing text one character at a time every 70 ms, then pausing 1.6 seconds
 * before restarting.
 */
package com.pelbevex.storefront.ui.theme

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

private suspend fun storeEffectTextAnimation(text: String, shown: MutableIntState) {
    val len = text.length
    while (true) {
        for (i in 0..len) {
            shown.intValue = i
            delay(70)
        }
        delay(1600)
    }
}

/**
 * A heading drawn with the store's text effect: "typewriter" reveals it one character at a time
 * (storeEffectTextAnimation), "glow" lights it with a soft shadow in [ink]; any other effect draws
 * it plainly.
 */
@Composable
fun StoreEffectText(
    text: String,
    effect: String,
    textColor: Color,
    ink: Color,
    fontSize: TextUnit,
    fontWeight: FontWeight,
    maxLines: Int,
    overflow: TextOverflow,
    textAlign: TextAlign?,
) {
    val shown = remember(text) { mutableIntStateOf(text.length) }
    if (effect == "typewriter") LaunchedEffect(text) { storeEffectTextAnimation(text, shown) }
    Text(
        if (effect == "typewriter") text.take(shown.intValue) else text,
        color = textColor,
        fontSize = fontSize,
        fontWeight = fontWeight,
        maxLines = maxLines,
        overflow = overflow,
        textAlign = textAlign,
        style = if (effect == "glow") TextStyle(shadow = Shadow(color = ink, blurRadius = 18f)) else TextStyle.Default,
    )
}
