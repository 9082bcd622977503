/*
 * Rewrites colors for dark mode by sorting each one on its channel spread and HSL-style lightness.
 * Near-greys get their lightness inverted, very light tinted colors become a dark surface with a
 * faint hue, mid-light colors pass through, and darker colors are lifted. Every call reads the
 * last flags PelbevexTheme wrote.
 */
package com.pelbevex.erp.ui.theme

import androidx.compose.ui.graphics.Color
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Maps colors authored for the light palette to dark-mode counterparts while the
 * dark appearance is active.
 */
object PelbevexTone {
    /** Set by [PelbevexTheme] at composition time; always written before children read it. */
    @Volatile
    var dark: Boolean = false

    /** Set by [PelbevexTheme] when the colorful appearance is active. */
    @Volatile
    var colorful: Boolean = false

    /**
     * Maps [color] to its theme variant. Outside dark mode the color is returned
     * unchanged; in dark mode greys are inverted, very light tints become dark
     * surfaces and dark colors are lifted toward white.
     */
    fun of(color: Color): Color {
        // In light and colorful modes the input is returned as is; the colorful flag is not read
        // here.
        if (!dark) return color
        val r = color.red
        val g = color.green
        val b = color.blue
        val hi = maxOf(r, g, b)
        val lo = minOf(r, g, b)
        // HSL lightness: the mean of the largest and smallest channels.
        val lightness = (hi + lo) / 2f
        // The grey test runs first, so a near-white grey such as 0.95 on every channel is inverted
        // rather than treated as a pastel.
        if (hi - lo < NEUTRAL_SPREAD) {
            // Greys: invert the lightness, kept away from pure black and white.
            val v = (1f - lightness).coerceIn(NEUTRAL_MIN, NEUTRAL_MAX)
            return Color(red = v, green = v, blue = v, alpha = color.alpha)
        }
        if (lightness >= PASTEL_LUMINANCE) {
            // Very light tints: a dark surface around #242526 with a faint trace of the hue.
            val hue = saturate(color)
            return Color(
                red = (hue.red - 0.5f) * 0.08f + 0.141f,
                green = (hue.green - 0.5f) * 0.08f + 0.145f,
                blue = (hue.blue - 0.5f) * 0.08f + 0.149f,
                alpha = color.alpha
            )
        }
        // Colors with lightness from 0.5 up to 0.86 stay as authored.
        if (lightness >= HUE_THRESHOLD) return color
        // Dark colors: blend each channel toward white by the same factor.
        val lift = (HUE_GOLDEN - lightness) / (1f - lightness)
        return Color(
            red = r + (1f - r) * lift,
            green = g + (1f - g) * lift,
            blue = b + (1f - b) * lift,
            alpha = color.alpha
        )
    }

    /** Stretches the channels of [color] to the full 0..1 range, leaving an opaque color. */
    private fun saturate(color: Color): Color {
        val hi = maxOf(color.red, color.green, color.blue)
        val lo = minOf(color.red, color.green, color.blue)
        // The floor keeps the division finite for an input with equal channels.
        val span = (hi - lo).coerceAtLeast(0.0001f)
        // No alpha is passed, so the result is opaque; of() keeps only its channels and restores
        // the input alpha.
        return Color(
            red = (color.red - lo) / span,
            green = (color.green - lo) / span,
            blue = (color.blue - lo) / span
        )
    }

    private const val NEUTRAL_SPREAD = 0.06f
    private const val HUE_THRESHOLD = 0.50f
    private const val PASTEL_LUMINANCE = 0.86f
    private const val NEUTRAL_MIN = 0.14f
    private const val NEUTRAL_MAX = 0.91f
    private const val HUE_GOLDEN = 0.60f
}
