/*
 * A catalogue of preset label sizes in millimetres, each with a string key such as "50x30" used
 * for lookup.
 */
package com.pelbevex.erp.feature.supply

enum class BarcodeLabelSize(val key: String, val widthMm: Float, val heightMm: Float) {
    S25_15("25x15", 25f, 15f),
    S30_20("30x20", 30f, 20f),
    S38_25("38x25", 38f, 25f),
    S40_25("40x25", 40f, 25f),
    S40_30("40x30", 40f, 30f),
    S50_25("50x25", 50f, 25f),
    S50_30("50x30", 50f, 30f),
    S58_40("58x40", 58f, 40f),
    S60_40("60x40", 60f, 40f),
    S70_40("70x40", 70f, 40f),
    S80_50("80x50", 80f, 50f),
    S100_50("100x50", 100f, 50f),
    S100_150("100x150", 100f, 150f),
    CUSTOM("custom", 50f, 30f);

    /**
     * CUSTOM gets a fixed title, while the other sizes format their width and height with fmt and
     * join them with ×.
     */
    val title: String get() = if (this == CUSTOM) "مقاس مخصص" else "${widthMm.fmt()} × ${heightMm.fmt()} مم"

    companion object {
        /**
         * An unknown or null key falls back to S50_30 rather than CUSTOM, although both are 50 ×
         * 30 mm.
         */
        fun fromKey(key: String?): BarcodeLabelSize = entries.firstOrNull { it.key == key } ?: S50_30
    }
}
