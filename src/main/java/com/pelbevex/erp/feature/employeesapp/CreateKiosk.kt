/*
 * Creates a kiosk with the entered name and passes the returned url to copy, then clears the error
 * and bumps the reload counter. On failure, only the error is set and no reload happens.
 */
package com.pelbevex.erp.feature.employeesapp

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage

import org.json.JSONObject

internal suspend fun createKiosk(
    graph: AppGraph,
    nameState: MutableState<String>,
    context: Context,
    errorState: MutableState<String?>,
    reloadState: MutableIntState
) {
    runCatching {
        graph.apiClient.post(
            "/api/v1/employees-app/kiosks",
            JSONObject().put("name", nameState.value)
        ).body.optString("url")
    }.onSuccess {
        copy(context, it)
        errorState.value = null
        reloadState.intValue = reloadState.intValue + 1
    }.onFailure {
        errorState.value = serverMessage(it)
    }
}
