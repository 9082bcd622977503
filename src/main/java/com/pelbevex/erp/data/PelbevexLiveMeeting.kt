/*
 * Holds one live meeting's listing details: creator, participants, and start and expiry times.
 */
package com.pelbevex.erp.data

data class PelbevexLiveMeeting(
    val meetingCode: String,
    val title: String,
    val kind: String,
    val context: String,
    val createdByName: String,
    val isMine: Boolean,
    val participants: Int,
    val participantNames: List<String>,
    val startedAt: String,
    val expiresAt: String,
) {
    /**
     * True for kind "audio" in any letter case.
     */
    val audioOnly: Boolean
        get() = kind.equals("audio", ignoreCase = true)
}
