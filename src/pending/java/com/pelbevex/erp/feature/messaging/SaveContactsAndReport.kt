/*
 * Saves the edited contact map and reports the outcome through the shared message state: an Arabic
 * confirmation on success, otherwise the error's server text.
 */
package com.pelbevex.erp.feature.messaging

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage

private suspend fun saveContactsAndReport(
    graph: AppGraph,
    next: Map<String, MsgContact>,
    message: MutableState<String?>,
) {
    runCatching { AutoMessaging.saveContacts(graph, next) }
        .onSuccess {
            message.value = "حُفظت جهات الاتصال."
        }
        .onFailure {
            message.value = it.serverMessage()
        }
}
