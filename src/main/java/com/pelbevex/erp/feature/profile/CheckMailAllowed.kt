/*
 * Posts a box address and the sender state to the allowed endpoint. On success it resets allowFor
 * to null and calls load; on failure it stores the message in err.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun checkMailAllowed(graph: AppGraph, box: String, sender: MutableState<String>, allowFor: MutableState<String?>, scope: CoroutineScope, data: MutableState<JSONObject?>, problem: MutableState<String?>, err: MutableState<String?>) = runCatching {
    // box is a plain string, so it is sent as given under the address key.
    graph.apiClient.post("/api/v1/mail/allowed", JSONObject().put("address", box).put("sender", sender.value))
}.onSuccess { allowFor.value = null; loadMail(scope, graph, { data.value = it }, { problem.value = it }) }
 .onFailure { err.value = it.message }
