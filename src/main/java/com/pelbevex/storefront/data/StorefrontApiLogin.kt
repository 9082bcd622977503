/*
 * Signs a customer in by posting the identifier, password and device id without any token, and
 * builds a CustomerSession from the JSON reply.
 */
package com.pelbevex.storefront.data

import com.pelbevex.storefront.model.CustomerSession
import org.json.JSONObject

internal suspend fun StorefrontApi.login(identifier: String, password: String, deviceId: String): CustomerSession {
    val body = JSONObject()
        .put("identifier", identifier)
        .put("password", password)
        .put("deviceId", deviceId)
    return CustomerSession.fromJson(JSONObject(request("POST", storePath("/account/login"), body.toString())))
}
