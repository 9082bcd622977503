/*
 * Posts one patient history entry built from the form values, then either calls saved or hands the
 * server's message to setProblem; setBusy(false) follows in both cases.
 */
package com.pelbevex.erp.feature.afya

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage
import org.json.JSONObject

internal suspend fun saveHistoryEntry(
    graph: AppGraph,
    id: String,
    type: String,
    title: String,
    date: String,
    facility: String,
    doctor: String,
    details: String,
    treatment: String,
    saved: () -> Unit,
    setProblem: (String?) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    // Errors thrown by the post are caught here, so busy is still reset below rather than
    // being left true.
    val result = runCatching {
        // Type and date are sent as entered, while the free-text fields are trimmed first.
        graph.apiClient.post(
            "/api/v1/afya/patients/$id/history",
            JSONObject()
                .put("type", type)
                .put("title", title.trim())
                .put("date", date)
                .put("facility", facility.trim())
                .put("doctor", doctor.trim())
                .put("details", details.trim())
                .put("treatment", treatment.trim()),
        )
    }
    result
        .onSuccess { saved() }
        .onFailure { setProblem(it.serverMessage()) }
    setBusy(false)
}
