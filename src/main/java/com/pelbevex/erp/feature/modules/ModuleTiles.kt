/*
 * The tiles of the sections screen: a section tile (grid card or list row, muted for the
 * Windows-only sections), the action tile of an open section with its optional badge and
 * description, and the thin divider between rows.
 */
package com.pelbevex.erp.feature.modules

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One action of an open section, as the tiles draw it. */
data class ModuleHubEntry(
    val id: String,
    val title: String,
    val color: Color,
    val icon: ImageVector,
    val routeKey: String,
    val badge: String? = null,
    val badgeColor: Color? = null,
    val description: String = "",
)

/** A section of the grid; Windows-only sections are drawn muted. */
@Composable
fun SectionTile(entry: SectionEntry, rowsView: Boolean, onClick: () -> Unit) {
    if (rowsView) RowCard(entry.title, entry.icon, entry.color, muted = entry.windowsOnly, onClick = onClick)
    else GridCard(entry.title, entry.icon, entry.color, muted = entry.windowsOnly, onClick = onClick)
}

/** The line above a row; [color] may be transparent to keep the spacing without a line. */
@Composable
fun SectionRowDivider(color: Color, enabled: Boolean) {
    if (enabled) HorizontalDivider(Modifier.padding(start = 52.dp), thickness = 0.6.dp, color = color)
}

/**
 * An action tile: the card or row, with its badge on top and its description under a row.
 * [onInfo] is offered on the badge, when there is one.
 */
@Composable
fun ModuleHubTile(entry: ModuleHubEntry, onInfo: () -> Unit, rowsView: Boolean, onClick: () -> Unit) {
    Box {
        Column {
            if (rowsView) RowCard(entry.title, entry.icon, entry.color, onClick = onClick)
            else GridCard(entry.title, entry.icon, entry.color, onClick = onClick)
            if (rowsView && entry.description.isNotBlank()) {
                Text(
                    entry.description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 52.dp, end = 8.dp, bottom = 6.dp),
                )
            }
        }
        entry.badge?.let { badge ->
            Surface(
                onClick = onInfo,
                shape = RoundedCornerShape(20.dp),
                color = entry.badgeColor ?: entry.color,
                modifier = Modifier.align(Alignment.TopEnd).padding(4.dp),
            ) {
                Text(badge, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp))
            }
        }
    }
}
