/*
 * Pairs each supported barcode type with its stored name and ZXing format, and turns stored names
 * back into entries.
 */
package com.pelbevex.erp.feature.supply

import com.google.zxing.BarcodeFormat

/**
 * Barcode symbologies: the stored [wireName], a display [title] and the ZXing [format] used for encoding.
 */
enum class BarcodeSymbology(val wireName: String, val title: String, val format: BarcodeFormat) {
    /**
     * Listed first and used as the fallback for unrecognised names.
     */
    CODE128("CODE_128", "Code 128", BarcodeFormat.CODE_128),
    EAN13("EAN_13", "EAN-13", BarcodeFormat.EAN_13),
    EAN8("EAN_8", "EAN-8", BarcodeFormat.EAN_8),
    UPC_A("UPC_A", "UPC-A", BarcodeFormat.UPC_A),
    CODE39("CODE_39", "Code 39", BarcodeFormat.CODE_39),
    ITF("ITF", "ITF", BarcodeFormat.ITF),
    /**
     * The wire name QR_CODE differs from the constant name QR, so lookups must match wireName.
     */
    QR("QR_CODE", "QR Code", BarcodeFormat.QR_CODE),
    ;

    companion object {
        // Case-insensitive lookup by wire name; unknown or null values fall back to CODE128.
        fun fromWire(value: String?): BarcodeSymbology =
            entries.firstOrNull { it.wireName.equals(value, ignoreCase = true) } ?: CODE128
    }
}
