/*
 * Posts the entered code to /redeem while busy is set. Success clears any earlier error and the
 * code, and failure stores the server's message.
 */
package com.pelbevex.erp.feature.courses

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.feature.apps.serverMessage
import org.json.JSONObject

// Redeems the entered code; on success clears the form and passes the redeemed
// card's id to onOpened.
internal suspend fun submitRedeem(
    busy: MutableState<Boolean>, api: CoursesApi,
    code: MutableState<String>, onOpened: (String) -> Unit,
    error: MutableState<String?>,
) {
    busy.value = true
    runCatching {
        api.post("/redeem", JSONObject().put("code", code.value))
    }.onSuccess { res ->
        error.value = null; code.value = ""
        // A response without a card still calls onOpened, with an empty id.
        onOpened(res.optJSONObject("card")?.optString("id") ?: "")
    }.onFailure { error.value = it.serverMessage() }
    busy.value = false
}
