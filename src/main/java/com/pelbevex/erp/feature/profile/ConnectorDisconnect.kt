/*
 * Deletes the connector through the API. Success sends a fixed message to onChanged and failure
 * stores the exception message in error; pending is cleared either way.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph

internal suspend fun disconnectConnector(
    g: AppGraph,
    conn: Conn,
    onChanged: (String) -> Unit,
    error: MutableState<String?>,
    pending: MutableState<Boolean>,
) {
    runCatching { g.apiClient.delete("/api/v1/connectors/${conn.id}") }
        .onSuccess { onChanged("تم قطع الاتصال") }
        .onFailure { error.value = it.message }
    pending.value = false
}
