/*
 * Posts the phone to the sender-code endpoint, storing the response body in result or a server
 * error message in error, then clears busy.
 */
package com.pelbevex.erp.feature.messaging

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage
import org.json.JSONObject

private suspend fun sendInviteCode(
    graph: AppGraph,
    canSend: Boolean,
    phone: androidx.compose.runtime.MutableState<String>,
    whatsapp: androidx.compose.runtime.MutableState<Boolean>,
    result: androidx.compose.runtime.MutableState<JSONObject?>,
    error: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    runCatching {
        // WhatsApp delivery is requested only when the toggle is on and canSend is true.
        graph.apiClient.post(
            "/api/v1/messaging/sender/code",
            JSONObject().put("phone", phone.value).put("sendWhatsapp", whatsapp.value && canSend),
        ).body
    }.onSuccess { result.value = it }
        .onFailure { error.value = it.serverMessage() }
    // Runs after success or failure, so busy always resets.
    busy.value = false
}
