/*
 * Approves the subscriber's request by its request id and returns a message for the user.
 */
package com.pelbevex.erp.feature.platform

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.PlatformSubscriber
import com.pelbevex.erp.data.PlatformSubscribers

suspend fun approveRequestMessage(graph: AppGraph, subscriber: PlatformSubscriber): String {
    val response = PlatformSubscribers.approveRequest(graph.apiClient, subscriber.requestId)
    // A blank server reply falls back to a fixed confirmation.
    return response.ifBlank { "قُبل الطلب." }
}
