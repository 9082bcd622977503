/*
 * Saves and posts stock vouchers through saveVoucher and postVoucher for one product stored with a
 * balance of 4 at a cost of 10. A posted receipt is checked for the new balance, the averaged
 * cost, a status change and an inventory movement. An issue larger than the balance must throw
 * IllegalArgumentException and leave the balance as it was. A receipt with two lines for the same
 * product must give one movement per line.
 */
package com.pelbevex.erp.feature.supply

import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A stock receipt and issue, saved and posted through the supply pane's own helpers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StockVoucherJobTest {
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val tenant = "tenant-stock"
    private val rice = Product("P-1", "أرز", "Rice", "كيس", "", "", 10.0, 15.0, 14.0, 4.0, "6281000000011", false)

    /**
     * Receipts get the purchase reason and every other kind consumption; each voucher has one line
     * for P-1 and starts in its unposted status.
     */
    private fun voucher(kind: String, no: String, qty: Double, cost: Double) =
        StockVoucher(no, kind, "2026-12-16", "مسودة", if (kind == "Receipt") "purchase" else "consumption", "",
            lines = listOf(StockVoucherLine("P-1", "أرز", "كيس", qty, cost)), createdBy = "tester", approvedBy = "tester")

    @Test
    fun postedReceiptRaisesBalanceAtAverageCostAndIssueBeyondBalanceIsRefused() = runBlocking {
        graph.nativeSyncRepository.saveProduct(tenant, rice)
        // The number comes from nextStockVoucherNo with no existing vouchers.
        val receipt = voucher("Receipt", graph.nativeSyncRepository.nextStockVoucherNo("Receipt", emptyList()), 6.0, 20.0)
        assertTrue(saveVoucher(graph, tenant, receipt).stockVouchers.any { it.voucherNo == receipt.voucherNo })
        val posted = postVoucher(graph, tenant, receipt)
        val product = posted.products.single { it.code == "P-1" }
        // 4 in stock + 6 received = 10.
        assertEquals(10.0, product.quantity, 1e-9)
        // (4 × 10 + 6 × 20) / 10
        assertEquals(16.0, product.cost, 1e-9)
        // Posting moves the voucher out of its starting status.
        assertTrue(posted.stockVouchers.single { it.voucherNo == receipt.voucherNo }.status != "مسودة")
        assertTrue(posted.inventoryMovements.any { it.productCode == "P-1" && it.quantity == 6.0 })

        // An issue of 25 against a balance of 10.
        val issue = voucher("Issue", "ISS-TEST-1", 25.0, 0.0)
        val refused = runCatching { postVoucher(graph, tenant, issue) }
        assertTrue(refused.exceptionOrNull() is IllegalArgumentException)
        // The cached snapshot still shows 10, so the refused issue wrote nothing.
        assertEquals(10.0, graph.nativeSyncRepository.cachedSnapshot(tenant).products.single { it.code == "P-1" }.quantity, 1e-9)
    }

    @Test
    fun twoReceiptLinesForOneProductEachKeepTheirMovement() = runBlocking {
        graph.nativeSyncRepository.saveProduct(tenant, rice)
        val line = StockVoucherLine("P-1", "أرز", "كيس", 2.0, 10.0)
        // The same product on two lines, with 2 and 3.
        val receipt = voucher("Receipt", "REC-TEST-2", 2.0, 10.0).copy(lines = listOf(line, line.copy(quantity = 3.0)))
        saveVoucher(graph, tenant, receipt)
        val posted = postVoucher(graph, tenant, receipt)
        // Each line keeps its own movement, so the sorted quantities are 2 and 3 and not a merged
        // 5.
        assertEquals(listOf(2.0, 3.0), posted.inventoryMovements.filter { it.referenceNo == "REC-TEST-2" }.map { it.quantity }.sorted())
        // 4 + 2 + 3 = 9.
        assertEquals(9.0, posted.products.single { it.code == "P-1" }.quantity, 1e-9)
    }
}
