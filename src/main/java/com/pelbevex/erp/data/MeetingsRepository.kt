/*
 * Wraps the meeting service for creating, joining, listing and ending rooms, sending the device id
 * with create, join and end requests. Create and join go through postMeeting, which tries the
 * versioned route and then the legacy one, and records which WebSocket signaling path belongs to
 * the route that answered. The reply is turned into a session by toSession, and the ICE server
 * list is fetched by a separate status call. Every ApiException is turned by meetingError into an
 * IllegalStateException with a message for the user.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.core.network.ApiEndpointResolver
import com.pelbevex.erp.core.network.ApiException
import com.pelbevex.erp.core.security.DeviceIdentity
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI

/**
 * Holds no state of its own, so every call reads the base URL and device id again.
 */
class MeetingsRepository(
    private val api: ApiClient,
    private val settings: SettingsRepository,
    private val endpointResolver: ApiEndpointResolver,
    private val device: DeviceIdentity,
) {
    /**
     * The session keeps the signaling path of the route that accepted the request, so the legacy
     * route is never paired with the versioned socket.
     */
    suspend fun createRoom(
        title: String,
        displayName: String,
        expiresInMinutes: Int = 180,
        audioOnly: Boolean = false,
        context: String = "",
    ): PelbevexMeetingSession {
        val payload = JSONObject()
            .put("deviceId", device.deviceId)
            .put("title", title.trim().ifBlank { "اجتماع PELBEVEX" })
            .put("displayName", displayName.trim().ifBlank { "مستخدم PELBEVEX" })
            .put("expiresInMinutes", expiresInMinutes.coerceIn(15, 1_440))
            .put("kind", if (audioOnly) "audio" else "video")
            .put("context", context)
        val response = postMeeting("/api/v1/meetings/rooms", "/api/meetings/rooms", payload)
        // ICE servers are attached after the session is built, and a failed lookup only leaves
        // them as an empty list.
        return response.body.toSession(resolveBaseUrl(), response.signalingPath).copy(iceServersJson = iceServers())
    }

    suspend fun joinRoom(meetingCode: String, displayName: String): PelbevexMeetingSession {
        // Lowercasing makes "AbC " and "abc" the same code; endRoom normalizes its code the same
        // way.
        val normalizedCode = meetingCode.trim().lowercase()
        // A blank code fails here with IllegalArgumentException before any request is sent.
        require(normalizedCode.isNotBlank()) { "أدخل رمز الاجتماع." }
        val payload = JSONObject()
            .put("deviceId", device.deviceId)
            .put("meetingCode", normalizedCode)
            .put("displayName", displayName.trim().ifBlank { "مستخدم PELBEVEX" })
        val response = postMeeting("/api/v1/meetings/rooms/join", "/api/meetings/rooms/join", payload)
        return response.body.toSession(resolveBaseUrl(), response.signalingPath).copy(iceServersJson = iceServers())
    }

    /**
     * Any failure, whether network, parse or missing field, yields the empty JSON array "[]".
     */
    private suspend fun iceServers(): String = runCatching {
        val configured = api.get("/api/v1/meetings/status").body.optJSONArray("iceServers") ?: JSONArray()
        val result = JSONArray()
        for (index in 0 until configured.length()) {
            val item = configured.optJSONObject(index) ?: continue
            val urls = item.optJSONArray("urls")
            // Entries without a non-empty urls array are dropped entirely.
            if (urls == null || urls.length() == 0) continue
            val entry = JSONObject().put("urls", urls)
            val username = item.optString("username")
            // Skips the literal text "null" as well as blanks, so a JSON null is never sent as a
            // username.
            if (username.isNotBlank() && username != "null") entry.put("username", username)
            val credential = item.optString("credential")
            if (credential.isNotBlank() && credential != "null") entry.put("credential", credential)
            result.put(entry)
        }
        result.toString()
    }.getOrDefault("[]")

    suspend fun liveRooms(): List<PelbevexLiveMeeting> {
        val rooms = try {
            api.getArray("/api/v1/meetings/rooms").body
        } catch (error: ApiException) {
            throw meetingError(error)
        }
        return buildList {
            for (index in 0 until rooms.length()) {
                // Rows that are not objects are skipped without error.
                val row = rooms.optJSONObject(index) ?: continue
                val names = row.optJSONArray("participantNames")
                add(PelbevexLiveMeeting(
                    meetingCode = row.optString("meetingCode"),
                    title = row.optString("title").ifBlank { "اجتماع PELBEVEX" },
                    kind = row.optString("kind").ifBlank { "video" },
                    context = row.optString("context"),
                    createdByName = row.optString("createdByName"),
                    isMine = row.optBoolean("isMine", false),
                    participants = row.optInt("participants", 0),
                    participantNames = if (names == null) emptyList() else (0 until names.length())
                        .map { names.optString(it) }.filter(String::isNotBlank),
                    startedAt = row.optString("startedAt"),
                    expiresAt = row.optString("expiresAt"),
                ))
            }
        }.filter { it.meetingCode.isNotBlank() }
    }

    /**
     * Throws only the mapped IllegalStateException; a successful reply body is ignored.
     */
    suspend fun endRoom(meetingCode: String) {
        try {
            api.post("/api/v1/meetings/rooms/end", JSONObject()
                .put("deviceId", device.deviceId)
                .put("meetingCode", meetingCode.trim().lowercase()))
        } catch (error: ApiException) {
            throw meetingError(error)
        }
    }

    /** يجرّب مسار الإصدار الجديد أولاً ثم يعود للمسار المتوافق عند الحاجة. */
    private suspend fun postMeeting(
        primaryPath: String,
        fallbackPath: String,
        payload: JSONObject,
    ): MeetingApiResponse {
        // A successful post returns from the whole function inside the try, so primary only ever
        // holds the caught exception.
        val primary = try {
            return MeetingApiResponse(api.post(primaryPath, payload).body, "/api/v1/meetings/ws")
        } catch (error: ApiException) {
            error
        }
        // Only a missing route falls back; a 404 that the server itself explained, such as an
        // unknown code, is reported directly.
        if (!routeMissing(primary)) throw meetingError(primary)
        return try {
            MeetingApiResponse(api.post(fallbackPath, payload).body, "/api/meetings/ws")
        } catch (error: ApiException) {
            throw meetingError(error)
        }
    }

    /** يميّز غياب المسار عن رسالة صادرة من الخادم. */
    private fun routeMissing(error: ApiException): Boolean {
        val message = error.message.orEmpty()
        // For example, a 404 with message "HTTP 404" or an empty message counts as missing, while
        // a 404 whose message contains any character in U+0600..U+06FF is taken as a server reply.
        return error.statusCode == 404 &&
            (message.isBlank() ||
                message.startsWith("HTTP") ||
                message.none { character -> character.code in 0x0600..0x06FF })
    }

    /** يعيد مضيف الخادم ومنفذه، أو نصًا فارغًا عند الفشل. */
    suspend fun serverHost(): String = runCatching {
        URI(resolveBaseUrl()).let { uri ->
            val host = uri.host ?: ""
            if (uri.port > 0 && uri.port !in setOf(80, 443)) "$host:${uri.port}" else host
        }
    }.getOrDefault("")

    /**
     * Resolves the host for the message, so building an error also reads settings and the endpoint
     * resolver.
     */
    private suspend fun meetingError(error: ApiException): IllegalStateException {
        val host = serverHost()
        return when (error.statusCode) {
            401 -> IllegalStateException("انتهت جلسة PELBEVEX. سجّل الدخول مرة أخرى.")
            403 -> IllegalStateException("لا تملك صلاحية استخدام اجتماعات PELBEVEX.")
            404 -> {
                // Uses the same test as postMeeting, so a fallback 404 from a missing route also
                // gets the wrong-server message.
                if (routeMissing(error)) {
                    IllegalStateException(
                        "الخادم $host لا يقدّم خدمة الاجتماعات — هذا الجهاز متصل بخادم قديم أو غير الخادم الرئيسي. " +
                            "اجعل الأجهزة كلها على الخادم نفسه."
                    )
                } else {
                    IllegalStateException(
                        "لم يُعثر على هذا الرمز على الخادم $host. تأكد من الرمز، " +
                            "وأن الاجتماع ما زال قائمًا، وأن جهاز من أنشأه متصل بالخادم نفسه."
                    )
                }
            }
            423 -> IllegalStateException("الحساب أو المستخدم موقوف حاليًا.")
            else -> IllegalStateException(error.message?.takeIf(String::isNotBlank)
                ?: "تعذر الاتصال بخدمة اجتماعات PELBEVEX.")
        }
    }

    /**
     * Pairs a reply body with the signaling path of the route that produced it.
     */
    private data class MeetingApiResponse(
        val body: JSONObject,
        val signalingPath: String,
    )

    private suspend fun resolveBaseUrl(): String =
        endpointResolver.resolveForRequest(settings.baseUrl()).trimEnd(*charArrayOf())

    /** يحوّل استجابة الخادم إلى جلسة اجتماع بعد التحقق من اكتمالها. */
    private fun JSONObject.toSession(baseUrl: String, signalingPath: String): PelbevexMeetingSession {
        /**
         * A missing succeeded flag counts as failure, and the server's message is shown when
         * present.
         */
        if (!optBoolean("succeeded", false)) {
            throw IllegalStateException(optString("message").ifBlank { "تعذر فتح اجتماع PELBEVEX." })
        }
        val code = optString("meetingCode").trim()
        val room = optString("roomId").trim()
        val token = optString("joinToken").trim()
        /**
         * All three identifiers are required; an incomplete reply throws IllegalArgumentException,
         * not IllegalStateException.
         */
        require(code.isNotBlank() && room.isNotBlank() && token.isNotBlank()) { "استجابة الاجتماع غير مكتملة." }
        return PelbevexMeetingSession(
            code, room, token, optString("title").ifBlank { "اجتماع PELBEVEX" },
            optString("expiresAt"), baseUrl, signalingPath,
        )
    }
}
