/*
 * Saves the edited WhatsApp number for a subscriber and returns an Arabic confirmation.
 */
package com.pelbevex.erp.feature.platform

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.PlatformSubscriber
import com.pelbevex.erp.data.PlatformSubscribers

internal suspend fun saveWhatsappNumber(graph: AppGraph, subscriber: PlatformSubscriber, whatsappState: MutableState<String>): String {
    // The number is stored against the subscriber's email, not their tenant id.
    PlatformSubscribers.setWhatsapp(graph.apiClient, subscriber.email, whatsappState.value)
    return "حُفظ رقم واتساب ${subscriber.companyName}."
}
