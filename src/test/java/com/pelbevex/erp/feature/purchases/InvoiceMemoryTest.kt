/*
 * Checks InvoiceMemory's lookups of a recorded purchase invoice and its VAT check. byNumber
 * matches a supplier invoice number within one supplier. supplierOf and byQr go from a decoded
 * ZatcaInvoiceQr to the supplier and then to the recorded invoice.
 */
package com.pelbevex.erp.feature.purchases

import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.model.Supplier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The duplicate and VAT checks of a scanned supplier invoice. */
class InvoiceMemoryTest {
    private val supplier = Supplier("S1", "مورد", "Vendor", "", "300000000000003", 0.0)
    private val recorded = PurchaseInvoice(
        "PUR-1", "2026-12-01", "S1", "مورد", 100.0, 0.0, 15.0, 115.0, 115.0, 0.0, "مرحلة", emptyList(),
        supplierInvoiceNo = "INV-42", supplierInvoiceDate = "2026-12-01",
    )

    @Test
    fun aRecordedSupplierNumberIsFoundWhateverItsPunctuation() {
        // "inv 42" must match the recorded "INV-42" despite the different case and separator.
        assertEquals(recorded, InvoiceMemory.byNumber("inv 42", supplier, listOf(recorded)))
        // The same number under another supplier code is no match, and neither is a partial number
        // given with no supplier.
        assertNull(InvoiceMemory.byNumber("inv 42", supplier.copy(code = "S2"), listOf(recorded)))
        assertNull(InvoiceMemory.byNumber("4", null, listOf(recorded)))
    }

    @Test
    fun theQrLeadsToItsSupplierAndRecordedInvoice() {
        val qr = ZatcaInvoiceQr("مورد", "300000000000003", "2026-12-01T10:00:00Z", 115.0, 15.0, true)
        assertEquals(supplier, InvoiceMemory.supplierOf(qr, listOf(supplier)))
        assertEquals(recorded, InvoiceMemory.byQr(qr, listOf(supplier), listOf(recorded)))
        assertTrue(InvoiceMemory.vatRight(qr)!!)
        // 15 of VAT on a 115 total is 15% of the 100 before tax. With 20 the figures no longer
        // agree, so vatRight must return false.
        assertFalse(InvoiceMemory.vatRight(qr.copy(vat = 20.0))!!)
    }
}
