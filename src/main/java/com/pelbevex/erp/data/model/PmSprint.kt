/*
 * Carries a sprint's id, name, dates and goal as strings and round-trips them through a JSON
 * object with matching keys.
 */
package com.pelbevex.erp.data.model

import org.json.JSONException
import org.json.JSONObject

/** A sprint / timebox. */
data class PmSprint(
    val id: String,
    val name: String,
    val start: String,
    val end: String,
    val goal: String,
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name)
        .put("start", start).put("end", end).put("goal", goal)
    companion object {
        // optString turns missing keys into empty strings rather than throwing, so partial objects
        // still load.
        fun from(o: JSONObject) = PmSprint(
            id = o.optString("id"), name = o.optString("name"),
            start = o.optString("start"), end = o.optString("end"), goal = o.optString("goal"),
        )
    }
}
