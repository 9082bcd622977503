/*
 * Sends the slug state to the mail domain endpoint. On success it closes domainEdit and calls
 * load; on failure domainEdit stays set and err gets the message.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun addMailDomain(
    graph: AppGraph,
    slug: MutableState<String>,
    domainEdit: MutableState<Boolean>,
    scope: CoroutineScope,
    data: MutableState<JSONObject?>,
    problem: MutableState<String?>,
    err: MutableState<String?>,
) = runCatching {
    // The body holds only the slug field.
    graph.apiClient.post("/api/v1/mail/domain", JSONObject().put("slug", slug.value))
}.onSuccess { domainEdit.value = false; loadMail(scope, graph, { data.value = it }, { problem.value = it }) }
 .onFailure { err.value = it.message }
