/*
 * Sends a delete to the messaging sender endpoint, then reloads the card's status state.
 */
package com.pelbevex.erp.feature.messaging

import com.pelbevex.erp.core.AppGraph
import org.json.JSONObject

private suspend fun senderPhoneCardClear(
    graph: AppGraph,
    status: androidx.compose.runtime.MutableState<JSONObject?>,
) {
    // Delete errors are discarded, and the reload still runs.
    runCatching { graph.apiClient.delete("/api/v1/messaging/sender") }
    senderPhoneCardLoad(graph, status)
}
