/*
 * Exchanges a device id and an optional access token for a customer session by posting to the
 * account erp-session endpoint.
 */
package com.pelbevex.storefront.data

import com.pelbevex.storefront.model.CustomerSession
import org.json.JSONObject

internal suspend fun StorefrontApi.erpSession(deviceId: String, accessToken: String?): CustomerSession {
    val body = JSONObject().put("deviceId", deviceId)
    val json = JSONObject(request("POST", storePath("/account/erp-session"), body.toString(), bearer = accessToken))
    return CustomerSession.fromJson(json)
}
