/*
 * Lays out one picker row: a mark tile, then the connector name above a summary of at most two
 * lines, then a check icon shown only when the connector is connected.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph

@Composable
internal fun ConnectorPickerRowContent(g: AppGraph, c: Conn) {
    Row(Modifier.padding(16.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        MarkTile(g, c.id, c.name, 40)
        Spacer(Modifier.width(14.dp))
        // Weight 1f gives the text column all width left by the tile and icon, so long text is cut
        // off with an ellipsis rather than pushing the check off the row.
        Column(Modifier.weight(1f)) {
            Text(c.name, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
            Text(c.short, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        if (c.connected) {
            // The null content description leaves the check without an accessibility label.
            Icon(Icons.Outlined.Check, null, Modifier.size(20.dp))
        }
    }
}
