/*
 * Asks the server to reissue an employee's card, then reports the outcome through the shared
 * message state and clears the result on success.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** إعادةُ إصدار بطاقة موظف (يسحب السابقة). */
internal suspend fun reissueCard(
    graph: AppGraph,
    r: JSONObject,
    message: MutableState<String?>,
    result: MutableState<JSONObject?>,
) {
    // Any thrown failure, including HTTP errors, reaches onFailure, and the message shows the
    // server's text.
    runCatching {
        // Moves the network post off the caller's thread.
        withContext(Dispatchers.IO) {
            graph.apiClient.post("/api/v1/employees-app/cards/${r.optString("employeeNo")}/reissue", JSONObject())
        }
    }.onSuccess {
        message.value = "صدرت بطاقة جديدة وسُحبت السابقة."
        result.value = null
    }.onFailure { message.value = it.serverMessage() }
}
