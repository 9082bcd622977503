/*
 * Enumerates palette mood choices, each holding a title string for display.
 */
package com.pelbevex.erp.feature.design

internal enum class PaletteMood(val title: String) {
    All("الكل"), Light("فاتحة"), Dark("داكنة"),
    Vivid("زاهية"), Calm("هادئة"),
}
