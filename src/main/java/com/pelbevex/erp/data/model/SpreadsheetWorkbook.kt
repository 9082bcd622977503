/*
 * Converts a workbook to and from a flat JSON field record, storing its sheets as one JSON-array
 * string. toFields and fromFields must agree on the field keys, and sheets go through
 * SpreadsheetSheet.toJson and fromJson. Reading falls back to defaults and always yields at least
 * one sheet.
 */
package com.pelbevex.erp.data.model

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

data class SpreadsheetWorkbook(
    val workbookNo: String,
    val name: String,
    val status: String,
    val updatedAt: String,
    val activeSheet: String,
    val sheets: List<SpreadsheetSheet>
) {
    fun toFields(): JSONObject = JSONObject()
        .put("WorkbookNo", workbookNo)
        .put("Name", name)
        .put("Status", status)
        .put("UpdatedAt", updatedAt)
        .put("ActiveSheet", activeSheet)
        .put("SheetsJson", JSONArray().apply { sheets.forEach { put(it.toJson()) } }.toString())

    companion object {
        fun empty(workbookNo: String, name: String = "مصنف جديد"): SpreadsheetWorkbook {
            val now = Instant.now().toString()
            return SpreadsheetWorkbook(
                workbookNo = workbookNo,
                name = name,
                status = "نشط",
                updatedAt = now,
                activeSheet = "Sheet1",
                sheets = listOf(SpreadsheetSheet(name = "Sheet1"))
            )
        }

        fun fromFields(fields: JSONObject): SpreadsheetWorkbook {
            // Any parse failure, including a missing or malformed SheetsJson, yields an empty list
            // instead of throwing.
            val sheets = runCatching {
                val array = JSONArray(fields.optString("SheetsJson"))
                (0 until array.length()).map { index -> SpreadsheetSheet.fromJson(array.optJSONObject(index) ?: JSONObject()) }
            }.getOrDefault(emptyList())
            // Guarantees at least one sheet, so first() below cannot throw.
            val resolvedSheets = if (sheets.isEmpty()) listOf(SpreadsheetSheet(name = "Sheet1")) else sheets
            return SpreadsheetWorkbook(
                workbookNo = fields.optString("WorkbookNo"),
                name = fields.optString("Name", "مصنف").ifBlank { "مصنف" },
                status = fields.optString("Status", "نشط"),
                updatedAt = fields.optString("UpdatedAt", Instant.EPOCH.toString()),
                activeSheet = fields.optString("ActiveSheet", resolvedSheets.first().name),
                sheets = resolvedSheets
            )
        }
    }
}
