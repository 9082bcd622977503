/*
 * Models one cell with its position, raw input text and optional style, and converts it to and
 * from a JSON object keyed Row, Column, Raw and Style.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class SpreadsheetCell(
    val row: Int,
    val column: Int,
    val raw: String,
    val style: SpreadsheetCellStyle? = null
) {
    fun toJson(): JSONObject =
        JSONObject()
            .put("Row", row)
            .put("Column", column)
            .put("Raw", raw)
            .also { obj ->
                val normalizedStyle = style?.takeUnless { it.isDefault }
                if (normalizedStyle != null) {
                    obj.put("Style", normalizedStyle.toJson())
                }
            }

    companion object {
        /**
         * Missing or negative positions are read as 0.
         */
        fun fromJson(json: JSONObject): SpreadsheetCell = SpreadsheetCell(
            row = json.optInt("Row", 0).coerceAtLeast(0),
            column = json.optInt("Column", 0).coerceAtLeast(0),
            raw = json.optString("Raw"),
            style = SpreadsheetCellStyle.fromJson(json.optJSONObject("Style"))
        )
    }
}
