/*
 * Holds one inventory count header with its lines, and recomputes every total from the lines each
 * time it is read. The lines are not stored as separate fields. They are serialized into a single
 * JSON string field, so toFields and fromFields must keep the same key names to round-trip. Status
 * checks compare against fixed literal strings. isOpen is therefore true only when the status
 * matches neither the posted literals nor the cancelled literal.
 */
package com.pelbevex.erp.data.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * سند جرد مخزون مع أسطره، يُحفظ ويُقرأ كحقول JSON.
 */
data class InventoryCountDocument(
    val countNo: String,
    val countDate: String,
    val warehouseCode: String,
    val warehouseName: String,
    val status: String,
    val notes: String,
    val lines: List<InventoryCountLine>,
    val scope: String = "",
    val blind: Boolean = false,
    val responsible: String = "",
    val postedAt: String = ""
) {
    val varianceValue: Double get() = lines.sumOf { it.varianceValue }
    val varianceLines: Int get() = lines.count { it.hasVariance }
    val countedLines: Int get() = lines.count { it.counted }
    /**
     * An empty document returns 0 instead of dividing by zero; for example, 3 counted lines out of
     * 4 gives 0.75.
     */
    val progress: Float get() = if (lines.isEmpty()) 0f else countedLines.toFloat() / lines.size
    /**
     * Gains and losses are split by sign, and lossValue is returned as a positive amount. With
     * line values +50 and -20, gainValue is 50, lossValue is 20 and varianceValue is 30.
     */
    val gainValue: Double get() = lines.filter { it.varianceValue > 0 }.sumOf { it.varianceValue }
    val lossValue: Double get() = lines.filter { it.varianceValue < 0 }.sumOf { -it.varianceValue }
    val isGlobalCount: Boolean get() = warehouseCode.equals("GLOBAL", ignoreCase = true)
    /**
     * Counts as posted when the status contains the first literal anywhere, or equals the second
     * literal exactly.
     */
    val isPosted: Boolean get() = status.contains("مرحل") || status == "معتمد"
    val isCancelled: Boolean get() = status == "ملغى"
    val isOpen: Boolean get() = !isPosted && !isCancelled

    /**
     * Blind is written as a real boolean and LinesJson as a string, and fromFields parses that
     * string back into lines.
     */
    fun toFields(): JSONObject {
        val json = JSONArray()
        lines.forEach { json.put(it.toJson()) }
        // الأسطر تُخزن كنص JSON داخل حقل واحد
        return JSONObject()
            .put("CountNo", countNo)
            .put("CountDate", countDate)
            .put("WarehouseCode", warehouseCode)
            .put("WarehouseName", warehouseName)
            .put("Status", status)
            .put("Notes", notes)
            .put("Scope", scope)
            .put("Blind", blind)
            .put("Responsible", responsible)
            .put("PostedAt", postedAt)
            .put("LinesJson", json.toString())
    }

    companion object {
        fun fromFields(f: JSONObject): InventoryCountDocument {
            val raw = f.optString("LinesJson")
            // A missing, empty or malformed LinesJson, or any entry that is not an object, yields
            // an empty line list instead of throwing. One bad entry therefore discards every line.
            val lines = runCatching {
                val arr = JSONArray(raw)
                List(arr.length()) { InventoryCountLine.fromJson(arr.getJSONObject(it)) }
            }.getOrElse { emptyList() }
            return InventoryCountDocument(
                countNo = f.optString("CountNo"),
                countDate = f.optString("CountDate"),
                warehouseCode = f.optString("WarehouseCode", "GLOBAL"),
                warehouseName = f.optString("WarehouseName", "إجمالي المخزون"),
                status = f.optString("Status", "مسودة"),
                notes = f.optString("Notes"),
                lines = lines,
                scope = f.optString("Scope"),
                blind = f.optBoolean("Blind", false),
                responsible = f.optString("Responsible"),
                postedAt = f.optString("PostedAt")
            )
        }
    }
}
