/*
 * Reloads the sender phone card by calling senderPhoneCardLoad with the same graph and status
 * state.
 */
package com.pelbevex.erp.feature.messaging

import com.pelbevex.erp.core.AppGraph
import org.json.JSONObject

private suspend fun senderPhoneCardReload(
    graph: AppGraph,
    status: androidx.compose.runtime.MutableState<JSONObject?>,
) {
    senderPhoneCardLoad(graph, status)
}
