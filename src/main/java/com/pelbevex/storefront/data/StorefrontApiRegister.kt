/*
 * Registers a customer account by posting the entered details as JSON on the IO dispatcher, then
 * builds a CustomerSession from the reply.
 */
package com.pelbevex.storefront.data

import com.pelbevex.storefront.model.CustomerSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun StorefrontApi.register(
    fullName: String, email: String, phone: String,
    password: String, deviceId: String
): CustomerSession = withContext(Dispatchers.IO) {
    // Unlike saveContact, these values go into the body exactly as passed, with no trimming.
    val body = JSONObject()
        .put("fullName", fullName).put("email", email)
        .put("phone", phone).put("password", password)
        .put("deviceId", deviceId)
    val response = request("POST", storePath("/account/register"), body.toString())
    CustomerSession.fromJson(JSONObject(response))
}
