/*
 * Holds the label-printing configuration as an immutable data class, covering label dimensions,
 * sheet margins and gaps, and which product fields appear on each label. The effective label size
 * comes from the chosen preset unless CUSTOM is selected, and a display title is built from that
 * resolved size.
 */
package com.pelbevex.erp.feature.supply

/** Print page configuration. */
data class BarcodePrintSettings(
    val defaultType: BarcodeSymbology = BarcodeSymbology.CODE128,
    val labelSize: BarcodeLabelSize = BarcodeLabelSize.S50_30,
    val customWidthMm: Float = 50f,
    val customHeightMm: Float = 30f,
    val sheet: BarcodeSheet = BarcodeSheet.LABELS,
    val marginTopMm: Float = 10f,
    val marginSideMm: Float = 8f,
    val gapXMm: Float = 2f,
    val gapYMm: Float = 2f,
    val paddingMm: Float = 1.5f,
    val layout: String = "stacked",
    val barcodeHeightPercent: Int = 42,
    val fontScale: Int = 100,
    val showBorder: Boolean = false,
    val defaultCopies: Int = 1,

    // label fields
    val showProductName: Boolean = true,
    val showBarcodeValue: Boolean = true,
    val showProductCode: Boolean = false,
    val showPrice: Boolean = true,
    val priceSource: String = "بيع",
    val showCurrency: Boolean = true,
    val showTaxNote: Boolean = false,
    val showUnit: Boolean = false,
    val showCategory: Boolean = false,
    val showBrand: Boolean = false,
    val showProductionDate: Boolean = false,
    val showExpiryDate: Boolean = true,
    val showBatch: Boolean = false,
    val showPrintDate: Boolean = false,
    val customText: String = ""
) {
    /**
     * Uses customWidthMm only when labelSize is CUSTOM; otherwise it is ignored, so customWidthMm
     * 70 with S50_30 still yields the preset's width.
     */
    val labelWidthMm: Float get() = if (labelSize == BarcodeLabelSize.CUSTOM) customWidthMm else labelSize.widthMm
    /**
     * Follows the same CUSTOM rule as the width, so width and height always come from the same
     * source.
     */
    val labelHeightMm: Float get() = if (labelSize == BarcodeLabelSize.CUSTOM) customHeightMm else labelSize.heightMm

    /**
     * Recomputed on every read from the resolved dimensions, so it follows changes to labelSize or
     * custom sizes; both numbers pass through fmt before the unit suffix.
     */
    val sizeTitle: String
        get() = "${labelWidthMm.fmt()} × ${labelHeightMm.fmt()} مم"
}
