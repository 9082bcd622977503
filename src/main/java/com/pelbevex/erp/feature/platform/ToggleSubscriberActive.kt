/*
 * Flips a subscriber's active flag on the server and returns an Arabic message that names the
 * company.
 */
package com.pelbevex.erp.feature.platform

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.PlatformSubscriber
import com.pelbevex.erp.data.PlatformSubscribers

internal suspend fun toggleSubscriberActive(graph: AppGraph, subscriber: PlatformSubscriber): String {
    PlatformSubscribers.setActive(graph.apiClient, subscriber.tenantId, !subscriber.active)
    // Picks the text by the flag before the flip, so an active subscriber gets the suspension
    // message.
    return if (subscriber.active) "أُوقفت ${subscriber.companyName}." else "أُعيد فتح ${subscriber.companyName}."
}
