/*
 * Posts one patient history entry built from the form states, then either calls saved or puts the
 * server's message into problemState; busyState is cleared afterward in both cases.
 */
package com.pelbevex.erp.feature.afya

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage
import org.json.JSONObject

internal suspend fun saveHistoryEntry(
    graph: AppGraph,
    id: String,
    typeState: MutableState<String>,
    titleState: MutableState<String>,
    dateState: MutableState<String>,
    facilityState: MutableState<String>,
    doctorState: MutableState<String>,
    detailsState: MutableState<String>,
    treatmentState: MutableState<String>,
    saved: () -> Unit,
    problemState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    // Errors thrown by the post are caught here, so busyState is still reset below rather than
    // being left true.
    val result = runCatching {
        // Type and date are sent as entered, while the free-text fields are trimmed first.
        graph.apiClient.post(
            "/api/v1/afya/patients/$id/history",
            JSONObject()
                .put("type", typeState.value)
                .put("title", titleState.value.trim())
                .put("date", dateState.value)
                .put("facility", facilityState.value.trim())
                .put("doctor", doctorState.value.trim())
                .put("details", detailsState.value.trim())
                .put("treatment", treatmentState.value.trim()),
        )
    }
    result
        .onSuccess { saved() }
        .onFailure { problemState.value = it.serverMessage() }
    busyState.value = false
}
