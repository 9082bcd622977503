/*
 * Opens a support ticket by posting the kind, order number, message and contact details as JSON on
 * the IO dispatcher, and returns the ticket parsed from the reply.
 */
package com.pelbevex.storefront.data

import com.pelbevex.storefront.model.StoreSupportTicket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun StorefrontApi.sendSupportTicket(
    kind: String,
    orderNo: String,
    message: String,
    contactName: String,
    contact: String,
    deviceId: String,
    sessionToken: String?,
): StoreSupportTicket = withContext(Dispatchers.IO) {
    // orderNo and the free-text fields are trimmed, while kind and deviceId go as given. An
    // orderNo of only spaces is therefore sent as an empty string.
    StoreSupportTicket.fromJson(JSONObject(request(
        "POST",
        storePath("/support/tickets"),
        JSONObject()
            .put("kind", kind)
            .put("orderNo", orderNo.trim())
            .put("message", message.trim())
            .put("contactName", contactName.trim())
            .put("contact", contact.trim())
            .put("deviceId", deviceId)
            .toString(),
        // A blank token is sent as no token.
        sessionToken?.takeIf { it.isNotBlank() },
    )))
}
