/*
 * Holds one updates-log entry as four strings and converts it to and from a JSONObject that uses
 * the same four keys.
 */
package com.pelbevex.erp.data.model

import org.json.JSONException
import org.json.JSONObject

/**
 * One entry of an updates log ({date, who, health, text}).
 */
data class PmUpdate(
    val date: String,
    val who: String,
    val health: String,
    val text: String,
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("date", date)
        .put("who", who)
        .put("health", health)
        .put("text", text)

    companion object {
        // Absent keys become empty strings, so a partial object still yields an entry.
        fun from(o: JSONObject) = PmUpdate(
            date = o.optString("date"),
            who = o.optString("who"),
            health = o.optString("health"),
            text = o.optString("text"),
        )
    }
}
