/*
 * Posts a chat message for an order's delivery on the IO dispatcher and returns the message parsed
 * from the JSON reply.
 */
package com.pelbevex.storefront.data

import com.pelbevex.storefront.model.StoreDeliveryChatMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun StorefrontApi.sendDeliveryMessage(
    message: String,
    orderNo: String,
    token: String,
): StoreDeliveryChatMessage = withContext(Dispatchers.IO) {
    // The message is trimmed, and the order number and token are URL-encoded into the path and
    // query string.
    StoreDeliveryChatMessage.fromJson(JSONObject(request(
        "POST",
        storePath("/orders/${encode(orderNo)}/delivery/chat?token=${encode(token)}"),
        JSONObject().put("message", message.trim()).toString(),
    )))
}
