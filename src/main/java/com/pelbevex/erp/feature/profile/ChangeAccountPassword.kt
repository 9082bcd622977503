/*
 * Posts the current pw value to this account's password endpoint. Success hides the password
 * prompt and sets the saved message; failure copies the exception message into err.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import org.json.JSONObject

/** Sends the new mail account password to the server and reports the outcome. */
internal suspend fun changeAccountPassword(
    graph: AppGraph,
    id: String,
    pw: MutableState<String>,
    askPassword: MutableState<Boolean>,
    saved: MutableState<String>,
    err: MutableState<String?>,
) {
    // Any exception thrown by post goes to onFailure, so err may receive null when the exception
    // carries no message.
    runCatching {
        graph.apiClient.post(
            "/api/v1/mail/accounts/$id/password",
            JSONObject().put("password", pw.value),
        )
    }.onSuccess { askPassword.value = false; saved.value = "تغيّرت كلمة المرور." }
        .onFailure { err.value = it.message }
}
