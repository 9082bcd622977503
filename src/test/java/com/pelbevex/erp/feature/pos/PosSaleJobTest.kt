package com.pelbevex.erp.feature.pos

import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PosPaymentSplit
import com.pelbevex.erp.data.model.PosSaleLineRequest
import com.pelbevex.erp.data.model.Product
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 33: a point-of-sale sale as PointOfSaleScreen completes it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PosSaleJobTest {
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val tenant = "tenant-pos"
    private val milk = Product("M-1", "حليب", "Milk", "لتر", "", "", 3.0, 10.0, 9.0, 8.0, "6281000000035", false)

    @Test
    fun paidSaleIsInvoicedAndAnUnpaidCashSaleIsRefused() = runBlocking {
        graph.nativeSyncRepository.saveProduct(tenant, milk)
        val lines = listOf(PosSaleLineRequest(milk, 3.0, 0.0, milk.unit))
        val (invoice, next) = graph.nativeSyncRepository.createPosSale(tenant, null, lines, listOf(PosPaymentSplit("نقدي", 34.5)), "cashier", "", null, 0.0)
        assertEquals(34.5, invoice.total, 1e-9)
        assertEquals(0.0, invoice.remainingAmount, 1e-9)
        assertTrue(next.salesInvoices.any { it.invoiceNo == invoice.invoiceNo })
        assertEquals(5.0, next.products.single { it.code == "M-1" }.quantity, 1e-9)
        // Without a customer the rest cannot stay on account.
        assertTrue(runCatching { graph.nativeSyncRepository.createPosSale(tenant, null, lines, listOf(PosPaymentSplit("نقدي", 10.0)), "cashier", "", null, 0.0) }.isFailure)
    }
}
