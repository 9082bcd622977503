/*
 * Saves a store's naming fields to the server and reflects the outcome in Compose state holders.
 * The trimmed fields are posted, the response body goes to applySavedIdentity, and then the
 * editing, failed and message states are updated.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import org.json.JSONObject

private suspend fun saveStoreAppIdentity(
    saving: MutableState<Boolean>,
    graph: AppGraph,
    path: String,
    storeName: MutableState<String>,
    appLabel: MutableState<String>,
    playTitle: MutableState<String>,
    playShort: MutableState<String>,
    saved: MutableState<List<String>>,
    editing: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // Saving stays true for the whole request, because runCatching absorbs the error.
    saving.value = true
    runCatching {
        // Text fields are sent trimmed, and companyName, applicationId and slug always go as empty
        // strings; for example, a label of "  " with a store name of " Shop " sends "Shop".
        graph.apiClient.post(
            path = path,
            body = JSONObject()
                .put("storeName", storeName.value.trim())
                // Blank app label and Play title fall back to the store name.
                .put("appLabel", appLabel.value.trim().ifBlank { storeName.value.trim() })
                .put("playTitle", playTitle.value.trim().ifBlank { storeName.value.trim() })
                .put("playShortDescription", playShort.value.trim())
                .put("companyName", "")
                .put("applicationId", "")
                .put("slug", "")
        ).body
    }.onSuccess { body ->
        applySavedIdentity(storeName, appLabel, playTitle, playShort, saved, body as JSONObject)
        // A success closes edit mode and clears any earlier failure flag.
        editing.value = false
        failed.value = false
        message.value = "\u062d\u064f\u0641\u0638 \u0627\u0633\u0645 \u0645\u062a\u062c\u0631\u0643. \u064a\u0638\u0647\u0631 \u0641\u064a \u0627\u0644\u0645\u062a\u062c\u0631 \u0627\u0644\u0622\u0646\u060c \u0648\u0641\u064a \u0627\u0644\u0647\u0627\u062a\u0641 \u0648Google Play \u0645\u0639 \u0627\u0644\u0625\u0635\u062f\u0627\u0631 \u0627\u0644\u0642\u0627\u062f\u0645 \u0645\u0646 \u062a\u0637\u0628\u064a\u0642 \u0645\u062a\u062c\u0631\u0643."
    }.onFailure { error ->
        failed.value = true
        // Uses the exception's own text, or a fixed fallback when it is null.
        message.value = error.message ?: "\u062a\u0639\u0630\u0631 \u062d\u0641\u0638 \u0627\u0633\u0645 \u0627\u0644\u0645\u062a\u062c\u0631."
    }
    // Runs after either branch.
    saving.value = false
}
