/*
 * Maps a meeting plan to and from a flat JSON object keyed by capitalized field names, and both
 * directions clamp the duration to 5 through 1440 minutes.
 */
package com.pelbevex.erp.data.model

import java.time.Instant
import org.json.JSONObject

/**
 * تخطيط لاجتماع قادم، مع التحويل من وإلى حقول JSON.
 * المدة تُحصر بين 5 و 1440 دقيقة.
 */
data class MeetingPlan(
    val meetingNo: String,
    val title: String,
    val scheduledAt: String,
    val durationMinutes: Int,
    val organizer: String,
    val notes: String,
    val status: String,
    val meetingCode: String = ""
) {
    /**
     * Only the written value is clamped, so a property of 0 is written as 5, while the object
     * itself keeps 0.
     */
    fun toFields(): JSONObject = JSONObject()
        .put("MeetingNo", meetingNo)
        .put("Title", title)
        .put("ScheduledAt", scheduledAt)
        .put("DurationMinutes", durationMinutes.coerceIn(5, 1440))
        .put("Organizer", organizer)
        .put("Notes", notes)
        .put("Status", status)
        .put("MeetingCode", meetingCode)

    companion object {
        // Missing keys fall back to an empty string, except ScheduledAt, which uses the current
        // instant, and duration, which uses 60.
        fun fromFields(fields: JSONObject): MeetingPlan = MeetingPlan(
            meetingNo = fields.optString("MeetingNo"),
            title = fields.optString("Title"),
            scheduledAt = fields.optString("ScheduledAt", Instant.now().toString()),
            durationMinutes = fields.optInt("DurationMinutes", 60).coerceIn(5, 1440),
            organizer = fields.optString("Organizer"),
            notes = fields.optString("Notes"),
            status = fields.optString("Status", "مجدول"),
            meetingCode = fields.optString("MeetingCode")
        )
    }
}
