/*
 * Posts an invite for one employee with the entered phone and email, then writes either the
 * response body into resultState or a server message into errorState. Only the busy flag is reset
 * on both outcomes, and earlier result or error values are never cleared here.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.feature.apps.serverMessage

import org.json.JSONObject

internal suspend fun inviteEmployee(
    graph: AppGraph,
    employee: HrEmployee,
    phoneState: MutableState<String>,
    emailState: MutableState<String>,
    whatsappState: MutableState<Boolean>,
    resultState: MutableState<JSONObject?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    runCatching {
        graph.apiClient.post(
            "/api/v1/employees-app/invite",
            JSONObject()
                .put("employeeNo", employee.employeeNo)
                .put("name", employee.fullName)
                .put("phone", phoneState.value)
                .put("email", emailState.value)
                // WhatsApp is only requested when the phone has at least 8 digits
                .put(
                    "sendWhatsapp",
                    whatsappState.value && phoneState.value.count { it.isDigit() } >= 8
                )
        ).body
    }.onSuccess {
        resultState.value = it
    }.onFailure {
        errorState.value = serverMessage(it)
    }
    // Runs after either branch, so a failed request never leaves the busy flag set.
    busyState.value = false
}
