/*
 * Renders the settings screen's sync row, showing whether the device is online and the status text
 * the caller supplies. The refresh button starts a coroutine in the caller's scope that imports
 * tenant data through the graph's bootstrap and then reloads a snapshot from the repository. A
 * local refreshing flag shows a spinner in place of the button while that work runs.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Sync card row: the status icon, the title and status text, and either a
// refresh spinner or a resync button.
@Composable
private fun SettingsSyncCard(
    online: Boolean,
    syncStatus: String,
    tenantSlug: String,
    scope: CoroutineScope,
    graph: AppGraph,
) {
    // Remembered across recompositions, and true from a tap until the finally block ends; while it
    // is true the button is not shown, so this card cannot start a second import during the first.
    var refreshing by remember { mutableStateOf(false) }
    // Null until the first refresh finishes, then replaced after every attempt, whether the import
    // succeeded or failed.
    var snapshot by remember { mutableStateOf<Any?>(null) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, end = 6.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Status icon
        Surface(
            shape = CircleShape,
            color = if (online)
                MaterialTheme.colorScheme.secondaryContainer
            else
                MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.75f),
        ) {
            Box(modifier = Modifier.size(38.dp), contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = if (online) Icons.Filled.CloudDone else Icons.Filled.CloudOff,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (online)
                        MaterialTheme.colorScheme.onSecondaryContainer
                    else
                        MaterialTheme.colorScheme.onErrorContainer,
                )
            }
        }

        // Weight 1 gives the text column all the width left after the icon and the trailing
        // control, which pushes that control to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text("المزامنة", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            // Capped at two lines, so a long status message cannot make the row any taller.
            Text(
                text = syncStatus,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.5.sp,
                maxLines = 2,
            )
        }

        if (refreshing) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp).padding(end = 10.dp),
                strokeWidth = 2.dp,
            )
        } else {
            // Disabled when the tenant slug is empty or only whitespace, because the import is
            // keyed by that slug.
            IconButton(
                onClick = {
                    scope.launch {
                        // Set inside the coroutine, before the suspending import, so the spinner
                        // appears as soon as the work begins.
                        refreshing = true
                        try {
                            graph.bootstrap.import(tenantSlug)
                        } catch (e: Exception) {
                            // Printed and not rethrown, so a failed import goes on to the finally
                            // block.
                            e.printStackTrace()
                        } finally {
                            // Runs after both a successful and a failed import, so the snapshot is
                            // reloaded and the spinner cleared in either case.
                            snapshot = SnapshotLoader.load(graph.repository)
                            refreshing = false
                        }
                    }
                },
                enabled = tenantSlug.isNotBlank(),
            ) {
                Icon(Icons.Filled.Refresh, contentDescription = "إعادة المزامنة")
            }
        }
    }
}
