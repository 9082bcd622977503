package com.pelbevex.erp.feature.purchases

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PurchaseDraftLine
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 55: posting a purchase invoice from the entry screen's cart. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PurchaseInvoiceJobTest {
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val tenant = "tenant-purchases"
    private val supplier = Supplier("S-1", "مورد الشرق", "East Supply", "0500000001", "300000000000003", 0.0)
    private val sugar = Product("G-1", "سكر", "Sugar", "كيس", "", "", 0.0, 30.0, 28.0, 0.0, "6281000000059", false)

    @Test
    fun postedInvoiceAddsStockLeavesTheRestOwedAndClearsTheCart() = runBlocking {
        graph.nativeSyncRepository.saveSupplier(tenant, supplier)
        graph.nativeSyncRepository.saveProduct(tenant, sugar)
        var snapshot: NativeErpSnapshot? = null
        var message = ""
        val quantities = mutableStateMapOf("G-1" to 5.0)
        val invoiceNo = mutableStateOf("INV-77")
        val posting = mutableStateOf(true)
        postPurchaseInvoice(graph, tenant, supplier, listOf(PurchaseDraftLine(sugar, 5.0, 20.0)), 0.0, 100.0, null,
            invoiceNo, mutableStateOf("2026-12-15"), { snapshot = it }, { message = it }, quantities,
            mutableStateMapOf(), mutableStateMapOf(), mutableStateMapOf(), mutableStateMapOf(), mutableStateOf(supplier),
            mutableStateOf(""), mutableStateOf("100"), mutableStateOf(null), mutableStateOf(true), posting)
        val invoice = snapshot!!.purchaseInvoices.single { it.supplierInvoiceNo == "INV-77" }
        assertEquals(115.0, invoice.total, 1e-9)
        assertEquals(15.0, invoice.remainingAmount, 1e-9)
        assertTrue(message, message.contains(invoice.invoiceNo))
        assertEquals(5.0, snapshot!!.products.single { it.code == "G-1" }.quantity, 1e-9)
        assertTrue(quantities.isEmpty())
        assertFalse(posting.value)
    }
}
