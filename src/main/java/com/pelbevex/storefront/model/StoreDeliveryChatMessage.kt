/*
 * Holds one delivery chat message and maps it to and from flat JSON keyed by property name, so
 * toJson output parses back into an equal message.
 */
package com.pelbevex.storefront.model

import org.json.JSONObject

data class StoreDeliveryChatMessage(
    val messageId: String,
    val sender: String,
    val displayName: String,
    val message: String,
    val createdAt: String
) {
    fun toJson(): JSONObject {
        return JSONObject()
            .put("messageId", messageId)
            .put("sender", sender)
            .put("displayName", displayName)
            .put("message", message)
            .put("createdAt", createdAt)
    }

    companion object {
        /**
         * Absent keys become empty strings; createdAt is kept as text, not parsed into a time.
         */
        fun fromJson(json: JSONObject): StoreDeliveryChatMessage {
            return StoreDeliveryChatMessage(
                messageId = json.optString("messageId"),
                sender = json.optString("sender"),
                displayName = json.optString("displayName"),
                message = json.optString("message"),
                createdAt = json.optString("createdAt")
            )
        }
    }
}
