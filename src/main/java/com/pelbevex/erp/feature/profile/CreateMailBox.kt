/*
 * Posts a new mail box built from the local, name and instructions states. On success it clears
 * adding and calls load; on failure it stores the exception message in err.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun createMailBox(
    graph: AppGraph,
    local: MutableState<String>,
    name: MutableState<String>,
    instructions: MutableState<String>,
    adding: MutableState<Boolean>,
    scope: CoroutineScope,
    data: MutableState<JSONObject?>,
    problem: MutableState<String?>,
    err: MutableState<String?>,
) = runCatching {
    // Each state is read once, when the request is built, so edits made while the post is pending
    // are not sent.
    graph.apiClient.post(
        "/api/v1/mail/boxes",
        JSONObject()
            .put("local", local.value)
            .put("name", name.value)
            .put("instructions", instructions.value),
    )
}.onSuccess { adding.value = false; loadMail(scope, graph, { data.value = it }, { problem.value = it }) }
 .onFailure { err.value = it.message }
