/*
 * Posts an empty body to mark one custody record, keyed by its id, as returned.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage

import org.json.JSONObject

internal suspend fun returnCustody(graph: AppGraph, custody: JSONObject, message: MutableState<String?>, reload: MutableIntState) {
    runCatching { graph.apiClient.post("/api/v1/employees-app/custody/${custody.optString("id")}/return", JSONObject()) }
        .onFailure { message.value = it.serverMessage() }
    // Increments after success and failure alike, so the list reloads even when an error is shown.
    reload.intValue++
}
