/*
 * Builds a violation record for one employee from the create form's states and posts it; only
 * success closes the form and bumps reload, while failure keeps the form open with the server's
 * message in problem.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.feature.apps.serverMessage

import java.time.LocalDate

import org.json.JSONObject

internal suspend fun createViolation(
    graph: AppGraph,
    employee: HrEmployee,
    type: MutableState<String>,
    description: MutableState<String>,
    penalty: MutableState<String>,
    amount: MutableState<String>,
    days: MutableState<String>,
    creating: MutableState<Boolean>,
    reload: MutableIntState,
    problem: MutableState<String>,
) {
    runCatching {
        // Blank or non-numeric amount and days are sent as 0.0 and 0, so "12,5" becomes 0.0; the
        // date is the device's current local date in ISO form.
        val body = JSONObject()
            .put("employeeNo", employee.employeeNo)
            .put("name", employee.fullName)
            .put("type", type.value.trim())
            .put("description", description.value.trim())
            .put("penalty", penalty.value)
            .put("amount", amount.value.toDoubleOrNull() ?: 0.0)
            .put("days", days.value.toIntOrNull() ?: 0)
            .put("date", LocalDate.now().toString())
        graph.apiClient.post("/api/v1/employees-app/violations", body)
    }
        .onSuccess {
            creating.value = false
            reload.intValue++
        }
        .onFailure { problem.value = serverMessage(it) }
}
