/*
 * Arabic speech from the company server's voice model (/api/v1/ai/livetalk): prepare warms the
 * model and returns a first short wave, synthesizeWave returns the WAV bytes for one phrase, and
 * cancelActiveSynthesis ends the request in flight.
 */
package com.pelbevex.erp.core.network

import android.util.Base64
import com.pelbevex.erp.core.security.TokenVault
import com.pelbevex.erp.data.SettingsRepository
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

class PelbevexLaptopVoiceClient(
    private val settings: SettingsRepository,
    private val tokens: TokenVault,
    private val endpointResolver: ApiEndpointResolver,
    private val apiClient: ApiClient,
) {
    @Volatile private var active: Job? = null

    suspend fun prepare(): ByteArray {
        val warm = apiClient.postWithReadTimeout("/api/v1/ai/livetalk/warm", JSONObject(), 95_000).body
        if (!warm.optBoolean("ready")) throw IOException(warm.optString("message").ifBlank { "خادم الصوت غير جاهز" })
        return synthesizeWave(text = "جاهز", speed = 1.0f)
    }

    suspend fun synthesizeWave(text: String, speed: Float): ByteArray = coroutineScope {
        val request = async {
            val body = apiClient.postWithReadTimeout(
                "/api/v1/ai/livetalk/speak",
                JSONObject().put("text", text).put("speed", speed.toDouble()),
                60_000,
            ).body
            Base64.decode(body.optString("audio"), Base64.DEFAULT)
        }
        active = request
        try {
            request.await().also { if (it.isEmpty()) throw IOException("خادم الصوت لم يرجع صوتًا") }
        } finally {
            if (active === request) active = null
        }
    }

    fun cancelActiveSynthesis() {
        active?.cancel()
    }
}
