/*
 * Drives the point-of-sale repository calls and screen actions the way PointOfSaleScreen and
 * PosSalesReturnsScreen use them, on a local AppGraph for one tenant. Each test saves a product
 * first, then chains sales, held carts and returns, so that each call's returned snapshot feeds
 * the next step. As the asserted numbers show, totals include a 15% tax.
 */
package com.pelbevex.erp.feature.pos

import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PosHeldLine
import com.pelbevex.erp.data.model.PosHeldSale
import com.pelbevex.erp.data.model.PosPaymentSplit
import com.pelbevex.erp.data.model.PosSaleLineRequest
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Held carts and sales returns at the point of sale, as PointOfSaleScreen and PosSalesReturnsScreen call them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PosCartJobsTest {
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val repo = graph.nativeSyncRepository
    private val tenant = "tenant-pos-cart"
    /**
     * Code R-1, a unit price of 40 and a starting stock of 10 are the fields the asserted results
     * depend on.
     */
    private val rice = Product("R-1", "أرز", "Rice", "كيس", "", "", 20.0, 40.0, 35.0, 10.0, "6281000000042", false)

    @Test
    fun job35_heldCartIsRestoredCompletedOrDeleted() = runBlocking {
        repo.saveProduct(tenant, rice)
        // Builds a held cart of two bags at 40 with no discount; only the hold number varies.
        val hold = { no: String -> PosHeldSale(no, "2026-12-16T09:00", "", "", "cashier", "", "", listOf(PosHeldLine("R-1", 2.0, 40.0, 0.0, "كيس"))) }
        val first = hold(repo.nextPosHeldCode(emptyList()))
        val held = repo.savePosHeldSale(tenant, first)
        // Passing the held list saved so far gives the second cart a different hold number.
        val second = hold(repo.nextPosHeldCode(held.posHeldSales))
        assertEquals(2, repo.savePosHeldSale(tenant, second).posHeldSales.size)
        // Restoring hands the held cart back; completing it as a sale removes it from the held list.
        var restored: PosHeldSale? = null
        HeldSaleRestoreAction({ restored = it }, first).invoke()
        val lines = restored!!.lines.map { PosSaleLineRequest(rice, it.quantity, it.discount, it.unit) }
        // 92 pays 2 × 40 × 1.15 exactly, and passing the restored sale as its source removes that
        // hold.
        val (_, sold) = repo.createPosSale(tenant, null, lines, listOf(PosPaymentSplit("نقدي", 92.0)), "cashier", "", restored, 0.0)
        assertEquals(listOf(second.holdNo), sold.posHeldSales.map { it.holdNo })
        // Delete, as the held card's delete button does; a user without the sell permission is ignored.
        var after: NativeErpSnapshot? = null
        // Without the permission the action does nothing, so after stays null.
        HeldSaleDeleteAction(false, this, graph, tenant, second, { after = it }, {}).invoke()
        assertEquals(null, after)
        // Because the action gets the coroutineScope's own scope, any coroutine it starts there
        // finishes before after is read.
        coroutineScope { HeldSaleDeleteAction(true, this, graph, tenant, second, { after = it }, {}).invoke() }
        assertTrue(after!!.posHeldSales.isEmpty())
    }

    @Test
    fun job36_returnRestocksAndCannotExceedWhatWasSold() = runBlocking {
        repo.saveProduct(tenant, rice)
        // Sells 3 at 40 with a line discount of 6: (120 − 6) × 1.15 = 131.1.
        val sale = repo.createPosSale(tenant, null, listOf(PosSaleLineRequest(rice, 3.0, 6.0, "كيس")), listOf(PosPaymentSplit("نقدي", 131.1)), "cashier", "", null, 0.0).first
        val (ret, next) = repo.createPosSalesReturn(tenant, sale.invoiceNo, mapOf("R-1" to 2.0), "تالف")
        // The line discount is shared pro rata: (2 × 40 − 4) × 1.15.
        assertEquals(87.4, ret.total, 1e-9)
        // Stock 10, minus 3 sold, plus 2 returned, is 9.
        assertEquals(9.0, next.products.single { it.code == "R-1" }.quantity, 1e-9)
        // 2 already returned plus 1.5 more exceeds the 3 sold, so this return is refused.
        assertTrue(runCatching { repo.createPosSalesReturn(tenant, sale.invoiceNo, mapOf("R-1" to 1.5), "") }.isFailure)
        assertTrue(runCatching { repo.createPosSalesReturn(tenant, "POS-NONE", mapOf("R-1" to 1.0), "") }.isFailure)
    }

    /** The cart total the screen offers as the amount paid is what the sale charges, tax-inclusive items too. */
    @Test
    fun cartTotalPaysTheSaleInFull() = runBlocking {
        val inclusive = rice.copy(code = "R-2", taxInclusive = true)
        repo.saveProduct(tenant, inclusive)
        // Adding the same product twice merges into one line of quantity 2.
        val cart = emptyList<PosCartLine>().plusOne(inclusive).plusOne(inclusive)
        assertEquals(listOf(2.0), cart.map { it.quantity })
        val lines = cart.map { PosSaleLineRequest(it.product, it.quantity, it.discount, it.product.unit) }
        val invoice = repo.createPosSale(tenant, null, lines, listOf(PosPaymentSplit("نقدي", posCartTotal(cart))), "cashier", "", null, 0.0).first
        assertEquals(0.0, invoice.remainingAmount, 1e-9)
        // Allows half a cent of difference between the cart total and the invoice total.
        assertEquals(invoice.total, posCartTotal(cart), 0.005)
    }
}
