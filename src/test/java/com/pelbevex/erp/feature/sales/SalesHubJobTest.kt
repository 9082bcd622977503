/*
 * Drives SalesScreen in a Robolectric activity over a repository that already holds saved products
 * and invoices. One test checks that today's invoice and total appear and that the point-of-sale
 * tile calls onPointOfSale. The other checks that the new-invoice button still opens its dialog
 * when five invoices sit above it.
 */
package com.pelbevex.erp.feature.sales

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sales hub shows the day's sales and latest invoices, opens the point of sale and the new-invoice dialog. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SalesHubJobTest {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Order 0 makes ApplySnapshotWrites the outer rule, wrapped around the compose rule at order
     * 1.
     */
    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()

    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val tenant = "tenant-hub"
    private val owner = AuthUser("u1", "مالك", "شركة", "owner@firm.example", "Active", emptyList(), emptyList(), tenant, false, true)
    private val tea = Product("T-1", "شاي", "Tea", "علبة", "", "", 60.0, 100.0, 90.0, 50.0, "6281000000028", false)

    @Test
    fun hubShowsTodaysInvoiceAndOpensThePointOfSale() {
        val invoice = runBlocking {
            graph.nativeSyncRepository.saveProduct(tenant, tea)
            // Two units at 100 with 15% VAT give 200 + 30 = 230, the amount looked for below.
            graph.nativeSyncRepository.createSalesInvoice(tenant, null, listOf(tea to 2.0), "نقدي", "cashier", "", emptyMap(), "").first
        }
        var opened = false
        // setContent is called on a fresh ComponentActivity, and createEmptyComposeRule then finds
        // that content.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { SalesScreen(graph, owner, onBack = {}, onInvoices = {}, onReport = {}, onPointOfSale = { opened = true }) }
        compose.onNodeWithText(invoice.invoiceNo).assertExists()
        assertTrue(compose.onAllNodesWithText(pMoney(230.0)).fetchSemanticsNodes().size >= 2) // today's tile and the invoice card
        // substring = true lets the click match a label that holds more than the bare text.
        compose.onNodeWithText("نقطة البيع", substring = true).performClick()
        assertTrue(opened)
    }

    @Test
    fun newInvoiceButtonOpensTheDialogBelowALongList() {
        runBlocking {
            graph.nativeSyncRepository.saveProduct(tenant, tea)
            // Five one-unit invoices make the list long, so the button must still be reachable
            // above the list.
            repeat(5) { graph.nativeSyncRepository.createSalesInvoice(tenant, null, listOf(tea to 1.0), "نقدي", "cashier", "", emptyMap(), "") }
        }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.get().setContent { SalesScreen(graph, owner, onBack = {}, onInvoices = {}, onReport = {}, onPointOfSale = {}) }
        compose.onNodeWithText("فاتورة جديدة", substring = true).performClick()
        // The dialog's title differs from the button's label, so finding it shows the dialog
        // opened.
        compose.onNodeWithText("فاتورة مبيعات جديدة").assertExists()
        // The activity is taken down explicitly at the end of this test.
        activity.pause().stop().destroy()
    }
}
