/*
 * Submits a trimmed question about one product, with the encoded product code in the path, and
 * returns the server's message.
 */
package com.pelbevex.storefront.data

import org.json.JSONObject

internal suspend fun StorefrontApi.askProductQuestion(question: String, productCode: String, sessionToken: String?): String {
    val body = JSONObject().put("question", question.trim())
    val response = JSONObject(
        request(
            "POST",
            storePath("/products/${encode(productCode)}/questions"),
            body.toString(),
            sessionToken,
        ),
    )
    // Falls back to a fixed local text when the reply has no message.
    return response.optString("message").ifBlank { "وصل سؤالك." }
}
