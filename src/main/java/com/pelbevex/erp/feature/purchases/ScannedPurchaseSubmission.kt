/*
 * Carries everything gathered for one scanned purchase: the supplier, draft lines, expenses,
 * payment, the supplier's invoice number and date, OCR confidence and warnings.
 */
package com.pelbevex.erp.feature.purchases

import com.pelbevex.erp.data.model.PurchaseDraftLine
import com.pelbevex.erp.data.model.Supplier

data class ScannedPurchaseSubmission(
    val supplier: Supplier,
    val lines: List<PurchaseDraftLine>,
    val expenses: Double,
    val paid: Double,
    val supplierInvoiceNo: String,
    val supplierInvoiceDate: String,
    val ocrConfidence: Int,
    val warnings: List<String>,
)
