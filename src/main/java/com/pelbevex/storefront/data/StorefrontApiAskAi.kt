/*
 * Posts a shopper's chat message, the latest conversation turns and browsing signals to the store
 * AI endpoint, then returns the answer text paired with the product codes it suggests.
 */
package com.pelbevex.storefront.data

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun StorefrontApi.askAi(
    message: String,
    deviceId: String,
    viewed: List<String>,
    favorites: List<String>,
    cart: List<String>,
    searches: List<String>,
    sessionToken: String?,
    history: List<Pair<Boolean, String>>,
): Pair<String, List<String>> {
    val body = JSONObject()
        .put("message", message.trim().take(500))
        .put("deviceId", deviceId)
        .put(
            "history",
            JSONArray().apply {
                // Keeps only the six newest turns, so a ten-turn history sends turns 5 through 10;
                // true becomes the user role.
                history.takeLast(6).forEach { (user, text) ->
                    put(JSONObject().put("role", if (user) "user" else "assistant").put("content", text.take(800)))
                }
            },
        )
        .put(
            "signals",
            JSONObject()
                .put("viewed", viewed.toJsonArray())
                .put("favorites", favorites.toJsonArray())
                .put("cart", cart.toJsonArray())
                .put("searches", searches.take(10).toJsonArray()),
        )
    // A blank session token is passed as null.
    val json = JSONObject(request("POST", storePath("/ai/ask"), body.toString(), sessionToken?.ifBlank { null }))
    val codes = json.optJSONArray("codes") ?: JSONArray()
    val answer = json.optString("answer")
    // A missing codes array yields an empty list, and blank entries are dropped.
    return answer to List(codes.length()) { codes.optString(it) }.filter { it.isNotBlank() }
}

/**
 * Every signal list is capped at 40 entries; searches are cut to 10 first.
 */
private fun List<String>.toJsonArray(): JSONArray = JSONArray().also { array -> take(40).forEach { array.put(it) } }
