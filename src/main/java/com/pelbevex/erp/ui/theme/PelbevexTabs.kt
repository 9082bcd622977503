/*
 * Wraps the Material 3 fixed and scrollable tab rows so both draw the same custom indicator: a
 * rounded bar in the theme's primary color, under the selected tab. Each public row passes its
 * selectedTabIndex to the shared private indicator through the row's indicator slot, and the row
 * supplies the tab positions. Content color is always the theme's onSurface.
 */
package com.pelbevex.erp.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
private fun PelbevexTabIndicator(
    positions: List<TabPosition>,
    selected: Int
) {
    // A negative or too-large index, or an empty positions list, draws no indicator instead of
    // throwing on positions[selected].
    if (selected < 0 || selected >= positions.size) return

    Box(
        modifier = with(TabRowDefaults) {
            // The offset sizes and moves the box to the selected tab, and wrapContentSize pins the
            // bar to the bottom. The 14dp side padding then makes the bar 28dp narrower than its
            // tab, so a 100dp tab gets a 72dp by 4dp bar.
            Modifier
                .tabIndicatorOffset(positions[selected])
                .fillMaxWidth()
                .wrapContentSize(align = Alignment.BottomCenter)
                .padding(horizontal = 14.dp)
                .fillMaxWidth()
                .height(4.dp)
                .clip(
                    RoundedCornerShape(
                        topStart = 4.dp,
                        topEnd = 4.dp,
                        bottomEnd = 2.dp,
                        bottomStart = 2.dp
                    )
                )
                .background(MaterialTheme.colorScheme.primary)
        }
    )
}

/**
 * The divider defaults to nothing and can be set by the caller. The 8dp edgePadding is the space
 * before the first tab and after the last.
 */
@Composable
fun PelbevexScrollableTabRow(
    selectedTabIndex: Int,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    edgePadding: Dp = 8.dp,
    divider: @Composable () -> Unit = {},
    tabs: @Composable () -> Unit
) {
    ScrollableTabRow(
        selectedTabIndex = selectedTabIndex,
        modifier = modifier,
        containerColor = containerColor,
        contentColor = MaterialTheme.colorScheme.onSurface,
        edgePadding = edgePadding,
        indicator = { positions ->
            PelbevexTabIndicator(positions = positions, selected = selectedTabIndex)
        },
        divider = divider,
        tabs = tabs
    )
}

/**
 * This row has no divider slot and always passes an empty one, so no line is drawn under the tabs.
 */
@Composable
fun PelbevexTabRow(
    selectedTabIndex: Int,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    tabs: @Composable () -> Unit
) {
    TabRow(
        selectedTabIndex = selectedTabIndex,
        modifier = modifier,
        containerColor = containerColor,
        contentColor = MaterialTheme.colorScheme.onSurface,
        indicator = { positions ->
            PelbevexTabIndicator(positions = positions, selected = selectedTabIndex)
        },
        divider = {},
        tabs = tabs
    )
}
