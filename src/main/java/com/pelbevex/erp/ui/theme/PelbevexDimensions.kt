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
    val space2 = 2.dp
    val space4 = 4.dp
    val space6 = 6.dp
    val space8 = 8.dp
    val space10 = 10.dp
    val space12 = 12.dp
    val space14 = 14.dp
    val space16 = 16.dp
    val space20 = 20.dp
    val space24 = 24.dp
    val space28 = 28.dp
    val space32 = 32.dp

    /**
     * These are page-level padding values, separate from the generic spacing scale even where the
     * sizes match.
     */
    val screenHorizontal = 16.dp
    val screenVertical = 12.dp
    val cardPadding = 16.dp
    val compactCardPadding = 12.dp

    /**
     * Corner radii grow in 2 dp steps, and dialogs use a much larger radius.
     */
    val radiusSmall = 8.dp
    val radiusMedium = 10.dp
    val radiusLarge = 12.dp
    val radiusXLarge = 14.dp
    val dialogRadius = 28.dp

    /**
     * Minimum sizes for tappable elements and fixed bars, plus a width cap for content on wide
     * screens.
     */
    val touchTarget = 48.dp
    val compactTouchTarget = 44.dp
    val fieldMinHeight = 56.dp
    val topBarHeight = 56.dp
    val bottomBarHeight = 72.dp
    val contentMaxWidth = 760.dp
}
