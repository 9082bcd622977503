/*
 * Holds the computed label grid for one page.
 */
package com.pelbevex.erp.feature.supply

/** مخطط شبكة الملصقات على الصفحة: أعمدة وصفوف ونقطة بدء. */
data class BarcodeSheetLayout(
    val pageWidthMm: Float,
    val pageHeightMm: Float,
    val columns: Int,
    val rows: Int,
    /** عامل تحجيم كل ملصق. */
    val scale: Float,
    val originXMm: Float,
    val originYMm: Float,
) {
    /**
     * Labels per page, e.g. 3 columns by 8 rows gives 24.
     */
    val perPage get() = columns * rows
}
