/*
 * Supplies the finance charts' colors as getters, so every read calls toned() again instead of
 * caching a value. grade() maps an optional 0–2 score to the traffic-light colors, and slices
 * lists the categorical series colors in a fixed order that starts with expense.
 */
package com.pelbevex.erp.feature.finance

import androidx.compose.ui.graphics.Color
import com.pelbevex.erp.ui.theme.toned

// Chart palette; every color is resolved through `toned()`.
internal object FinColors {
    val revenue: Color get() = toned(0xFF16A34A)
    val expense: Color get() = toned(0xFFEA580C)
    val cash: Color get() = toned(0xFF2563EB)
    val purple: Color get() = toned(0xFF7C3AED)
    val sand: Color get() = toned(0xFFCA8A04)

    /** Traffic-light grade: green = good, amber = watch, red = bad. */
    val good: Color get() = toned(0xFF15803D)
    val warn: Color get() = toned(0xFFB45309)
    val danger: Color get() = toned(0xFFDC2626)

    /** Categorical series colors (donut slices); the sixth is a neutral mid-tone. */
    val slices: List<Color>
        get() = listOf(expense, revenue, cash, purple, sand, toned(0xFF6B6A64))

    /** Grade → color: 2 = good, 1 = watch, 0 = bad; anything else falls through to neutral. */
    fun grade(g: Int?): Color = when (g) {
        // A null grade takes the else branch, so it gets the neutral tone.
        2 -> good
        1 -> warn
        0 -> danger
        else -> toned(0xFF6B6A64)
    }
}
