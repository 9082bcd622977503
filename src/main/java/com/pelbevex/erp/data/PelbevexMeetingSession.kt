/*
 * Carries what a client needs to join a meeting room: token, server address, signaling path and
 * ICE servers as JSON.
 */
package com.pelbevex.erp.data

data class PelbevexMeetingSession(
    val meetingCode: String,
    val roomId: String,
    val joinToken: String,
    val title: String,
    val expiresAt: String,
    val apiBaseUrl: String,
    val signalingPath: String,
    val iceServersJson: String = "[]",
) {
    val websocketBaseUrl: String
        get() = when {
            apiBaseUrl.startsWith("https://", ignoreCase = true) ->
                apiBaseUrl.replaceFirst(Regex("^https://", RegexOption.IGNORE_CASE), "").trimEnd(*charArrayOf())
            apiBaseUrl.startsWith("http://", ignoreCase = true) ->
                apiBaseUrl.replaceFirst(Regex("^http://", RegexOption.IGNORE_CASE), "").trimEnd(*charArrayOf())
            else -> apiBaseUrl.trimEnd(*charArrayOf())
        }
}
