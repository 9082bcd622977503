/*
 * Pushes the device-side message log to the server, then refreshes the log and queue state.
 */
package com.pelbevex.erp.feature.messaging

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import org.json.JSONObject

private suspend fun syncDeviceLogAndReload(
    graph: AppGraph,
    context: Context,
    log: MutableState<List<JSONObject>>,
    queue: MutableState<List<JSONObject>>,
) {
    // This call is not wrapped in runCatching, so if it throws, the reload below is skipped.
    DeviceQueue.syncLog(graph, context)
    loadAutoMessagingLog(graph, log, queue)
}
