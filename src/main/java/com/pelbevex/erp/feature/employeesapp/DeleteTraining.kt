/*
 * Deletes one training record by id, then always bumps the reload counter.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.runtime.MutableIntState

import com.pelbevex.erp.core.AppGraph

import org.json.JSONObject

internal suspend fun deleteTraining(graph: AppGraph, training: JSONObject, reload: MutableIntState) {
    // Failures are caught and dropped without setting any message.
    runCatching { graph.apiClient.delete("/api/v1/employees-app/training/${training.optString("id")}") }
    reload.intValue++
}
