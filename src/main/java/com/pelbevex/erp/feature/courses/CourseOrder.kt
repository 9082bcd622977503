/*
 * Models a course purchase order, built from a server JSON object through the companion factory.
 */
package com.pelbevex.erp.feature.courses

import org.json.JSONObject

internal data class CourseOrder(
    val id: String,
    val course: String,
    val amount: Double,
    val currency: String,
    val method: String,
    val status: String,
    val createdAt: String,
    val note: String,
) {
    companion object {
        /**
         * Missing keys give empty strings and an amount of 0.0; courseTitle fills course, and a
         * decision note reading "null" becomes empty.
         */
        fun of(o: JSONObject) = CourseOrder(
            o.optString("id"), o.optString("courseTitle"), o.optDouble("amount", 0.0),
            o.optString("currency"), o.optString("method"), o.optString("status"),
            o.optString("createdAt"),
            o.optString("decisionNote").let { note -> if (note == "null") "" else note },
        )
    }
}
