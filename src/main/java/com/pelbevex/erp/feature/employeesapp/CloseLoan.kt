/*
 * Posts a close request for the loan's id, swallows any failure, and increments reload whether or
 * not the post succeeded.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.runtime.MutableIntState
import com.pelbevex.erp.core.AppGraph
import org.json.JSONObject

internal suspend fun closeLoan(graph: AppGraph, loan: JSONObject, reload: MutableIntState) {
    runCatching {
        graph.apiClient.post("/api/v1/employees-app/loans/${loan.optString("id")}/close", JSONObject())
    }
    reload.intValue++
}
