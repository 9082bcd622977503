/*
 * An attachment with a name, a MIME-style type and its content as a string, converted to and from
 * a flat JSON object.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

/** ملف مرفق (الاسم والنوع والبيانات نصّاً). */
data class PmFile(val name: String, val type: String, val data: String) {
    /**
     * True for any type starting with "image/", such as "image/png".
     */
    val isImage get() = type.startsWith("image/")
    fun toJson() = JSONObject().put("name", name).put("type", type).put("data", data)

    companion object {
        fun from(o: JSONObject) = PmFile(o.optString("name"), o.optString("type"), o.optString("data"))
    }
}
