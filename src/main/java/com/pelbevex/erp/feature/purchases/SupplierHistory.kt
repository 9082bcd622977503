/*
 * Groups a supplier's last cost per key, last invoice, invoice count and amount owed.
 */
package com.pelbevex.erp.feature.purchases

import com.pelbevex.erp.data.model.PurchaseInvoice

internal class SupplierHistory(
    val lastCost: Map<String, Double>,
    val lastInvoice: PurchaseInvoice?,
    val invoices: Int,
    val owed: Double,
)
