/*
 * Builds an invite body from the role, name, phone and selected station ids, then posts it. It
 * stores the response or the error message in the caller's state and resets busy either way.
 */
package com.pelbevex.erp.feature.energy

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage
import org.json.JSONObject

/**
 * ``InviteEnergy`` invites a person with a role to the chosen stations.
 * A WhatsApp message is requested when the phone has at least 8 characters.
 */
suspend fun inviteEnergy(
    graph: AppGraph, chosen: SnapshotStateList<String>, role: MutableState<String>,
    name: MutableState<String>, phone: MutableState<String>,
    result: MutableState<JSONObject?>, problem: MutableState<String?>, busy: MutableState<Boolean>,
) {
    runCatching {
        // sendWhatsapp is true only when the phone has 8 or more characters, so "1234567" sends
        // false and "12345678" sends true. Characters are counted, not digits.
        val body = org.json.JSONObject()
            .put("role", role.value).put("name", name.value)
            .put("phone", phone.value).put("sendWhatsapp", phone.value.length >= 8)
            .put("stationIds", org.json.JSONArray(chosen.toList()))
        graph.apiClient.post("/api/v1/energy/invite", body).body
    }.onSuccess {
        result.value = it
        // A successful call clears any earlier problem, so an old error does not stay on screen
        // next to a new result.
        problem.value = null
    }.onFailure { problem.value = it.serverMessage() }
    busy.value = false
}
