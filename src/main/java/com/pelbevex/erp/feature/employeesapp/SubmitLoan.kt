/*
 * Posts a new loan for one employee, built from form state. Success sets creating to false and
 * increments reload. Failure stores the error's server message in problem.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.feature.apps.serverMessage
import org.json.JSONObject

internal suspend fun submitLoan(
    graph: AppGraph,
    employee: HrEmployee,
    amount: MutableState<String>,
    installments: MutableState<String>,
    start: MutableState<String>,
    note: MutableState<String>,
    creating: MutableState<Boolean>,
    reload: MutableIntState,
    problem: MutableState<String?>,
) {
    runCatching {
        graph.apiClient.post(
            "/api/v1/employees-app/loans",
            JSONObject()
                .put("employeeNo", employee.employeeNo)
                .put("name", employee.fullName)
                .put("amount", amount.value.toDouble())
                .put("installments", (installments.value.toIntOrNull() ?: 1).coerceIn(1, 60))
                .put("startMonth", start.value)
                .put("note", note.value.trim()),
        )
    }.onSuccess {
        creating.value = false
        reload.intValue++
    }.onFailure { problem.value = it.serverMessage() }
}
