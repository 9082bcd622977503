/*
 * Posts a JSON body to a caller-chosen path, then runs the close callback on success or stores the
 * server message on failure.
 */
package com.pelbevex.erp.feature.energy

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage

import org.json.JSONObject

/** Posts [body] to [path]; closes on success, reports the server message on failure. */
internal suspend fun postThenClose(
    graph: AppGraph,
    path: String,
    body: JSONObject,
    close: () -> Unit,
    problem: MutableState<String>,
) {
    // close runs only after the post returns without an exception.
    runCatching { graph.apiClient.post(path, body) }
        .onSuccess { close() }
        .onFailure { problem.value = it.serverMessage() }
}
