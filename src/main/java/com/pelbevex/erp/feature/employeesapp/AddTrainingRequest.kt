/*
 * Sends a new training for the chosen employees to the training endpoint, built from form state,
 * and reports back through the same holders: on success it closes the adding form and bumps the
 * reload counter so observers refetch, otherwise it stores the server message.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage

import org.json.JSONArray
import org.json.JSONObject

/** POST a new training for the chosen employees. */
internal suspend fun addTrainingRequest(
    graph: AppGraph,
    chosen: SnapshotStateList<String>,
    titleState: MutableState<String>,
    descriptionState: MutableState<String>,
    linkState: MutableState<String>,
    minutesState: MutableState<String>,
    dueState: MutableState<String>,
    addingState: MutableState<Boolean>,
    reloadState: MutableIntState,
    problemState: MutableState<String>
) = runCatching {
    // Text fields are trimmed except due, and non-numeric minutes become 0 (for example "45" sends
    // 45, "abc" sends 0).
    graph.apiClient.post(
        "/api/v1/employees-app/training",
        JSONObject()
            .put("title", titleState.value.trim())
            .put("description", descriptionState.value.trim())
            .put("link", linkState.value.trim())
            .put("minutes", minutesState.value.toIntOrNull() ?: 0)
            .put("due", dueState.value)
            .put("employees", JSONArray(chosen.toList()))
    )
}.onSuccess { addingState.value = false; reloadState.intValue++ }
    .onFailure { e -> problemState.value = serverMessage(e) }
