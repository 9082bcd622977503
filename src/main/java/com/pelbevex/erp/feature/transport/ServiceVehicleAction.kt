/*
 * Click handler that marks one vehicle serviced by posting an empty body, then reloads the list
 * whether the post succeeded or not.
 */
package com.pelbevex.erp.feature.transport

import com.pelbevex.erp.core.AppGraph

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class ServiceVehicleAction(
    val scope: CoroutineScope,
    val reload: () -> Unit,
    val graph: AppGraph,
    val v: JSONObject,
) : () -> Unit {
    override fun invoke() {
        // The work runs in scope, so cancelling scope drops a pending post and its reload.
        scope.launch {
            // Failures are ignored; the list is reloaded either way.
            runCatching {
                graph.apiClient.post("/api/v1/transport/vehicles/${v.optString("id")}/serviced", JSONObject())
            }
            reload()
        }
    }
}
