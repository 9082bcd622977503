/*
 * Sends the pasted settlement text as JSON to the import endpoint, then stores either the response
 * body or the server's error message in Compose state.
 */
package com.pelbevex.erp.feature.energy

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage
import org.json.JSONObject

/** ``ImportSettlements`` posts the pasted settlement text for import and records the outcome. */
suspend fun importSettlements(
    graph: AppGraph, text: MutableState<String>, result: MutableState<JSONObject?>,
    problem: MutableState<String?>, busy: MutableState<Boolean>,
) {
    runCatching {
        graph.apiClient.post(
            "/api/v1/energy/settlements/import", JSONObject().put("text", text.value),
        ).body
    }.onSuccess {
        result.value = it
        problem.value = null
    }.onFailure { problem.value = it.serverMessage() }
    // This runs after both branches, so the busy flag is cleared whether the post succeeded or
    // failed.
    busy.value = false
}
