/*
 * Deletes the vehicle named by item's id through the API and closes the form on success. On any
 * failure the form stays open and problem shows the server message.
 */
package com.pelbevex.erp.feature.transport

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage

import org.json.JSONObject

internal class VehicleFormDeleteAction(
    private val graph: AppGraph,
    private val item: JSONObject,
    private val close: () -> Unit,
    private val problem: MutableState<String>,
) {
    suspend fun run() {
        try {
            graph.apiClient.delete("/api/v1/transport/vehicles/${item.optString("id")}")
            close()
        } catch (e: Throwable) {
            problem.value = serverMessage(e)
        }
    }
}
