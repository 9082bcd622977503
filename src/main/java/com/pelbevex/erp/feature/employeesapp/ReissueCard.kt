/*
 * Asks the server to reissue an employee's card, then reports the outcome through the message
 * setter and clears the result on success.
 */
package com.pelbevex.erp.feature.employeesapp

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** إعادةُ إصدار بطاقة موظف (يسحب السابقة). */
internal suspend fun reissueCard(
    graph: AppGraph,
    r: JSONObject,
    setMessage: (String?) -> Unit,
    setResult: (JSONObject?) -> Unit,
) {
    // Any thrown failure, including HTTP errors, reaches onFailure, and the message shows the
    // server's text.
    runCatching {
        // Moves the network post off the caller's thread.
        withContext(Dispatchers.IO) {
            graph.apiClient.post("/api/v1/employees-app/cards/${r.optString("employeeNo")}/reissue", JSONObject())
        }
    }.onSuccess {
        setMessage("صدرت بطاقة جديدة وسُحبت السابقة.")
        setResult(null)
    }.onFailure { setMessage(it.serverMessage()) }
}
