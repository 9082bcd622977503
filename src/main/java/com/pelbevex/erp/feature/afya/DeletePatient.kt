/*
 * Sends a DELETE for the patient, discarding any exception it throws, and then runs onBack.
 */
package com.pelbevex.erp.feature.afya

import com.pelbevex.erp.core.AppGraph

internal suspend fun deletePatient(graph: AppGraph, id: String, onBack: () -> Unit) {
    // Navigates back whether or not the delete succeeded.
    runCatching { graph.apiClient.delete("/api/v1/afya/patients/$id") }
    onBack()
}
