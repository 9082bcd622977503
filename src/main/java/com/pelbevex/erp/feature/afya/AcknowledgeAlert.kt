/*
 * Acknowledges one alert by posting an empty JSON body to that alert's ack path, keyed by the
 * row's id. After a successful post it calls load with the shared states.
 */
package com.pelbevex.erp.feature.afya

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun acknowledgeAlert(
    graph: AppGraph,
    row: JSONObject,
    problem: MutableState<String?>,
    scope: CoroutineScope,
    patients: MutableState<List<JSONObject>>,
    alerts: MutableState<List<JSONObject>>,
    appointments: MutableState<List<JSONObject>>,
) {
    // Any exception from the post is caught and reported through problem instead of being thrown;
    // the inbox is then not reloaded, since a successful load would clear that message.
    runCatching { graph.apiClient.post("/api/v1/afya/alerts/${row.optString("id")}/ack", JSONObject()) }
        .onFailure { problem.value = it.serverMessage(); return }
    load(scope, graph, patients, alerts, problem, appointments)
}
