/*
 * Drives point-of-sale sales through the native sync repository directly and through
 * PointOfSaleScreen, then reads the tenant's snapshot back to check invoice totals, amounts left
 * on account, stock on hand and cashier custody. Each test saves its products first under one
 * tenant id. The screen tests render in a Robolectric activity, enter a product code, tap through
 * the cart and pay, and wait for the sale confirmation before querying the repository. Activities
 * started here are recorded so they can be torn down after every test.
 */
package com.pelbevex.erp.feature.pos

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.ApplySnapshotWrites
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.PosPaymentSplit
import com.pelbevex.erp.data.model.PosSaleLineRequest
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PromotionRule
import com.pelbevex.erp.feature.sales.SalesPeriod
import com.pelbevex.erp.feature.sales.cashierCustodyRows
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** A point-of-sale sale as PointOfSaleScreen completes it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PosSaleJobTest {
    /**
     * Order 0 puts this rule outside the compose rule, so it wraps the whole compose test.
     */
    @get:Rule(order = 0) val apply = ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val activities = mutableListOf<ActivityController<ComponentActivity>>()
    /**
     * Each recorded activity is paused, stopped and destroyed in turn so no screen outlives its
     * test.
     */
    @After fun closeActivities() = activities.forEach { it.pause().stop().destroy() }

    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val tenant = "tenant-pos"
    /**
     * At 3 units this product's sale comes to 34.5, which is 3 times 10 plus 15% VAT, and its
     * stock of 8 drops to 5.
     */
    private val milk = Product("M-1", "حليب", "Milk", "لتر", "", "", 3.0, 10.0, 9.0, 8.0, "6281000000035", false)

    @Test
    fun paidSaleIsInvoicedAndAnUnpaidCashSaleIsRefused() = runBlocking {
        graph.nativeSyncRepository.saveProduct(tenant, milk)
        val lines = listOf(PosSaleLineRequest(milk, 3.0, 0.0, milk.unit))
        // No customer and one cash split covering the full 34.5; the call returns the invoice
        // together with the snapshot after the sale.
        val (invoice, next) = graph.nativeSyncRepository.createPosSale(tenant, null, lines, listOf(PosPaymentSplit("نقدي", 34.5)), "cashier", "", null, 0.0)
        assertEquals(34.5, invoice.total, 1e-9)
        assertEquals(0.0, invoice.remainingAmount, 1e-9)
        assertTrue(next.salesInvoices.any { it.invoiceNo == invoice.invoiceNo })
        assertEquals(5.0, next.products.single { it.code == "M-1" }.quantity, 1e-9)
        // Without a customer the rest cannot stay on account.
        assertTrue(runCatching { graph.nativeSyncRepository.createPosSale(tenant, null, lines, listOf(PosPaymentSplit("نقدي", 10.0)), "cashier", "", null, 0.0) }.isFailure)
    }

    @Test
    fun aSecondSaleFromTheSameCartProductKeepsTheFirstSalesDeduction() = runBlocking {
        graph.nativeSyncRepository.saveProduct(tenant, milk)
        // Both sales carry the milk object read before the first one; 8 on hand less 3 and 2 leaves 3.
        graph.nativeSyncRepository.createPosSale(tenant, null, listOf(PosSaleLineRequest(milk, 3.0, 0.0, milk.unit)), listOf(PosPaymentSplit("نقدي", 34.5)), "cashier", "", null, 0.0)
        val (_, next) = graph.nativeSyncRepository.createPosSale(tenant, null, listOf(PosSaleLineRequest(milk, 2.0, 0.0, milk.unit)), listOf(PosPaymentSplit("نقدي", 23.0)), "cashier", "", null, 0.0)
        // If the second sale took stock from the milk object's quantity of 8 instead of what the
        // first sale left, this would read 6.
        assertEquals(3.0, next.products.single { it.code == "M-1" }.quantity, 1e-9)
    }

    /** The screen takes a saved promotion off the sale, and a credit sale's amount paid now is cash in the cashier's custody. */
    @Test
    fun creditSaleOnTheScreenTakesThePromotionAndCountsThePaidCash() {
        val owner = AuthUser("u1", "كاشير", "شركة", "o@pos.example", "active", listOf("Owner"), emptyList(), tenant, false, true)
        val noor = Customer("C-1", "مؤسسة النور", "Noor", "", "", 0.0)
        runBlocking {
            graph.nativeSyncRepository.saveProduct(tenant, milk.copy(retailPrice = 45.0))
            graph.nativeSyncRepository.saveCustomer(tenant, noor)
            // The promotion covers product code M-1 with the value 10, which the assertion below
            // traces as 10% off.
            graph.nativeSyncRepository.savePromotion(tenant, PromotionRule("PR-1", "عرض", "products", listOf("M-1"), 10.0, "", ""))
        }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get()
            .setContent { PointOfSaleScreen(graph, owner, {}, {}, {}, {}, {}) }
        // The search hint appearing is taken as the screen having loaded its data.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("ابحث بالاسم", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The code goes into the first text field, and the first matching product row is then
        // tapped to add it to the cart.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("M-1")
        compose.onAllNodesWithText("حليب").onFirst().performClick()
        // The cash-customer chip opens the customer choice, and picking the saved customer lets an
        // unpaid balance stay on account.
        compose.onNodeWithText("عميل نقدي").performClick()
        compose.onNodeWithText("مؤسسة النور").performClick()
        compose.onNodeWithText("آجل").performClick()
        // The pay button's text has a leading space, so the exact match needs it; the list is
        // scrolled until that node is composed.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(" دفع"))
        // 30 is entered as paid now, below the total, so the rest stays on the customer's account.
        compose.onNode(hasSetTextAction() and hasText("المدفوع")).performTextInput("30")
        compose.onNodeWithText(" دفع").performClick()
        // Lazy lists expose semantics only for composed items, so the list returns to its first
        // item before the confirmation is awaited.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("تم البيع", substring = true).fetchSemanticsNodes().isNotEmpty() }
        val snapshot = runBlocking { graph.nativeSyncRepository.snapshot(tenant, false) }
        val invoice = snapshot.salesInvoices.single()
        // 45 less 10% is 40.50, with 15% VAT 46.58; 30 paid now, the rest on account.
        assertEquals(46.58, invoice.total, 1e-9)
        // 46.58 less the 30 paid is 16.58 left.
        assertEquals(16.58, invoice.remainingAmount, 1e-9)
        // There is one row for the one cashier over all periods; the 30 was paid in cash, so
        // nothing counts as electronic.
        val custody = cashierCustodyRows(snapshot, SalesPeriod.All).single()
        assertEquals(30.0, custody.cashCollected, 1e-9)
        assertEquals(0.0, custody.electronicCollected, 1e-9)
    }

    /** A second tap on pay before the sale comes back does not charge the same cart again. */
    @Test
    fun secondTapOnPayRecordsOneSale() {
        val owner = AuthUser("u1", "كاشير", "شركة", "o@pos.example", "active", listOf("Owner"), emptyList(), tenant, false, true)
        runBlocking { graph.nativeSyncRepository.saveProduct(tenant, milk) }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get()
            .setContent { PointOfSaleScreen(graph, owner, {}, {}, {}, {}, {}) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("ابحث بالاسم", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("M-1")
        compose.onAllNodesWithText("حليب").onFirst().performClick()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(" دفع"))
        // Both clicks are injected in one block, so the second arrives before the test waits for
        // the first sale to finish.
        compose.onNodeWithText(" دفع").performTouchInput { click(); click() }
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("تم البيع", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Reads the invoice count fresh from the repository on each call.
        val invoices = { runBlocking { graph.nativeSyncRepository.snapshot(tenant, false) }.salesInvoices.size }
        // Waits up to 3 seconds for a late second invoice; the timeout is the expected outcome, so
        // runCatching swallows it.
        runCatching { compose.waitUntil(3_000) { invoices() > 1 } }
        assertEquals(1, invoices())
    }
}
