/*
 * Posts an approval for one energy shift and maps the outcome onto Compose state: success
 * increments round, for example from 3 to 4, and failure stores the server message.
 */
package com.pelbevex.erp.feature.energy

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage

import org.json.JSONObject

/** Approves the shift with the given note; bumps the round on success, reports the server message on failure. */
internal suspend fun approveShift(
    graph: AppGraph,
    id: String,
    note: MutableState<String>,
    round: MutableIntState,
    problem: MutableState<String>,
) {
    // Exceptions from the post are caught here, so callers never see them.
    runCatching {
        graph.apiClient.post(
            "/api/v1/energy/shifts/$id/approve",
            JSONObject().put("note", note.value),
        )
    }.onSuccess { round.intValue = round.intValue + 1 }
        .onFailure { problem.value = it.serverMessage() }
}
