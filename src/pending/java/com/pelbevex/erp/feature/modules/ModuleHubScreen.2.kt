/*
 * Shows a section's actions in a lazy adaptive grid, drawing each one as a wide row or a compact
 * card depending on the layout state. The caller owns that MutableState, and reading its value
 * here makes the grid recompose when it changes. A click sends the action's routeKey to onOpen.
 */
package com.pelbevex.erp.feature.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/*
 * Content of the hub screen: a column with a grid of section actions, each shown
 * as a row or a grid card depending on the chosen layout; a click opens the
 * action's route.
 */
@Composable
private fun ModuleHubScreenContent(
    key: String,
    layout: MutableState<SectionsLayout>,
    actions: List<HubAction>,
    onOpen: (String) -> Unit,
    padding: PaddingValues,
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val accent = sectionColor(key)
        // Rows mode uses a 320dp minimum cell width, so a 360dp screen, after 28dp of side
        // padding, has 332dp and gets one column. Grid mode gets four columns there, since
        // 4×72+3×8=312 fits but five columns need 392.
        val minCell = if (layout.value == SectionsLayout.Rows) 320.dp else 72.dp
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minCell),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(if (layout.value == SectionsLayout.Rows) 2.dp else 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each item key joins the section key, routeKey and title, so that combination must be
            // unique within the list.
            items(
                actions.size,
                key = { "$key:${actions[it].routeKey}:${actions[it].title}" },
            ) { index ->
                val a = actions[index]
                val c = pageColor(a.title, accent, index)
                if (layout.value == SectionsLayout.Rows) {
                    // remember keyed on onOpen and the action keeps the same click lambda across
                    // recompositions. The icon is passed only when the action is a tile.
                    RowCard(a.title, if (a.tile) a.icon else null, c, onClick = remember(onOpen, a) { { onOpen(a.routeKey) } })
                } else {
                    GridCard(a.title, if (a.tile) a.icon else null, c, onClick = remember(onOpen, a) { { onOpen(a.routeKey) } })
                }
            }
        }
    }
}
