/*
 * Holds one requested item and round-trips it through JSONObject: toJson writes every field except
 * seenQty, and from reads them back, normalising qty and times, so a restored item always has an
 * empty seenQty.
 */
package com.pelbevex.erp.data

import org.json.JSONObject

// Talep kalemi: istenen ürün, miktar/birim ve eşleşen stok kartı bilgisi.
data class RequestItem(
    val name: String,                 // talep edilen ürün adı/metin
    val qty: Double? = null,          // istenen miktar (birimle birlikte gösterilir)
    val unit: String = "",            // birim etiketi
    val note: String = "",            // serbest not
    val times: Int = 1,               // bu kalem kaç kez talep edildi (en az 1)
    val decision: String = "",        // kalem için verilen karar
    val productCode: String = "",     // eşleşen stok kartı kodu (varsa)
    val productName: String = "",     // eşleşen stok kartı adı (varsa)
    val reply: String = "",           // talebe verilen cevap
    val seenQty: List<Double> = emptyList()
) {
    /**
     * A null qty is written as JSONObject.NULL so the key stays present; from reads it as NaN and
     * turns it back into null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("name", name).put("qty", qty ?: JSONObject.NULL).put("unit", unit).put("note", note)
        .put("times", times).put("decision", decision)
        .put("productCode", productCode).put("productName", productName).put("reply", reply)
    /**
     * Whole numbers lose their decimal part, e.g. 5.0 with "kg" gives "5 kg", while 2.5 with a
     * blank unit gives "2.5".
     */
    val qtyText: String get() = listOfNotNull(qty?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }, unit.ifBlank { null }).joinToString(" ")
    companion object {
        // Missing, NaN, zero or negative qty becomes null, times is forced to at least 1, and
        // absent strings become empty.
        fun from(o: JSONObject): RequestItem = RequestItem(
            name = o.optString("name"),
            qty = o.optDouble("qty").let { if (it.isNaN() || it <= 0) null else it },
            unit = o.optString("unit"), note = o.optString("note"),
            times = o.optInt("times", 1).coerceAtLeast(1),
            decision = o.optString("decision"),
            productCode = o.optString("productCode"), productName = o.optString("productName"),
            reply = o.optString("reply")
        )
    }
}
