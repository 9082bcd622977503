/*
 * Models one employee document, maps it to and from a JSONObject keyed by property name, and
 * derives its expiry state from today's date on every read, so results change from day to day.
 */
package com.pelbevex.erp.data.model

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.text.isBlank
import org.json.JSONObject

data class HrDocumentRecord(
    val documentNo: String,
    val employeeNo: String,
    val employeeName: String,
    val documentType: String,
    val documentNumber: String,
    val issueDate: String,
    val expiryDate: String,
    val status: String,
    val notes: String,
) {
    /**
     * Expects ISO date text; a blank or unparseable expiryDate gives null instead of throwing. An
     * expiry tomorrow gives 1, yesterday gives -1.
     */
    val daysUntilExpiry: Long?
        get() = runCatching {
            if (expiryDate.isBlank()) null
            else ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expiryDate))
        }.getOrNull()

    /**
     * The range is inclusive, so an expiry today (0) or in exactly 30 days counts; null gives
     * false.
     */
    val isExpiringSoon: Boolean
        get() = daysUntilExpiry?.let { it in 0..30 } == true

    /**
     * A blank or bad date is neither expired nor expiring soon.
     */
    val isExpired: Boolean
        get() = daysUntilExpiry?.let { it < 0 } == true

    fun toFields(): JSONObject = JSONObject()
        .put("documentNo", documentNo)
        .put("employeeNo", employeeNo)
        .put("employeeName", employeeName)
        .put("documentType", documentType)
        .put("documentNumber", documentNumber)
        .put("issueDate", issueDate)
        .put("expiryDate", expiryDate)
        .put("status", status)
        .put("notes", notes)

    companion object {
        // Absent keys become empty strings, except status, which falls back to a fixed default.
        fun fromFields(fields: JSONObject) = HrDocumentRecord(
            documentNo = fields.optString("documentNo"),
            employeeNo = fields.optString("employeeNo"),
            employeeName = fields.optString("employeeName"),
            documentType = fields.optString("documentType"),
            documentNumber = fields.optString("documentNumber"),
            issueDate = fields.optString("issueDate"),
            expiryDate = fields.optString("expiryDate"),
            status = fields.optString("status", "ساري"),
            notes = fields.optString("notes"),
        )
    }
}
