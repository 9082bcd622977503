/*
 * Posts the face threshold setting to the server. Only a failure touches local state, by writing
 * the server's error message for display.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage

import org.json.JSONObject

internal suspend fun saveFaceThreshold(graph: AppGraph, threshold: Int, message: MutableState<String?>) {
    runCatching { graph.apiClient.post("/api/v1/employees-app/settings/face", JSONObject().put("faceThreshold", threshold)) }
        .onFailure { message.value = it.serverMessage() }
}
