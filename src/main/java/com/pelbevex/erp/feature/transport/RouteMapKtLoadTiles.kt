/*
 * Fetches map tiles in parallel into a snapshot map that readers observe; the semaphore caps
 * concurrent requests, and the receiver scope owns and can cancel every launch.
 */
package com.pelbevex.erp.feature.transport

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Loads each wanted (x, y) tile in its own coroutine, at most as many at once as the
// gate allows, and stores every loaded bitmap under "zoom/x/y".
internal fun CoroutineScope.loadTiles(
    wanted: List<Triple<Int, Int, Int>>, gate: Semaphore, context: Context,
    graph: AppGraph, zoom: MutableIntState,
    tiles: SnapshotStateMap<String, ImageBitmap>,
) {
    for ((x, y) in wanted) {
        launch {
            gate.withPermit {
                // Zoom is read only once a permit is held, so queued tiles are fetched and keyed
                // at the current level; a null result stores nothing.
                val z = zoom.intValue
                RouteMaps.tile(context, graph, z, x, y)?.let { tiles["$z/$x/$y"] = it }
            }
        }
    }
}
