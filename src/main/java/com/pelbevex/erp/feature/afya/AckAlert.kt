/*
 * Acknowledges an alert by posting an empty body to the ack endpoint for the alert's id, then
 * reloads the patient so the shared data, limits and problem states show the result.
 */
package com.pelbevex.erp.feature.afya

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun ackAlert(
    graph: AppGraph,
    alert: JSONObject,
    scope: CoroutineScope,
    id: String,
    data: MutableState<JSONObject?>,
    limits: MutableState<Map<String, String>>,
    problem: MutableState<String?>
) {
    // A failed acknowledgement is reported and the patient is not reloaded.
    runCatching { graph.apiClient.post("/api/v1/afya/alerts/${alert.optString("id")}/ack", JSONObject()) }
        .onFailure { problem.value = it.serverMessage(); return }
    loadPatient(scope, graph, id, data, limits, problem)
}
