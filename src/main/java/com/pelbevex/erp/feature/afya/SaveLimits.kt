/*
 * Saves a patient's limits with a PUT whose body maps each limit type to its numeric value. saved
 * becomes true only on success, and a failure's server message goes to problem.
 */
package com.pelbevex.erp.feature.afya

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage
import org.json.JSONObject

internal suspend fun saveLimits(
    graph: AppGraph,
    id: String,
    limits: MutableState<Map<String, String>>,
    saved: MutableState<Boolean>,
    problem: MutableState<String?>
) {
    val result = runCatching {
        val body = JSONObject()
        // Only limits that parse as numbers are sent.
        limits.value.forEach { (type, value) -> value.toDoubleOrNull()?.let { body.put(type, it) } }
        // With limits max="38.5" and min="abc", the body sent is {"max":38.5}.
        graph.apiClient.put("/api/v1/afya/patients/$id/limits", body)
    }
    if (result.isSuccess) saved.value = true
    result.exceptionOrNull()?.let { problem.value = it.serverMessage() }
}
