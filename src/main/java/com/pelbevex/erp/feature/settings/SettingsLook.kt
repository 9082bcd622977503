/*
 * The spacing, colours and text that the settings pages' own cards and rows read: sizes from the
 * app's PelbevexDimensions, colours from the Material theme, and body text that shrinks one step
 * when it would not fit its lines.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.pelbevex.erp.ui.theme.PelbevexDimensions

internal class SettingsDimensions(
    val pagePadding: Dp = PelbevexDimensions.screenHorizontal,
    val spaceXXs: Dp = PelbevexDimensions.space2,
    val spaceXs: Dp = PelbevexDimensions.space4,
    val spaceSm: Dp = PelbevexDimensions.space8,
    val spaceMd: Dp = PelbevexDimensions.space12,
    val cardRadius: Dp = PelbevexDimensions.radiusXLarge,
    val smallRadius: Dp = PelbevexDimensions.radiusSmall,
    val touchTarget: Dp = PelbevexDimensions.touchTarget,
)

internal val dimensions = SettingsDimensions()

internal class SettingsColors(
    val card: Color,
    val border: Color,
    val divider: Color,
    val text: Color,
    val muted: Color,
    val heroStart: Color,
    val heroEnd: Color,
    val isLightMode: Boolean,
)

@Composable
internal fun settingsColors(): SettingsColors {
    val c = MaterialTheme.colorScheme
    return SettingsColors(
        card = c.surface,
        border = c.outlineVariant,
        divider = c.outlineVariant,
        text = c.onSurface,
        muted = c.onSurfaceVariant,
        heroStart = c.primary,
        heroEnd = c.tertiary,
        isLightMode = c.background.luminance() > 0.5f,
    )
}

@Composable
internal fun AutoSizeBodyText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    color: Color = Color.Unspecified,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    emphasized: Boolean = false,
) {
    var current by remember(text, style) { mutableStateOf(style) }
    Text(
        text,
        modifier,
        color = color,
        textAlign = textAlign,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        fontWeight = if (emphasized) FontWeight.SemiBold else null,
        style = current,
        onTextLayout = { if (it.hasVisualOverflow && current.fontSize > style.fontSize * 0.85f) current = current.copy(fontSize = style.fontSize * 0.85f) },
    )
}
