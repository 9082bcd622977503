/*
 * Asks the server to cancel one queued message, then reloads the log and queue.
 */
package com.pelbevex.erp.feature.messaging

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import org.json.JSONObject

private suspend fun cancelQueuedMessage(
    graph: AppGraph,
    id: String,
    log: MutableState<List<JSONObject>>,
    queue: MutableState<List<JSONObject>>,
) {
    // A failed cancel request is swallowed, so the reload below always runs.
    runCatching { graph.apiClient.post("/api/v1/messaging/queue/$id/cancel", JSONObject()) }
    loadAutoMessagingLog(graph, log, queue)
}
