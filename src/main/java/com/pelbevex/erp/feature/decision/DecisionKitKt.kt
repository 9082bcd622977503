/*
 * Formats numbers for decision screens and draws them as horizontal comparison bars. dn turns a
 * Double into short display text, pc gives a percentage share, and Bars draws one labelled row per
 * item. Each row's fill is scaled against the largest absolute value, and Bars uses dn as its
 * default formatter.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.ranges.coerceIn

/** دليل «قراءة الرقم» — مساعد اتخاذ القرار */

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
