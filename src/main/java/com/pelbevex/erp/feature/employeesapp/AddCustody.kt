/*
 * Creates a custody record for an employee from the form's state. On success it closes the add
 * form and bumps the reload counter. On failure it stores the server's message in the problem
 * state instead.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.feature.apps.serverMessage

import org.json.JSONObject

internal suspend fun addCustody(
    graph: AppGraph,
    employee: HrEmployee,
    item: MutableState<String>,
    serial: MutableState<String>,
    value: MutableState<String>,
    notes: MutableState<String>,
    adding: MutableState<Boolean>,
    reload: MutableIntState,
    problem: MutableState<String?>,
) {
    runCatching {
        // Text fields are trimmed. A value that doesn't parse as a Double, such as blank or "abc",
        // is sent as 0.0, while "12.5" sends 12.5.
        graph.apiClient.post(
            "/api/v1/employees-app/custody",
            JSONObject()
                .put("employeeNo", employee.employeeNo)
                .put("item", item.value.trim())
                .put("serial", serial.value.trim())
                .put("value", value.value.toDoubleOrNull() ?: 0.0)
                .put("notes", notes.value.trim()),
        )
    }.onSuccess {
        adding.value = false; reload.intValue++
    }.onFailure { problem.value = it.serverMessage() }
}
