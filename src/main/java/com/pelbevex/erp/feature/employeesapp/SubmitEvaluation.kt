/*
 * Posts one employee evaluation to the employees-app evaluations endpoint, building the JSON body
 * from the form's Compose state holders, with text fields trimmed. On success it sets creating to
 * false and increments reload. On any failure it stores the error's server message in problem and
 * leaves the other state as it was.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.feature.apps.serverMessage
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun submitEvaluation(
    graph: AppGraph,
    employee: HrEmployee,
    period: MutableState<String>,
    scores: SnapshotStateMap<String, Int>,
    strengths: MutableState<String>,
    improvements: MutableState<String>,
    creating: MutableState<Boolean>,
    reload: MutableIntState,
    problem: MutableState<String?>,
) {
    runCatching {
        graph.apiClient.post(
            "/api/v1/employees-app/evaluations",
            JSONObject()
                .put("employeeNo", employee.employeeNo)
                .put("name", employee.fullName)
                .put("period", period.value.trim())
                .put("criteria", JSONArray(Criteria.map {
                    // Every name in Criteria is sent, so a criterion the user never scored goes
                    // out with score 3 rather than being dropped.
                    JSONObject().put("name", it).put("score", scores[it] ?: 3)
                }))
                .put("strengths", strengths.value.trim())
                .put("improvements", improvements.value.trim()),
        )
    }.onSuccess {
        creating.value = false
        reload.intValue++
    }.onFailure { problem.value = it.serverMessage() }
}
