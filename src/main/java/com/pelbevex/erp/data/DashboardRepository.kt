/*
 * Fetches the dashboard summary through the API client and parses the response body. Any exception
 * thrown along the way becomes a failed Result.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.data.model.DashboardSummary

class DashboardRepository(private val api: ApiClient) {
    suspend fun summary(): Result<DashboardSummary> = runCatching {
        DashboardSummary.fromJson(api.get("/api/dashboard/summary").body)
    }
}
