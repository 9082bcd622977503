/*
 * Removes one mailbox by its address through the API. On success it reloads the company mail
 * screen with the same scope and state holders, and on failure it stores the error message in
 * problem.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun removeMailBox(
    graph: AppGraph,
    box: Box,
    scope: CoroutineScope,
    data: MutableState<JSONObject?>,
    problem: MutableState<String?>
) {
    runCatching {
        graph.apiClient.post("/api/v1/mail/boxes/remove", JSONObject().put("address", box.address))
    }.onSuccess {
        loadMail(scope, graph, { data.value = it }, { problem.value = it })
    }.onFailure {
        problem.value = it.message
    }
}
