/*
 * Keeps the opened message and the create-form flag in Compose state, and passes deletes and sends
 * through a caller-supplied act function. Act takes a suspending API call, a confirmation text and
 * a completion callback. The callbacks here clear the opened message or close the form, then
 * reload the StoreLoad.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Helpers of the messages page: opening a message, deleting it, and sending a new one.

private fun openMessage(m: JSONObject, opened: MutableState<JSONObject?>) { opened.value = m }

/**
 * The deleted message no longer exists, so it is cleared from the open view before the reload.
 */
private fun afterDelete(load: StoreLoad, opened: MutableState<JSONObject?>) { opened.value = null; load.reload() }

private fun deleteMessage(act: (suspend () -> Any?, String, () -> Unit) -> Unit, api: StoreAdminApi, m: JSONObject, load: StoreLoad, opened: MutableState<JSONObject?>) {
    act({ api.deleteMessage(m) }, "حُذفت الرسالة.") { afterDelete(load, opened) }
}

private fun afterSend(load: StoreLoad, creating: MutableState<Boolean>) { creating.value = false; load.reload() }

// Validates the form, then sends the message; actions that point somewhere need a target.
private fun sendMessage(
    act: (suspend () -> Any?, String, () -> Unit) -> Unit,
    title: MutableState<String>, error: MutableState<String>, body: MutableState<String>,
    action: MutableState<String>, target: MutableState<String>, kind: MutableState<String>,
    image: MutableState<String>, audience: MutableState<String>, city: MutableState<String>,
    expires: MutableState<String>, api: StoreAdminApi, load: StoreLoad, creating: MutableState<Boolean>
) {
    // Checks stop at the first failure, so only one error shows; a title of "A " trims to length 1
    // and is rejected.
    if (title.value.trim().length < 2) {
        error.value = "اكتب عنوان الرسالة."
    } else if (body.value.isBlank()) {
        error.value = "اكتب نص الرسالة."
    } else if (setOf("product", "category", "url").contains(action.value) && target.value.isBlank()) {
        // Only product, category and url actions require a target; any other action may leave it
        // blank.
        error.value = "اكتب الوجهة."
    } else {
        // Title, body, imageUrl, target and city are trimmed, while kind, action, audience and
        // expiresAt are sent as they are, and customerId is always empty.
        val json = JSONObject()
            .put("title", title.value.trim())
            .put("body", body.value.trim())
            .put("kind", kind.value)
            .put("imageUrl", image.value.trim())
            .put("action", action.value)
            .put("target", target.value.trim())
            .put("audience", audience.value).put("customerId", "")
            .put("city", city.value.trim())
            .put("expiresAt", expires.value)
        act({ api.sendMessage(json) }, "أُرسلت الرسالة.") { afterSend(load, creating) }
    }
}
