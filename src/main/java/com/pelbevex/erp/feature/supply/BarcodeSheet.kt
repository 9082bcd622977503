/*
 * Lists paper outputs with a storage key, display title and page size in millimetres; LABELS has
 * zero size.
 */
package com.pelbevex.erp.feature.supply

/** نمط الإخراج الورقي: ملصق لكل صفحة، أو أوراق A4/A5/Letter بأبعادها بالمليمتر. */
enum class BarcodeSheet(
    val key: String,
    val title: String,
    val widthMm: Float,
    val heightMm: Float,
) {
    LABELS("labels", "طابعة ملصقات (ملصق لكل صفحة)", 0f, 0f),
    A4("a4", "ورقة A4", 210f, 297f),
    A5("a5", "ورقة A5", 148f, 210f),
    LETTER("letter", "ورقة Letter", 215.9f, 279.4f),
    ;

    companion object {
        /**
         * An unknown or null key falls back to LABELS.
         */
        fun fromKey(key: String?) = entries.firstOrNull { it.key == key } ?: LABELS
    }
}
