/*
 * Posts the name, local and password states to the mail accounts endpoint. On success it closes
 * teamAdd and calls load; on failure it records the message in err.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun createMailAccount(
    graph: AppGraph,
    name: MutableState<String>,
    local: MutableState<String>,
    password: MutableState<String>,
    teamAdd: MutableState<Boolean>,
    scope: CoroutineScope,
    data: MutableState<JSONObject?>,
    problem: MutableState<String?>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        graph.apiClient.post(
            "/api/v1/mail/accounts",
            JSONObject()
                .put("name", name.value)
                .put("local", local.value)
                .put("password", password.value),
        )
    }.onSuccess { teamAdd.value = false; loadMail(scope, graph, { data.value = it }, { problem.value = it }) }
     .onFailure { err.value = it.message }
    // The runCatching result is never rethrown, so this line runs after either outcome and busy is
    // cleared whether the post succeeded or failed.
    busy.value = false
}
