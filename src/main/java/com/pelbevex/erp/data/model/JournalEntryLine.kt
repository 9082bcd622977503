/*
 * Represents one account line of a journal entry and maps it to and from a JSON object keyed by
 * the property names. JournalEntry uses these two methods for every element of its "lines" array.
 */
package com.pelbevex.erp.data.model

import org.json.JSONException
import org.json.JSONObject

data class JournalEntryLine(
    val accountCode: String,
    val accountName: String,
    val debit: Double,
    val credit: Double,
    val costCenter: String,
    val description: String
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject()
            .put("accountCode", accountCode)
            .put("accountName", accountName)
            .put("debit", debit)
            .put("credit", credit)
            .put("costCenter", costCenter)
            .put("description", description)
    }

    companion object {
        fun fromJson(json: JSONObject): JournalEntryLine {
            return JournalEntryLine(
                accountCode = json.optString("accountCode"),
                accountName = json.optString("accountName"),
                debit = json.optDouble("debit", 0.0),
                credit = json.optDouble("credit", 0.0),
                costCenter = json.optString("costCenter", "عام"),
                description = json.optString("description")
            )
        }
    }
}
