/*
 * Builds the app's Material 3 theme from an AppAppearance value. It picks one of three fixed color
 * schemes: light, dark, or the light scheme with its primary and secondary roles replaced. Every
 * appearance shares the same shapes and PelbevexTypography. PelbevexTheme also writes the resolved
 * dark and colorful flags into PelbevexTone, so toned() and appHighlight follow the same mode once
 * it has composed. pelbevexSearchColors reads the active scheme, so it only reflects the appearance
 * when called under the theme.
 */
package com.pelbevex.erp.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Shapes
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pelbevex.erp.data.AppAppearance

/**
 * Primary of the light scheme and inversePrimary of the dark one; AccentDark plays the mirror
 * roles, so each scheme's inverse primary is the other scheme's primary.
 */
val AccentLight = Color(0xFF1D5FA8)
val AccentDark = Color(0xFF4C9AFF)

/** Maps an ARGB value through [PelbevexTone] for the current appearance. */
fun toned(argb: Long): Color = PelbevexTone.of(Color(argb))

/** Maps [color] through [PelbevexTone] for the current appearance. */
fun toned(color: Color): Color = PelbevexTone.of(color)

/** The same mapping called on the colour, or on its ARGB value. */
@JvmName("tonedColor")
fun Color.toned(): Color = PelbevexTone.of(this)

@JvmName("tonedArgb")
fun Long.toned(): Color = toned(this)

/** Highlight fill, toned for the current appearance. */
val appHighlight: Color
    /**
     * A getter, not a stored value, so every read goes through PelbevexTone with the current dark
     * flag; outside dark mode it returns the raw value unchanged.
     */
    @Composable get() = toned(0xFFF1EEE7)

/**
 * surfaceTint is transparent in both base schemes, so elevated Material surfaces keep the
 * container colors set here instead of being tinted with the primary color.
 */
private val lightBase =
    lightColorScheme(
        primary = AccentLight,
        onPrimary = Color.White,
        primaryContainer = Color(0xFFE7F0FD),
        onPrimaryContainer = Color(0xFF0B3B7A),
        inversePrimary = AccentDark,
        surface = Color.White,
        onSurface = Color(0xFF1C1E21),
        surfaceVariant = Color(0xFFE9EAED),
        onSurfaceVariant = Color(0xFF65676B),
        surfaceContainer = Color.White,
        surfaceContainerHigh = Color.White,
        surfaceContainerHighest = Color(0xFFE9EAED),
        inverseSurface = Color(0xFF242526),
        inverseOnSurface = Color(0xFFE4E6EB),
        surfaceTint = Color.Transparent,
        outline = Color(0xFFCED0D4),
        outlineVariant = Color(0xFFE4E6EB),
        error = Color(0xFFDC2626),
        onError = Color.White,
        errorContainer = Color(0xFFFEF2F2),
        onErrorContainer = Color(0xFF7F1D1D),
        secondary = Color(0xFF65676B),
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFF0F2F5),
        onSecondaryContainer = Color(0xFF1C1E21),
        tertiary = Color(0xFFB45309),
        onTertiary = Color.White,
        tertiaryContainer = Color(0xFFFFFBEB),
        onTertiaryContainer = Color(0xFF5B2C06),
        scrim = Color.Black,
        background = Color(0xFFF1F1F3),
        onBackground = Color(0xFF1C1E21),
        surfaceBright = Color.White,
        surfaceDim = Color(0xFFE4E6EB),
        surfaceContainerLow = Color.White,
        surfaceContainerLowest = Color.White
    )

/**
 * Defines the same roles as lightBase, and is chosen whenever the resolved mode is dark.
 */
private val darkBase =
    darkColorScheme(
        primary = AccentDark,
        onPrimary = Color(0xFF0B1A2E),
        primaryContainer = Color(0xFF1D3557),
        onPrimaryContainer = Color(0xFFD6E6FF),
        inversePrimary = AccentLight,
        surface = Color(0xFF242526),
        onSurface = Color(0xFFE4E6EB),
        surfaceVariant = Color(0xFF3A3B3C),
        onSurfaceVariant = Color(0xFFB0B3B8),
        surfaceContainer = Color(0xFF242526),
        surfaceContainerHigh = Color(0xFF2E2F30),
        surfaceContainerHighest = Color(0xFF3A3B3C),
        inverseSurface = Color(0xFFE4E6EB),
        inverseOnSurface = Color(0xFF18191A),
        surfaceTint = Color.Transparent,
        outline = Color(0xFF5A5C60),
        outlineVariant = Color(0xFF3A3B3C),
        error = Color(0xFFF87171),
        onError = Color(0xFF18191A),
        errorContainer = Color(0xFF3A1D1F),
        onErrorContainer = Color(0xFFFECACA),
        secondary = Color(0xFFB0B3B8),
        onSecondary = Color(0xFF18191A),
        secondaryContainer = Color(0xFF3A3B3C),
        onSecondaryContainer = Color(0xFFE4E6EB),
        tertiary = Color(0xFFFBBF24),
        onTertiary = Color(0xFF18191A),
        tertiaryContainer = Color(0xFF3A3014),
        onTertiaryContainer = Color(0xFFFDE68A),
        scrim = Color.Black,
        background = Color(0xFF18191A),
        onBackground = Color(0xFFE4E6EB),
        surfaceBright = Color(0xFF3A3B3C),
        surfaceDim = Color(0xFF121314),
        surfaceContainerLow = Color(0xFF242526),
        surfaceContainerLowest = Color(0xFF121314)
    )

// The light palette with blue primary and indigo secondary accents.
private val colorfulBase =
    lightBase.copy(
        primary = Color(0xFF2563EB),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFEFF6FF),
        onPrimaryContainer = Color(0xFF1E3A8A),
        inversePrimary = Color(0xFF93C5FD),
        secondary = Color(0xFF4F46E5),
        secondaryContainer = Color(0xFFEEF2FF),
        onSecondaryContainer = Color(0xFF312E81)
    )

/**
 * extraSmall uses a fixed 16.dp while the other sizes come from PelbevexDimensions; these shapes are
 * the same for every appearance.
 */
private val pelbevexShapes =
    Shapes(
        extraSmall = RoundedCornerShape(16.dp),
        small = RoundedCornerShape(PelbevexDimensions.radiusMedium),
        medium = RoundedCornerShape(PelbevexDimensions.radiusLarge),
        large = RoundedCornerShape(PelbevexDimensions.radiusXLarge),
        extraLarge = RoundedCornerShape(PelbevexDimensions.dialogRadius)
    )

/** The one text scale of every appearance: Material 3's default type scale. */
private val PelbevexTypography = Typography()

/**
 * With the default SYSTEM, the scheme follows the device's dark setting.
 */
@Composable
fun PelbevexTheme(
    appearance: AppAppearance = AppAppearance.SYSTEM,
    content: @Composable () -> Unit
) {
    // isSystemInDarkTheme is read during composition, so under SYSTEM a change in the device
    // setting recomposes this and switches the scheme.
    val useDark = when (appearance) {
        AppAppearance.SYSTEM -> isSystemInDarkTheme()
        AppAppearance.LIGHT, AppAppearance.COLORFUL -> false
        AppAppearance.DARK -> true
    }
    // Only COLORFUL sets this, and COLORFUL also forces useDark to false, so the two flags are
    // never both true.
    val useColorful = appearance == AppAppearance.COLORFUL
    // Publish the resolved mode to PelbevexTone before composing the content.
    PelbevexTone.dark = useDark
    // These are plain writes during composition, not snapshot state: content composed below sees
    // the new values, but the writes alone do not recompose other readers.
    PelbevexTone.colorful = useColorful
    // Dark is checked first, so DARK gives darkBase, COLORFUL gives colorfulBase, and LIGHT or
    // SYSTEM on a light device gives lightBase.
    val colorScheme = when {
        useDark -> darkBase
        useColorful -> colorfulBase
        else -> lightBase
    }
    // Only colorScheme varies by appearance; shapes and typography are fixed.
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = pelbevexShapes,
        typography = PelbevexTypography,
        content = content
    )
}

/** Borderless search field colors filled with the surface variant. */
@Composable
fun pelbevexSearchColors(): TextFieldColors {
    // Read from the nearest MaterialTheme, so the fill is the surfaceVariant of whichever base
    // scheme is active.
    val fill = MaterialTheme.colorScheme.surfaceVariant
    // The container and border are the same in focused, unfocused and disabled states, so focus
    // shows no fill or border change; every other color, including the error border, keeps the
    // OutlinedTextFieldDefaults value.
    return OutlinedTextFieldDefaults.colors(
        focusedContainerColor = fill,
        unfocusedContainerColor = fill,
        disabledContainerColor = fill,
        focusedBorderColor = Color.Transparent,
        unfocusedBorderColor = Color.Transparent,
        disabledBorderColor = Color.Transparent
    )
}
