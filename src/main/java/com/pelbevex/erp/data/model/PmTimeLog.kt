/*
 * Converts a timesheet entry to and from a JSON object; toJson and from share the same keys, with
 * hours stored under h.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

/** Timesheet entry. */
data class PmTimeLog(val id: String, val task: String, val who: String, val date: String, val hours: Double, val note: String) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("task", task).put("who", who)
        .put("date", date).put("h", hours).put("note", note)
    companion object {
        // Missing fields read as empty strings and 0.0 hours.
        fun from(o: JSONObject) = PmTimeLog(
            o.optString("id"), o.optString("task"), o.optString("who"),
            o.optString("date"), o.optDouble("h", 0.0), o.optString("note")
        )
    }
}
