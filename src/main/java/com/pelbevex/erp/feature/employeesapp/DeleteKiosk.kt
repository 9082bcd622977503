/*
 * Deletes a kiosk by its id and then bumps a reload counter.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.runtime.MutableIntState

import com.pelbevex.erp.core.AppGraph

import org.json.JSONObject

internal suspend fun deleteKiosk(
    graph: AppGraph,
    kiosk: JSONObject,
    reloadState: MutableIntState
) {
    // Failures are swallowed, and the counter is bumped either way, so the list reloads whether or
    // not the delete worked.
    runCatching {
        graph.apiClient.delete("/api/v1/employees-app/kiosks/${kiosk.optString("id")}")
    }
    reloadState.intValue = reloadState.intValue + 1
}
