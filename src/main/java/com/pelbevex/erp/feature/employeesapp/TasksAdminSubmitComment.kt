/*
 * Turns the dialog's text and status states into a JSON body addressed by the task's id, then
 * updates the shared Compose states the screen observes.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph

import org.json.JSONObject

/**
 * Posts the comment text and chosen status for a task, then closes the comment
 * dialog and triggers a reload whether or not the request succeeded.
 */
internal suspend fun submitTaskComment(
    graph: AppGraph,
    task: JSONObject,
    text: MutableState<String>,
    status: MutableState<String>,
    commenting: MutableState<JSONObject?>,
    reload: MutableIntState,
) {
    // Any exception from the post is caught and dropped, so the two resets below run on every
    // outcome.
    runCatching {
        graph.apiClient.post(
            "/api/v1/employees-app/tasks/" + task.optString("id") + "/comment",
            JSONObject()
                .put("text", text.value.trim())
                .put("status", status.value),
        )
    }
    commenting.value = null
    reload.intValue++
}
