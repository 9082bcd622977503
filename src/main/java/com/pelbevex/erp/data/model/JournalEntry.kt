/*
 * Models a journal entry as header fields plus a list of debit and credit lines, with totals and a
 * balance check computed from those lines. fromPayload passes each element of "lines" to
 * JournalEntryLine.fromJson, and toJson writes each line back through JournalEntryLine.toJson, so
 * both directions share the line format defined there.
 */
package com.pelbevex.erp.data.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class JournalEntry(
    val entryNo: String,
    val entryDate: String,
    val description: String,
    val sourceModule: String,
    val referenceNo: String,
    val status: String,
    val lines: List<JournalEntryLine>
) {
    /**
     * Totals are summed fresh from lines on every call. An entry with no lines gives 0.0 for both,
     * which isBalanced treats as balanced.
     */
    fun getDebitTotal(): Double = lines.sumOf { it.debit }
    fun getCreditTotal(): Double = lines.sumOf { it.credit }

    // Debits and credits are considered equal within half a cent to absorb rounding.
    fun isBalanced(): Boolean = kotlin.math.abs(getDebitTotal() - getCreditTotal()) < 0.005

    fun toJson(): JSONObject {
        return JSONObject()
            .put("entryNo", entryNo)
            .put("entryDate", entryDate)
            .put("description", description)
            .put("sourceModule", sourceModule)
            .put("referenceNo", referenceNo)
            .put("status", status)
            .put("lines", JSONArray().apply {
                lines.forEach { put(it.toJson()) }
            })
    }

    companion object {
        @Throws(JSONException::class)
        fun fromPayload(payload: JSONObject): JournalEntry {
            // The entry may come wrapped in a "journalEntry" object or as the payload itself.
            val json = payload.optJSONObject("journalEntry") ?: payload
            // A missing "lines" key gives an empty array, and so an entry with no lines. An
            // element that is not an object makes getJSONObject throw JSONException.
            val arr = json.optJSONArray("lines") ?: JSONArray()
            return JournalEntry(
                entryNo = json.optString("entryNo"),
                entryDate = json.optString("entryDate"),
                description = json.optString("description"),
                sourceModule = json.optString("sourceModule"),
                referenceNo = json.optString("referenceNo"),
                status = json.optString("status"),
                lines = List(arr.length()) { JournalEntryLine.fromJson(arr.getJSONObject(it)) }
            )
        }
    }
}
