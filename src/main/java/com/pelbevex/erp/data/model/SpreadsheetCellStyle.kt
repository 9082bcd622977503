/*
 * Holds one cell's formatting and converts it to and from a compact JSON object with capitalised
 * keys. toJson writes only the fields that differ from their defaults. fromJson reads the same
 * keys, normalises or drops out-of-range values, and collapses an all-default result to null.
 */
package com.pelbevex.erp.data.model

import kotlin.text.Regex

import org.json.JSONException
import org.json.JSONObject

// -------- الستايل الواحد للكراسة --------
data class SpreadsheetCellStyle(
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strike: Boolean = false,
    val fontColor: String? = null,
    val fillColor: String? = null,
    val align: String? = null,    // "start" | "center" | "end"
    val wrap: Boolean = false,
    val fontSize: Int? = null,
    val numberFormat: String = SpreadsheetNumberFormat.General,
    val decimals: Int? = null,
    val currency: String? = null,
    val border: Boolean = false
) {
    /**
     * Uses data-class equality over every field, so any single non-default property makes this
     * false.
     */
    val isDefault: Boolean get() = this == DEFAULT

    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        if (bold) put("Bold", true)
        if (italic) put("Italic", true)
        if (underline) put("Underline", true)
        if (strike) put("Strike", true)
        fontColor?.let { put("FontColor", it) }
        fillColor?.let { put("FillColor", it) }
        align?.let { put("Align", it) }
        if (wrap) put("Wrap", true)
        fontSize?.let { put("FontSize", it) }
        // General is the implied format, so it is left out here and restored by fromJson's
        // default.
        if (numberFormat != SpreadsheetNumberFormat.General) put("NumberFormat", numberFormat)
        decimals?.let { put("Decimals", it) }
        currency?.let { put("Currency", it) }
        if (border) put("Border", true)
    }

    companion object {
        val DEFAULT = SpreadsheetCellStyle()

        private val colorPattern = Regex("^#[0-9A-Fa-f]{6}$")

        // تطبيع: الألوان نمط hex ثابت، المحاذاة ضمن قائمة محددة،
        // حجم الخط مقيّد، وبيانات صيغة الأرقام تُقيّد بحدود معقولة.
        fun fromJson(json: JSONObject?): SpreadsheetCellStyle? {
            if (json == null) return null
            // A missing key, or any value not in #RRGGBB form such as #FFF, becomes null.
            fun colorOrNull(key: String): String? =
                json.optString(key).takeIf { it.matches(colorPattern) }
            // A FontSize outside 8..36, such as 40, becomes null, and Decimals is clamped, so 15
            // becomes 10. A blank Currency is dropped and a longer one is cut to eight characters.
            // A blank NumberFormat falls back to General, but the format is not checked against
            // the known list.
            val style = SpreadsheetCellStyle(
                bold = json.optBoolean("Bold", false),
                italic = json.optBoolean("Italic", false),
                underline = json.optBoolean("Underline", false),
                strike = json.optBoolean("Strike", false),
                fontColor = colorOrNull("FontColor"),
                fillColor = colorOrNull("FillColor"),
                align = json.optString("Align").takeIf { it in setOf("start", "center", "end") },
                wrap = json.optBoolean("Wrap", false),
                fontSize = if (json.has("FontSize")) json.optInt("FontSize", 0).takeIf { it in 8..36 }
                else null,
                numberFormat = json.optString("NumberFormat", SpreadsheetNumberFormat.General).ifBlank { SpreadsheetNumberFormat.General },
                decimals = if (json.has("Decimals")) json.optInt("Decimals", 2).coerceIn(0, 10) else null,
                currency = json.optString("Currency").takeIf { it.isNotBlank() }?.take(8),
                border = json.optBoolean("Border", false)
            )
            // A style equal to DEFAULT comes back as null, matching the empty object that toJson
            // writes for it.
            return style.takeUnless { it.isDefault }
        }
    }
}
