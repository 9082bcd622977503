/*
 * Builds one day of POS activity through the repository: a cash sale of three, a credit sale of
 * two, and the return of one cash unit. It checks the sales report, per-product sales and cashier
 * custody computed from that snapshot. A separate test walks a promotion through save,
 * deactivation and deletion using task objects that write to Held holders.
 */
package com.pelbevex.erp.feature.sales

import androidx.compose.runtime.MutableState
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.PosPaymentSplit
import com.pelbevex.erp.data.model.PosSaleLineRequest
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PromotionRule
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sales report, sales by product and cashier custody over the day's POS sales and a return; promotions. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SalesJobsTest {
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val repo = graph.nativeSyncRepository
    private val tenant = "tenant-sales-reports"
    /**
     * Price 10 with 15% VAT is 11.50 a unit. The figures in the test below all follow from that: 3
     * × 11.5 = 34.5, 2 × 11.5 = 23, one returned unit 11.5.
     */
    private val tea = Product("T-1", "شاي", "Tea", "علبة", "", "", 4.0, 10.0, 9.0, 20.0, "6281000000028", false)
    private val noor = Customer("C-1", "مؤسسة النور", "Noor", "0500000000", "", 0.0)

    /** A cash sale of 3 (34.50) by أمل with one unit returned (11.50), and a credit sale of 2 (23.00) by سعد. */
    private fun daySales(): NativeErpSnapshot = runBlocking {
        repo.saveProduct(tenant, tea)
        repo.saveCustomer(tenant, noor)
        // One line of the given quantity with no line discount, in the product's own unit.
        val line = { q: Double -> listOf(PosSaleLineRequest(tea, q, 0.0, tea.unit)) }
        val cash = repo.createPosSale(tenant, null, line(3.0), listOf(PosPaymentSplit("نقدي", 34.5)), "أمل", "", null, 0.0).first
        // The credit sale passes no payment splits, so nothing of its 23.00 counts as cash.
        repo.createPosSale(tenant, noor, line(2.0), emptyList(), "سعد", "", null, 0.0)
        // The return names the cash invoice and returns one T-1. Its second value, the updated
        // snapshot, is what every report below reads.
        repo.createPosSalesReturn(tenant, cash.invoiceNo, mapOf("T-1" to 1.0), "تالف").second
    }

    @Test
    fun job28_reportNetsReturnsAgainstSales() {
        val report = salesReport(daySales(), SalesPeriod.Today)
        // Two invoices; gross 34.5 + 23 = 57.5, returns 11.5, net 57.5 − 11.5 = 46.
        assertEquals(listOf("2", pMoney(57.5), pMoney(11.5), pMoney(46.0)), report.kpis.map { it.value })
        // 7.50 in the last row's fourth cell equals 15% of the 50.00 charged before tax for the
        // five units sold.
        assertEquals(pMoney(7.5), report.sections.filterIsInstance<com.pelbevex.erp.core.report.ReportSection.Table>().single().rows.last().cells[3])
    }

    @Test
    fun job29_productSalesCountTheReturnedUnit() {
        val row = productSalesRows(daySales(), SalesPeriod.Today).single()
        // Sold 3 + 2 = 5, returned 1, net 4. Net sales are 46.00, the tax-inclusive figure
        // matching the report's net.
        assertEquals(listOf(5.0, 1.0, 4.0), listOf(row.soldQty, row.returnedQty, row.netQty))
        assertEquals(46.0, row.netSales, 1e-9)
    }

    @Test
    fun job30_custodyIsCashLessCashRefundsAndCreditStaysOut() {
        val rows = cashierCustodyRows(daySales(), SalesPeriod.Today).associateBy { it.cashier }
        // The cash cashier holds 34.5 paid in, less the 11.5 refunded, which is 23.
        assertEquals(23.0, rows.getValue("أمل").expectedCustody, 1e-9)
        assertEquals(11.5, rows.getValue("أمل").cashReturns, 1e-9)
        assertEquals(0.0, rows.getValue("سعد").expectedCustody, 1e-9)
        // The credit cashier took no cash, so custody is 0 and the full 23 stays outstanding.
        assertEquals(23.0, rows.getValue("سعد").creditOutstanding, 1e-9)
    }

    @Test
    fun job31_promotionIsSavedSwitchedOffAndDeleted() = runBlocking {
        // Held replaces Compose state here, for the reason given on the class below.
        val snapshot = Held(repo.snapshot(tenant, false))
        val creating = Held(true)
        val message = Held("")
        val draft = PromotionRule("PR-1", "خصم الشاي", "products", listOf("T-1"), 10.0, "2026-01-01", "2099-12-31")
        val editor = Held<PromotionRule?>(draft)
        // A successful save clears the editor holder to null and puts the rule in snapshot.
        SavePromotionTask(graph, tenant, draft, snapshot, creating, editor, message).run()
        assertNull(editor.value)
        assertEquals(10.0, snapshot.value.promotions.single().discountPercent, 1e-9)
        // run(false) switches the stored promotion off in place, leaving it in the list for the
        // delete that follows.
        UpdatePromotionTask(snapshot.value.promotions.single(), graph, tenant, snapshot, message).run(false)
        assertFalse(snapshot.value.promotions.single().active)
        DeletePromotionTask(graph, tenant, snapshot.value.promotions.single(), snapshot, message).run()
        assertTrue(snapshot.value.promotions.isEmpty())
        // A promotion that names no products is refused; the editor stays open with the reason.
        SavePromotionTask(graph, tenant, draft.copy(targets = emptyList()), snapshot, creating, editor.also { it.value = draft }, message).run()
        assertEquals(draft, editor.value)
        assertTrue(message.value.contains("الأصناف"))
    }
}

/** A plain holder for the screen state the tasks write (Compose snapshot state written outside a composition outlives the test). */
private class Held<T>(override var value: T) : MutableState<T> {
    /**
     * component1 and component2 give the destructured (value, setter) pair that MutableState
     * offers, both backed by the one var.
     */
    override fun component1() = value
    override fun component2(): (T) -> Unit = { value = it }
}
