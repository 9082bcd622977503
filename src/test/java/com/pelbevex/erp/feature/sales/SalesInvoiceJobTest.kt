/*
 * Calls createSalesInvoice the way SalesScreen's quick invoice does, then checks the VAT
 * arithmetic, the cash customer code, the returned snapshot and the stock drop. It also checks
 * that an empty cart is refused and that a credit invoice is left fully unpaid.
 */
package com.pelbevex.erp.feature.sales

import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Product
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Sales hub's quick invoice, the call SalesScreen makes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SalesInvoiceJobTest {
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val tenant = "tenant-sales"
    /**
     * 5.0 is the starting stock, as the 3.0 left after selling two shows. 100.0 is the unit price
     * the totals below work from.
     */
    private val tea = Product("T-1", "شاي", "Tea", "علبة", "", "", 60.0, 100.0, 90.0, 5.0, "6281000000028", false)

    @Test
    fun invoiceAddsVatAndTakesStock() = runBlocking {
        graph.nativeSyncRepository.saveProduct(tenant, tea)
        val (invoice, next) = graph.nativeSyncRepository.createSalesInvoice(tenant, null, listOf(tea to 2.0), "نقدي", "cashier", "", emptyMap(), "")
        // Two units at 100 give a subtotal of 200. VAT of 30 is 15%, making a total of 230.
        assertEquals(200.0, invoice.subtotal, 1e-9)
        assertEquals(30.0, invoice.vatTotal, 1e-9)
        assertEquals(230.0, invoice.total, 1e-9)
        // No customer was passed, so the invoice carries the cash customer code.
        assertEquals("CASH", invoice.customerCode)
        assertTrue(next.salesInvoices.any { it.invoiceNo == invoice.invoiceNo })
        // Stock goes from 5 to 3, so the sale itself takes the quantity sold out of the product.
        assertEquals(3.0, next.products.single { it.code == "T-1" }.quantity, 1e-9)
        // An empty cart is refused.
        assertTrue(runCatching { graph.nativeSyncRepository.createSalesInvoice(tenant, null, emptyList(), "نقدي", "", "", emptyMap(), "") }.isFailure)
    }

    /** A credit («آجل») invoice from the hub stays owed in full by its customer. */
    @Test
    fun creditInvoiceIsLeftOwed() = runBlocking {
        graph.nativeSyncRepository.saveProduct(tenant, tea)
        val noor = com.pelbevex.erp.data.model.Customer("C-1", "مؤسسة النور", "Noor", "", "", 0.0)
        val invoice = graph.nativeSyncRepository.createSalesInvoice(tenant, noor, listOf(tea to 1.0), "آجل", "cashier", "", emptyMap(), "").first
        // One unit at 100 plus 15 VAT is 115, all of it remaining, because a credit sale records
        // no payment.
        assertEquals(0.0, invoice.paidAmount, 1e-9)
        assertEquals(115.0, invoice.remainingAmount, 1e-9)
        assertEquals("آجل", invoice.status)
    }
}
