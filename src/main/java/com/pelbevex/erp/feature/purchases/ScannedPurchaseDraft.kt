/*
 * Holds the result of scanning a supplier invoice: a supplier that may be null, header text
 * fields, scanned totals that may be null, line items, OCR confidence, raw text, warnings and
 * optional QR data.
 */
package com.pelbevex.erp.feature.purchases

import com.pelbevex.erp.data.model.Supplier

data class ScannedPurchaseDraft(
    val supplier: Supplier?,
    val supplierName: String,
    val supplierTaxNumber: String,
    val supplierInvoiceNo: String,
    val supplierInvoiceDate: String,
    val scannedSubtotal: Double?,
    val scannedVatTotal: Double?,
    val scannedTotal: Double?,
    val scannedPaid: Double?,
    val lines: List<ScannedPurchaseLine>,
    val ocrConfidence: Int,
    val rawText: String,
    val warnings: List<String>,
    val qr: ZatcaInvoiceQr? = null
)
