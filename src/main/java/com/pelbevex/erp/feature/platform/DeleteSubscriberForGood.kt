package com.pelbevex.erp.feature.platform

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.PlatformSubscriber
import com.pelbevex.erp.data.PlatformSubscribers

/** Permanent delete; [typed] is the confirmation text, sent with an empty reason. */
suspend fun deleteSubscriberForGood(graph: AppGraph, s: PlatformSubscriber, typed: String) =
    PlatformSubscribers.deleteForGood(graph.apiClient, s.tenantId, typed, "")
