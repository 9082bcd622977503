/*
 * Lists the linear and two-dimensional barcode formats as named constants.
 */
package com.pelbevex.erp.feature.supply

enum class Symbology {
    EAN_13,
    EAN_8,
    UPC_A,
    UPC_E,
    CODE_128,
    CODE_39,
    CODE_93,
    CODABAR,
    ITF,
    QR,
    DATA_MATRIX,
    PDF417,
    AZTEC,
}
