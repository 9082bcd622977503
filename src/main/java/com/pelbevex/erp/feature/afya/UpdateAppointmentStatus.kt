/*
 * Posts a new status and note for one appointment, addressed by the row's id. It then calls load
 * with the shared states whether or not the post failed.
 */
package com.pelbevex.erp.feature.afya

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun updateAppointmentStatus(
    graph: AppGraph,
    row: JSONObject,
    status: String,
    note: String,
    problem: MutableState<String?>,
    scope: CoroutineScope,
    patients: MutableState<List<JSONObject>>,
    alerts: MutableState<List<JSONObject>>,
    appointments: MutableState<List<JSONObject>>,
) {
    // A failed post does not end the function. Its serverMessage goes into problem, and execution
    // continues to load.
    runCatching {
        graph.apiClient.post("/api/v1/afya/appointments/${row.optString("id")}",
            JSONObject().put("status", status).put("note", note))
    }.onFailure { problem.value = it.serverMessage() }
    // Reached after success and failure alike.
    load(scope, graph, patients, alerts, problem, appointments)
}
