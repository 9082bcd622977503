/*
 * Asks the API to drop sender from the allowed senders of address me. It reuses the allowed
 * endpoint with remove set to true, and reloads the company mail screen once the call succeeds.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun removeAllowedSender(
    graph: AppGraph,
    me: String,
    sender: String,
    scope: CoroutineScope,
    data: MutableState<JSONObject?>,
    problem: MutableState<String?>
) {
    runCatching {
        graph.apiClient.post(
            "/api/v1/mail/allowed",
            JSONObject().put("address", me).put("sender", sender).put("remove", true)
        )
    }.onSuccess {
        loadMail(scope, graph, { data.value = it }, { problem.value = it })
    }.onFailure {
        problem.value = it.message ?: it.toString()
    }
}
