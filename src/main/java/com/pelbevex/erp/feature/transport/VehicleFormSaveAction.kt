/*
 * Builds a vehicle record from the form's text fields and posts it to the transport vehicles
 * endpoint. On success it closes the form. On failure it leaves the form open and puts the server
 * message in problem. busy is reset to false after either outcome.
 */
package com.pelbevex.erp.feature.transport

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage

import org.json.JSONObject

/** Saves the vehicle, then closes the form. */
internal class VehicleFormSaveAction(
    private val graph: AppGraph,
    private val item: JSONObject?,
    private val close: () -> Unit,
    private val plate: MutableState<String>,
    private val name: MutableState<String>,
    private val kind: MutableState<String>,
    private val seats: MutableState<String>,
    private val cargo: MutableState<String>,
    private val every: MutableState<String>,
    private val km: MutableState<String>,
    private val papers: SnapshotStateMap<String, String>,
    private val problem: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            // Unparsable or empty numbers fall back to defaults: seats, cargo and km become 0, and
            // the service interval becomes 10000. A null item sends an empty id.
            val body = JSONObject()
                .put("id", item?.optString("id") ?: "")
                .put("plate", plate.value)
                .put("name", name.value)
                .put("kind", kind.value)
                .put("seats", seats.value.toIntOrNull() ?: 0)
                .put("cargoKg", cargo.value.toDoubleOrNull() ?: 0.0)
                .put("serviceEveryKm", every.value.toDoubleOrNull() ?: 10_000.0)
                .put("km", km.value.toDoubleOrNull() ?: 0.0)
            // Each papers entry becomes its own top-level key with a trimmed value, and it
            // replaces any fixed field that has the same key.
            papers.forEach { (k, v) -> body.put(k, v.trim()) }
            graph.apiClient.post("/api/v1/transport/vehicles", body)
            close()
        } catch (e: Throwable) {
            problem.value = serverMessage(e)
        }
        busy.value = false
    }
}
