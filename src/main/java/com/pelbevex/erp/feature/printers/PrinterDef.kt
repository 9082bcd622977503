/*
 * Describes one saved printer and converts it to and from a JSON object for storage. toJson and
 * from use the same keys, and the paper width is stored under "paper". The dots getter gives the
 * thermal line width: 58 mm or less gives 384, and 80 mm or A4 (210) gives 576.
 */
package com.pelbevex.erp.feature.printers

import org.json.JSONArray
import org.json.JSONObject

/** طابعة معرَّفة على الجهاز. */
data class PrinterDef(
    val id: String,
    val name: String,
    val kind: PrinterKind,
    val address: String,   // IP (شبكة) أو عنوان جهاز بلوتوث
    val port: Int,
    val paperMm: Int,
    val uses: List<String>,
) {
    /** عدد النقاط في سطر الحراري حسب عرض الورقة (ESC/POS: 58مم≈384، 80مم≈576). */
    val dots: Int get() = if (paperMm <= 58) 384 else 576

    /**
     * These keys must match the ones that from reads, because stored printers are read back only
     * through it.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("kind", kind.key)
        .put("address", address).put("port", port).put("paper", paperMm)
        .put("uses", JSONArray(uses))

    companion object {
        // Missing fields get defaults: port 9100, 80 mm paper and no uses. An unrecognised kind
        // becomes System through PrinterKind.of.
        fun from(o: JSONObject): PrinterDef = PrinterDef(
            id = o.optString("id"),
            name = o.optString("name"),
            kind = PrinterKind.of(o.optString("kind")),
            address = o.optString("address"),
            port = o.optInt("port", 9100),
            paperMm = o.optInt("paper", 80),
            uses = o.optJSONArray("uses")?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList(),
        )
    }
}
