/*
 * Posts the current password, the new one and its confirmation with the session token; the
 * response body is discarded, so nothing is returned.
 */
package com.pelbevex.storefront.data

import org.json.JSONObject

internal suspend fun StorefrontApi.changePassword(current: String, replacement: String, confirmation: String, sessionToken: String?) {
    request(
        "POST",
        storePath("/account/password/change"),
        JSONObject()
            .put("currentPassword", current)
            .put("newPassword", replacement)
            .put("confirmPassword", confirmation)
            .toString(),
        sessionToken,
    )
}
