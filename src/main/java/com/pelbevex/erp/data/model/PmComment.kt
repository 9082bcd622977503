/*
 * Models a task comment and its attached files, converting both ways with JSON; each attachment is
 * serialized through PmFile's own toJson and from.
 */
package com.pelbevex.erp.data.model

import org.json.JSONArray
import org.json.JSONObject

/** تعليق على مهمة مع مرفقاته. */
data class PmComment(
    val id: String,
    val task: String,
    val who: String,
    val at: String,
    val text: String,
    val files: List<PmFile> = emptyList(),
) {
    /**
     * Files are always written as a JSON array, even when empty.
     */
    fun toJson() = JSONObject()
        .put("id", id).put("task", task).put("who", who).put("at", at)
        .put("text", text)
        .put("files", JSONArray().apply { files.forEach { put(it.toJson()) } })

    companion object {
        fun from(o: JSONObject): PmComment {
            // A missing files array gives no attachments, and entries that are not objects are
            // skipped.
            val f = o.optJSONArray("files")
            return PmComment(
                o.optString("id"), o.optString("task"), o.optString("who"),
                o.optString("at"), o.optString("text"),
                if (f == null) emptyList() else (0 until f.length())
                    .mapNotNull { f.optJSONObject(it) }.map { PmFile.from(it) },
            )
        }
    }
}
