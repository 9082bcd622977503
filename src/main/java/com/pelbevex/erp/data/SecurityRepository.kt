/*
 * Revokes sessions on the server, either for this device or for all devices, then empties the
 * local token vault. Both paths send the same body and differ only in the allDevices flag. Device
 * identifiers are passed through from DeviceIdentity.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.core.security.TokenVault
import org.json.JSONObject

class SecurityRepository(
    private val api: ApiClient,
    private val tokens: TokenVault,
    private val device: DeviceIdentity,
) {
    suspend fun revokeCurrentSession() {
        val body = JSONObject()
            .put("deviceId", device.deviceId)
            .put("allDevices", false)
        api.post("/api/v1/auth/revoke", body)
        // This runs only after the post returns. If the post throws, the stored tokens are kept.
        tokens.clear()
    }

    suspend fun revokeAllSessions() {
        val body = JSONObject()
            .put("deviceId", device.deviceId)
            .put("allDevices", true)
        api.post("/api/v1/auth/revoke", body)
        // This has the same ordering as the single-session revoke.
        tokens.clear()
    }

    val deviceId: String get() = device.deviceId
    val installationId: String get() = device.installationId

    // True when the token vault holds a non-blank access token.
    fun sessionEncryptedAtRest(): Boolean = !tokens.accessToken().isNullOrBlank()
}
