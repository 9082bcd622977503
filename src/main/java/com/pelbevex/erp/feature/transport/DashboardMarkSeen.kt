/*
 * Marks one trip alert as seen on the server in a coroutine, then refreshes the caller's data.
 */
package com.pelbevex.erp.feature.transport

import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class DashboardMarkSeen(private val scope: CoroutineScope, private val reload: () -> Unit, private val graph: AppGraph, private val trip: JSONObject) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A failed post is ignored, so reload still runs.
            runCatching { graph.apiClient.post("/api/v1/transport/alerts/${trip.optString("id")}/seen", JSONObject()) }
            // This runs only after the post returns, so a successful mark is reflected in the
            // reload.
            reload()
        }
    }
}
