/*
 * Toggles a subscriber's verified flag on the server and returns a message that names the company.
 */
package com.pelbevex.erp.feature.platform

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.PlatformSubscriber
import com.pelbevex.erp.data.PlatformSubscribers

suspend fun syncSubscriber(
    subscriber: PlatformSubscriber,
    graph: AppGraph,
    whatsapp: MutableState<String>,
): String {
    // Saves the edited WhatsApp number only when verifying, and only if it changed.
    if (!subscriber.verified && whatsapp.value != subscriber.whatsapp) PlatformSubscribers.setWhatsapp(graph.apiClient, subscriber.email, whatsapp.value)
    // Sends the inverse of the current flag, so each call flips it.
    PlatformSubscribers.markVerified(graph.apiClient, subscriber.email, !subscriber.verified)
    // The message reflects the state before the toggle.
    return if (subscriber.verified) "أُلغي توثيق ${subscriber.companyName}." else "وُثّق حساب ${subscriber.companyName}."
}
