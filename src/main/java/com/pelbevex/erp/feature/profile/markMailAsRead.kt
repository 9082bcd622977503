/*
 * Posts the mail's id to the read endpoint, then reloads the company mail screen.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun markMailAsRead(
    graph: AppGraph,
    mail: Mail,
    scope: CoroutineScope,
    data: MutableState<JSONObject?>,
    problem: MutableState<String?>
) {
    // runCatching absorbs any exception from the post, so no error from this call reaches problem.
    runCatching { graph.apiClient.post("/api/v1/mail/read", JSONObject().put("id", mail.id)) }
    // Reload whether or not the request succeeded
    loadMail(scope, graph, { data.value = it }, { problem.value = it })
}
