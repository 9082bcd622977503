/*
 * Rejects the subscriber's request by its request id and returns a message for the user.
 */
package com.pelbevex.erp.feature.platform

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.PlatformSubscriber
import com.pelbevex.erp.data.PlatformSubscribers

suspend fun rejectRequestMessage(graph: AppGraph, subscriber: PlatformSubscriber): String {
    val response = PlatformSubscribers.rejectRequest(graph.apiClient, subscriber.requestId)
    // A blank server reply falls back to a fixed rejection notice.
    return response.ifBlank { "رُفض الطلب." }
}
