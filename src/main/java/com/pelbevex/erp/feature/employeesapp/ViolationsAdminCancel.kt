/*
 * Posts a cancellation for one violation, with its id in the path and the trimmed reason in the
 * body, then clears the cancelling state and bumps reload.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph

import org.json.JSONObject

internal suspend fun cancelViolation(
    graph: AppGraph,
    violation: JSONObject,
    reason: MutableState<String>,
    cancelling: MutableState<JSONObject?>,
    reload: MutableIntState,
) {
    // Failures are swallowed here, so the dialog closes either way.
    runCatching {
        graph.apiClient.post(
            "/api/v1/employees-app/violations/" + violation.optString("id") + "/cancel",
            JSONObject().put("reason", reason.value.trim()),
        )
    }
    cancelling.value = null
    reload.intValue++
}
