package com.pelbevex.erp.feature.purchases

/**
 * One processed live-scan frame.
 *
 * The sheet bounds and the frame size are given in upright screen orientation.
 */
internal data class LiveFrame(
    /** Sheet left / top / right / bottom, normalised to [0,1]; null if no sheet. */
    val paper: FloatArray?,
    /** Why there is no [paper]; null while one is being tracked. */
    val miss: InvoicePaper.Miss?,
    /** Upright frame width in pixels. */
    val uprightWidth: Int,
    /** Upright frame height in pixels. */
    val uprightHeight: Int,
    /** The decoded ZATCA code, if this frame had one. */
    val qr: ZatcaInvoiceQr?,
)
