/*
 * Matches a scanned ZATCA QR or a typed number against purchase invoices already recorded, so a
 * caller can tell a repeat from a new one. byQr relies on supplierOf to turn the QR's VAT number
 * into a supplier, then compares supplier code, total and date. byNumber compares normalised
 * invoice numbers, and vatRight checks only the QR's own arithmetic. Each lookup scans the lists
 * in their given order and returns the first match.
 */
package com.pelbevex.erp.feature.purchases

import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.model.Supplier
import kotlin.math.abs

/**
 * Finds a purchase invoice that is already recorded, either from what a ZATCA QR says
 * or from a typed invoice number. A ZATCA QR names the issuer by VAT number rather than
 * by our code, so the supplier is found first by its tax number, then the invoice on it.
 */
object InvoiceMemory {

    /**
     * Normalise an invoice number for comparison: keep letters and digits only,
     * strip leading zeros and lower-case the rest.
     */
    private fun norm(no: String): String =
        no.filter { it.isLetterOrDigit() }.trimStart('0').lowercase()

    /**
     * Find an invoice whose supplier invoice number matches [number] once both are
     * normalised, limited to [supplier] when one is given.
     *
     * Returns null when the normalised number is shorter than two characters, so a
     * lone "1" does not match everything.
     */
    fun byNumber(number: String, supplier: Supplier?, invoices: List<PurchaseInvoice>): PurchaseInvoice? {
        // For example "INV-00123" becomes "inv00123", while "000-123" and "123" both become "123",
        // so padding and separators do not block a match.
        val n = norm(number)
        if (n.length < 2) return null
        return invoices.firstOrNull {
            it.supplierInvoiceNo.isNotBlank() &&
                norm(it.supplierInvoiceNo) == n &&
                (supplier == null || it.supplierCode.equals(supplier.code, ignoreCase = true))
        }
    }

    fun supplierOf(qr: ZatcaInvoiceQr?, suppliers: List<Supplier>): Supplier? {
        // A missing QR or a null or blank VAT number yields null before any supplier is scanned.
        val vat = qr?.vatNumber?.takeIf { it.isNotBlank() } ?: return null
        // Only the digits of the supplier's tax number are compared with the QR's VAT number.
        return suppliers.firstOrNull { s ->
            s.taxNumber.filter { it.isDigit() } == vat
        }
    }

    /** Whether the QR's VAT is 15% of its VAT-inclusive total, within the larger of
     *  0.05 and 0.05% of the total. Null when the QR has no total or no VAT. */
    fun vatRight(qr: ZatcaInvoiceQr?): Boolean? {
        val total = qr?.total ?: return null
        val vat = qr.vat ?: return null
        // At 15%, the VAT inside an inclusive total is total × 15/115. A total of 115.00 expects
        // 15.00, within max(0.05, 0.0575) = 0.0575.
        return kotlin.math.abs(vat - total * 15 / 115) <= maxOf(0.05, total * 0.0005)
    }

    /**
     * The recorded invoice this QR most likely belongs to, or null for a new one:
     * same supplier, same total, and the dates agree. The total is matched within
     * a hundredth and a hair, so a read 12.030 still meets a kept 12.03.
     */
    fun byQr(qr: ZatcaInvoiceQr?, suppliers: List<Supplier>, invoices: List<PurchaseInvoice>): PurchaseInvoice? {
        // If no supplier is found by VAT number, no invoice is matched, even when the total and
        // date would agree.
        val s = supplierOf(qr, suppliers) ?: return null
        val total = qr?.total ?: return null
        return invoices.firstOrNull {
            it.supplierCode.equals(s.code, ignoreCase = true) &&
                abs(it.total - total) < 0.011 &&
                // No date on the QR and there is nothing to disagree about; otherwise
                // the dates have to match.
                (qr.date.isBlank() || it.supplierInvoiceDate == qr.date || it.invoiceDate.startsWith(qr.date))
        }
    }
}
