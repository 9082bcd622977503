/*
 * Adds a medication to a patient by posting its trimmed name and dose, the given times and today's
 * ISO date as the start date. On success it clears both input fields and reloads the patient
 * through loadPatient, which refreshes data, limits and problem. A failure's server message is
 * written to problem instead.
 */
package com.pelbevex.erp.feature.afya

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun addPatientMed(
    graph: AppGraph,
    id: String,
    times: JSONArray,
    medName: MutableState<String>,
    medDose: MutableState<String>,
    scope: CoroutineScope,
    data: MutableState<JSONObject?>,
    limits: MutableState<Map<String, String>>,
    problem: MutableState<String?>
) {
    val result = runCatching {
        val body = JSONObject()
            .put("name", medName.value.trim())
            .put("dose", medDose.value.trim())
            .put("times", times)
            .put("startDate", LocalDate.now().toString())
        graph.apiClient.post("/api/v1/afya/patients/$id/meds", body)
    }
    // Fields are cleared only after a successful post, so a rejected entry stays on screen for
    // correction.
    if (result.isSuccess) {
        medName.value = ""; medDose.value = ""
        loadPatient(scope, graph, id, data, limits, problem)
    }
    result.exceptionOrNull()?.let { problem.value = it.serverMessage() }
}
