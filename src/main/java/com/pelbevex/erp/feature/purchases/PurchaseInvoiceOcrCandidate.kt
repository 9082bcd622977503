package com.pelbevex.erp.feature.purchases

/**
 * One page-segmentation reading over the same sheet.
 */
data class PurchaseInvoiceOcrCandidate(
    val text: String,
    val confidence: Int,
    val pageSegMode: Int,
)
