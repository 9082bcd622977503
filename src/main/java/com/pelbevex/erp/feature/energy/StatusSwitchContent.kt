/*
 * Shows a card's active flag as a switch. Toggling it posts the new status, active or stopped,
 * then calls reload on success or stores the server's message in problemState on failure
 * (setCardStatus, which the energy screen's card request decision also calls).
 */
package com.pelbevex.erp.feature.energy

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun StatusSwitchContent(active: Boolean, scope: CoroutineScope, graph: AppGraph, card: JSONObject, reload: () -> Unit, problemState: MutableState<String>) {
    // Checked follows only active, so the switch moves only when the caller passes a changed
    // value, for example after reload.
    Switch(checked = active, onCheckedChange = { on ->
        scope.launch { setCardStatus(graph, card, on, reload, problemState) }
    })
}

/** Posts a card's status, active or stopped; reload on success, the server's message into problemState on failure. */
internal suspend fun setCardStatus(graph: AppGraph, card: JSONObject, on: Boolean, reload: () -> Unit, problemState: MutableState<String>) {
    runCatching { graph.apiClient.post("/api/v1/energy/cards/${card.optString("id")}/status", JSONObject().put("status", if (on) "active" else "stopped")) }.onSuccess { reload() }.onFailure { problemState.value = it.serverMessage() }
}
