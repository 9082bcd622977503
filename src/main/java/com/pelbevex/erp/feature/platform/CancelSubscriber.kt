/*
 * Cancels a subscriber's tenant with a reason, passing false and zero days to the shared cancel
 * call.
 */
package com.pelbevex.erp.feature.platform

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.PlatformSubscriber
import com.pelbevex.erp.data.PlatformSubscribers

suspend fun cancelSubscriber(graph: AppGraph, s: PlatformSubscriber, reason: String) =
    PlatformSubscribers.cancel(graph.apiClient, s.tenantId, reason, false, 0)
