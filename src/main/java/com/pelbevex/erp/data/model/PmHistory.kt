/*
 * A change-log entry of time, author and text, converted to and from a flat JSON object; missing
 * fields read back as empty strings.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

/** إدخال سجلّ التغييرات. */
data class PmHistory(val at: String, val who: String, val text: String) {
    fun toJson() = JSONObject().put("at", at).put("who", who).put("text", text)

    companion object {
        fun from(o: JSONObject) = PmHistory(o.optString("at"), o.optString("who"), o.optString("text"))
    }
}
