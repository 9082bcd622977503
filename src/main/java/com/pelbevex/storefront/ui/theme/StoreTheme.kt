/*
 * Turns store-supplied hex strings into theme colors and builds the storefront's Material 3 theme.
 * storePrimaryFromHex parses a color and swaps in PelbevexStoreBrandPrimary when the color falls in
 * either rejected family, tested by exact RGB match or by HSV ranges. StoreTheme darkens the
 * primary with readableAccent, builds the color scheme, shapes and typography, and wraps content
 * with a text-only font scale and a fixed ripple style.
 */
package com.pelbevex.storefront.ui.theme

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RippleConfiguration
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.pelbevex.storefront.model.StoreHomeLayout
import com.pelbevex.storefront.R
import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/** Fallback primary color used when no valid store color is available. */
val PelbevexStoreBrandPrimary: Color = Color(0xFFF1EEE7)

/** Known teal/mint variants that must never appear as storefront accent. */
private val legacyMints = setOf(
    0xA6E7CE,
    0xC9F0EC,
    0x9EE5D3,
    0xEAF7EF,
    0x16A992,
)

/** Known clay/orange variants that are rejected as storefront accent. */
private val retiredClays = setOf(
    0xC15F3C,
    0xD97757,
    0xCC785C,
    0xB85C38,
    0xDA7756,
    0xC96442,
)

/**
 * Only six hex digits after trimming and an optional leading # are accepted, so "#abc" or an
 * eight-digit ARGB value returns fallback; any parse exception is caught by runCatching and also
 * yields fallback.
 */
fun colorFromHex(value: String, fallback: Color): Color {
    return runCatching {
        val cleaned = value.trim().removePrefix("#")
        if (cleaned.length != 6) fallback else Color(AndroidColor.parseColor("#$cleaned"))
    }.getOrDefault(fallback)
}

fun Color.isRetiredClay(): Boolean {
    // Packs the 0..1 channels into 0xRRGGBB for comparison against retiredClays; shl and or are
    // infix with equal precedence, so they evaluate left to right.
    val packed = (red * 255).toInt() shl 16 or
        ((green * 255).toInt() shl 8) or
        (blue * 255).toInt()
    if (packed in retiredClays) return true

    val hsv = FloatArray(3)
    AndroidColor.colorToHSV(
        AndroidColor.argb(
            255,
            (red * 255).toInt(),
            (green * 255).toInt(),
            (blue * 255).toInt(),
        ),
        hsv,
    )
    // Beyond the exact list, any color with hue 8–28 degrees, saturation 0.40–0.82 and value
    // 0.55–0.92 counts, so hue 20, saturation 0.6, value 0.8 is rejected while value 0.95 passes;
    // alpha is ignored because argb uses 255.
    return hsv[0] in 8f..28f && hsv[1] in 0.40f..0.82f && hsv[2] in 0.55f..0.92f
}

fun Color.isLegacyTeal(): Boolean {
    val packed = (red * 255).toInt() shl 16 or
        ((green * 255).toInt() shl 8) or
        (blue * 255).toInt()
    if (packed in legacyMints) return true

    val hsv = FloatArray(3)
    AndroidColor.colorToHSV(
        AndroidColor.argb(
            255,
            (red * 255).toInt(),
            (green * 255).toInt(),
            (blue * 255).toInt(),
        ),
        hsv,
    )
    // Any hue from 166 to 200 degrees with saturation of at least 0.18 matches at every
    // brightness, so pale and dark variants are both rejected.
    return hsv[0] in 166f..200f && hsv[1] >= 0.18f
}

/** Darken accents until they read clearly on white surfaces. */
fun Color.readableAccent(): Color {
    var c = this
    var guard = 0
    // Each pass scales every channel by 0.82, at most 12 times; white needs four passes, reaching
    // channels of about 0.45 and luminance of about 0.17. A color already at or below 0.22 is
    // returned unchanged, alpha included.
    while (c.luminance() > 0.22f && guard < 12) {
        c = Color(
            red = c.red * 0.82f,
            green = c.green * 0.82f,
            blue = c.blue * 0.82f,
            alpha = 1f,
        )
        guard++
    }
    return c
}

/**
 * Parses the store primary color, falling back to [PelbevexStoreBrandPrimary] when the value
 * is invalid or a legacy teal or retired clay color.
 */
fun storePrimaryFromHex(value: String): Color {
    val source = colorFromHex(value, PelbevexStoreBrandPrimary)
    return if (source.isLegacyTeal() || source.isRetiredClay()) PelbevexStoreBrandPrimary else source
}

/** Applies the store colors, fonts and text scale to [content]. */
@Composable
fun StoreTheme(
    primary: Color,
    secondary: Color,
    @Suppress("UNUSED_PARAMETER") accent: Color,
    highlight: Color,
    homeLayout: StoreHomeLayout? = null,
    content: @Composable () -> Unit,
) {
    // Font family and typography are rebuilt only when the layout's font name or weight changes; a
    // null layout passes empty strings.
    val fontFamily = remember(homeLayout?.fontFamily) {
        storeFontFamily(homeLayout?.fontFamily.orEmpty())
    }
    val typography = remember(fontFamily, homeLayout?.fontWeight) {
        storeTypography(fontFamily, storeBodyWeight(homeLayout?.fontWeight.orEmpty()))
    }
    // textScale defaults to 100 and is clamped to 85–130 percent, so 150 becomes 1.3.
    val scalar = (homeLayout?.textScale ?: 100).coerceIn(85, 130) / 100f
    val baseDensity = LocalDensity.current
    // The darkened accent feeds primary and errorContainer, while primaryContainer uses the raw
    // primary as-is above luminance 0.7 or as a 12% alpha tint otherwise.
    val accent = primary.readableAccent()
    val scheme = lightColorScheme(
        primary = accent,
        onPrimary = if (accent.luminance() > 0.5f) Color(0xFF1F1E1D) else Color.White,
        primaryContainer = if (primary.luminance() > 0.7f) primary else primary.copy(alpha = 0.12f),
        onPrimaryContainer = Color(0xFF1F1E1D),
        secondary = secondary,
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFF1EEE7),
        tertiary = highlight,
        onTertiary = Color.White,
        tertiaryContainer = highlight.copy(alpha = 0.12f),
        background = Color(0xFFF5F5F5),
        onBackground = Color(0xFF1F1E1D),
        surface = Color.White,
        onSurface = Color(0xFF1F1E1D),
        surfaceVariant = Color(0xFFF1EEE7),
        onSurfaceVariant = Color(0xFF6B6A64),
        surfaceTint = Color.Transparent,
        inverseSurface = Color(0xFF2B2A27),
        error = Color(0xFFD32F2F),
        errorContainer = accent.copy(alpha = 0.14f),
        outline = Color(0xFFCFCBC1),
        outlineVariant = Color(0xFFE2DED5),
        surfaceBright = Color.White,
        surfaceContainer = Color.White,
        surfaceContainerHigh = Color.White,
        surfaceContainerHighest = Color(0xFFF1EEE7),
        surfaceContainerLow = Color.White,
        surfaceContainerLowest = Color.White,
        surfaceDim = Color(0xFFE6E3DA),
    )
    val shapes = Shapes(
        extraSmall = RoundedCornerShape(8.dp),
        small = RoundedCornerShape(12.dp),
        medium = RoundedCornerShape(16.dp),
        large = RoundedCornerShape(22.dp),
        extraLarge = RoundedCornerShape(28.dp),
    )
    MaterialTheme(
        colorScheme = scheme,
        typography = typography,
        shapes = shapes,
    ) {
        // Only fontScale changes, so dp sizes stay fixed while sp text follows the store scale.
        // The system scale is capped at 1 first, so a system scale of 1.3 with textScale 110 gives
        // 1.1, and 0.85 with 120 gives 1.02.
        CompositionLocalProvider(
            LocalDensity provides Density(
                density = baseDensity.density,
                fontScale = baseDensity.fontScale.coerceAtMost(1f) * scalar,
            ),
            LocalRippleConfiguration provides RippleConfiguration(
                color = Color(0xFFDCD3C1),
                rippleAlpha = RippleAlpha(0.45f, 0.35f, 0.25f, 0.5f),
            ),
            content = content,
        )
    }
}

/**
 * The store's font by its name ("cairo", "Noto Kufi", ...): the bundled regular, bold and light
 * files of that family in R.font; "system", a blank name or an unknown one keeps the default font.
 */
internal fun storeFontFamily(name: String): FontFamily {
    val key = name.trim().lowercase().filter { it.isLetterOrDigit() }
    if (key.isBlank() || key == "system") return FontFamily.Default
    fun id(weight: String): Int? = runCatching { R.font::class.java.getField("${key}_$weight").getInt(null) }.getOrNull()
    val fonts = listOfNotNull(
        id("regular")?.let { Font(it, FontWeight.Normal) },
        id("bold")?.let { Font(it, FontWeight.Bold) },
        id("light")?.let { Font(it, FontWeight.Light) },
    )
    return if (fonts.isEmpty()) FontFamily.Default else FontFamily(fonts)
}

/** The body text weight the layout names; anything unknown is regular. */
internal fun storeBodyWeight(name: String): FontWeight = when (name.trim().lowercase()) {
    "light" -> FontWeight.Light
    "medium" -> FontWeight.Medium
    "semibold" -> FontWeight.SemiBold
    "bold" -> FontWeight.Bold
    else -> FontWeight.Normal
}

/** Material's type scale in [family], with the body and label styles at [bodyWeight]. */
internal fun storeTypography(family: FontFamily, bodyWeight: FontWeight): Typography {
    val base = Typography()
    return Typography(
        displayLarge = base.displayLarge.copy(fontFamily = family),
        displayMedium = base.displayMedium.copy(fontFamily = family),
        displaySmall = base.displaySmall.copy(fontFamily = family),
        headlineLarge = base.headlineLarge.copy(fontFamily = family),
        headlineMedium = base.headlineMedium.copy(fontFamily = family),
        headlineSmall = base.headlineSmall.copy(fontFamily = family),
        titleLarge = base.titleLarge.copy(fontFamily = family),
        titleMedium = base.titleMedium.copy(fontFamily = family),
        titleSmall = base.titleSmall.copy(fontFamily = family),
        bodyLarge = base.bodyLarge.copy(fontFamily = family, fontWeight = bodyWeight),
        bodyMedium = base.bodyMedium.copy(fontFamily = family, fontWeight = bodyWeight),
        bodySmall = base.bodySmall.copy(fontFamily = family, fontWeight = bodyWeight),
        labelLarge = base.labelLarge.copy(fontFamily = family, fontWeight = bodyWeight),
        labelMedium = base.labelMedium.copy(fontFamily = family, fontWeight = bodyWeight),
        labelSmall = base.labelSmall.copy(fontFamily = family, fontWeight = bodyWeight),
    )
}
