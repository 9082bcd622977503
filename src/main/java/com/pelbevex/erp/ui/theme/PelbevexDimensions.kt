/*
 * Fixed dp sizes shared across screens for spacing, padding, corner radii and minimum component
 * heights.
 */
package com.pelbevex.erp.ui.theme

import androidx.compose.ui.unit.dp

object PelbevexDimensions {
    /**
     * The spacing scale runs in 2 dp steps up to 16 and in 4 dp steps after that.
     */
    val Space2 = 2.dp
    val Space4 = 4.dp
    val Space6 = 6.dp
    val Space8 = 8.dp
    val Space10 = 10.dp
    val Space12 = 12.dp
    val Space14 = 14.dp
    val Space16 = 16.dp
    val Space20 = 20.dp
    val Space24 = 24.dp
    val Space28 = 28.dp
    val Space32 = 32.dp

    /**
     * These are page-level padding values, separate from the generic spacing scale even where the
     * sizes match.
     */
    val ScreenHorizontal = 16.dp
    val ScreenVertical = 12.dp
    val CardPadding = 16.dp
    val CompactCardPadding = 12.dp

    /**
     * Corner radii grow in 2 dp steps, and dialogs use a much larger radius.
     */
    val RadiusSmall = 8.dp
    val RadiusMedium = 10.dp
    val RadiusLarge = 12.dp
    val RadiusXLarge = 14.dp
    val DialogRadius = 28.dp

    /**
     * Minimum sizes for tappable elements and fixed bars, plus a width cap for content on wide
     * screens.
     */
    val TouchTarget = 48.dp
    val CompactTouchTarget = 44.dp
    val FieldMinHeight = 56.dp
    val TopBarHeight = 56.dp
    val BottomBarHeight = 72.dp
    val ContentMaxWidth = 760.dp
}
