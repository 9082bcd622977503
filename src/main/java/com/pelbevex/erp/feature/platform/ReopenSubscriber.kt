/*
 * Reopens a subscriber's tenant through the platform subscribers API, sending only its tenant id.
 */
package com.pelbevex.erp.feature.platform

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.PlatformSubscriber
import com.pelbevex.erp.data.PlatformSubscribers

suspend fun reopenSubscriber(graph: AppGraph, s: PlatformSubscriber) =
    PlatformSubscribers.reopen(graph.apiClient, s.tenantId)
