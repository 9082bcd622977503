/*
 * Shared pieces for the decision screens: colour tokens, two number formatters, and card and title
 * layouts. The colour getters are composable, so they can only be read during composition.
 * DecTitle draws its text in DecInk, and DecCard stacks its content in a padded column on the
 * theme surface.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.ui.theme.toned
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round

// Colour tokens of the decision screens, toned for the current theme.
val DecPage: Color  @Composable get() = MaterialTheme.colorScheme.background
val DecInk: Color   @Composable get() = toned(0xFF1F1E1DL)
val DecMuted: Color @Composable get() = toned(0xFF65676BL)
val DecLine: Color  @Composable get() = toned(0xFFE4E2DCL)
val DecSand: Color  @Composable get() = toned(0xFFF1EEE7L)
val DecGood: Color  @Composable get() = toned(0xFF1E7A46L)
val DecBad: Color   @Composable get() = toned(0xFFB3261EL)
val DecAccent: Color @Composable get() = toned(0xFF1D5FA8L)

/** Format a number nicely (2500 -> "2,500", 0.1250 -> "0.13"). */
fun dn(v: Double, digits: Int = 2): String = when {
    // NaN and infinities are caught first so the rounding test below never sees them; negative
    // infinity also prints "∞" because isInfinite ignores sign.
    v.isNaN() -> "—"
    v.isInfinite() -> "∞"
    // Values within 1e-9 of a whole number print grouped with no decimals, so 2500.0 gives
    // "2,500". The 1e15 cap keeps round(v).toLong() far from Long overflow. Anything else keeps
    // digits decimals, so 1234.5 gives "1,234.50".
    abs(v - round(v)) < 1e-9 && abs(v) < 1e15 -> String.format(Locale.US, "%,d", round(v).toLong())
    else -> String.format(Locale.US, "%,.${digits}f", v)
}

/** Format a fraction as a percent with one decimal (0.125 -> "12.5%"). */
fun dp(v: Double): String = String.format(Locale.US, "%.1f%%", v * 100.0)

@Composable
fun DecCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
        // The caller's content runs in ColumnScope, so its children are spaced 8dp apart inside
        // the 14dp padding.
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
fun DecTitle(text: String, modifier: Modifier = Modifier, trailing: @Composable RowScope.() -> Unit = {}) {
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title all width the trailing slot leaves free, pushing trailing
        // content to the row's end.
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = DecInk, modifier = Modifier.weight(1f))
        trailing()
    }
}
