/*
 * Deletes one patient history entry, finding it in the path by the "id" string in the entry's
 * JSON, then calls reload.
 */
package com.pelbevex.erp.feature.afya

import com.pelbevex.erp.core.AppGraph
import org.json.JSONObject

internal suspend fun deleteHistoryEntry(
    graph: AppGraph,
    id: String,
    entry: JSONObject,
    reload: () -> Unit,
) {
    // Failures are ignored; the list is reloaded either way.
    runCatching {
        graph.apiClient.delete("/api/v1/afya/patients/$id/history/${entry.optString("id")}")
    }
    reload()
}
