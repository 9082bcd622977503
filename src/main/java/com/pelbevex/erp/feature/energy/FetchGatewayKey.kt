/*
 * Requests a station's gateway key and puts the outcome into Compose state: the key on success,
 * the server message on failure.
 */
package com.pelbevex.erp.feature.energy

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage

import org.json.JSONObject

/** Requests the station's gateway key and stores it in [key]; reports the server message on failure. */
internal suspend fun fetchGatewayKey(
    graph: AppGraph,
    station: JSONObject,
    key: MutableState<String>,
    problem: MutableState<String>,
) {
    runCatching {
        // optString does not throw when id or key is absent, so such cases still end in onSuccess.
        graph.apiClient.post("/api/v1/energy/stations/${station.optString("id")}/gateway-key", JSONObject())
            .body.optString("key")
    }.onSuccess { key.value = it }
        .onFailure { problem.value = it.serverMessage() }
}
