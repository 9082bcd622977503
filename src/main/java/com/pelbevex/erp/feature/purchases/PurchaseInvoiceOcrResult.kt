package com.pelbevex.erp.feature.purchases

/**
 * The OCR text read from a sheet, with its confidence, timing and the
 * candidate readings it was chosen from.
 */
data class PurchaseInvoiceOcrResult(
    val text: String,
    val confidence: Int,
    val processingTimeMs: Long,
    val candidates: List<PurchaseInvoiceOcrCandidate> = emptyList(),
)
