/*
 * Cancels a subscriber's tenant through the platform subscribers API, keyed by its tenant id.
 */
package com.pelbevex.erp.feature.platform

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.PlatformSubscriber
import com.pelbevex.erp.data.PlatformSubscribers

/**
 * Unlike cancelSubscriber, this passes true and the caller's days instead of false and 0.
 */
suspend fun cancelSubscriberWithDays(graph: AppGraph, s: PlatformSubscriber, reason: String, days: Int) =
    PlatformSubscribers.cancel(graph.apiClient, s.tenantId, reason, true, days)
