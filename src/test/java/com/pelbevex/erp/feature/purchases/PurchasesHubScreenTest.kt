/*
 * Seeds one product and one purchase invoice, then shows PurchasesScreen and checks two things:
 * the amount still owed and the suppliers entry. The invoice is 5 units at 20 plus 15% VAT, a
 * total of 115, with 35 paid, leaving the 80 the screen must show in pMoney format. Clicking the
 * suppliers entry must call the second navigation callback exactly once.
 */
package com.pelbevex.erp.feature.purchases

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PurchaseDraftLine
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The purchases hub shows what is owed to suppliers and opens the suppliers list. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PurchasesHubScreenTest {
    private val activities = mutableListOf<org.robolectric.android.controller.ActivityController<ComponentActivity>>()
    /**
     * Every activity set up in the test is added to the list and closed here afterwards.
     */
    @org.junit.After fun closeActivities() = activities.forEach { it.pause().stop().destroy() }

    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Order 0 makes this rule wrap the compose rule, which has order 1.
     */
    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()

    @Test
    fun job54_hubShowsTheAmountOwedAndOpensSuppliers() {
        val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
        val tenant = "tenant-hub"
        // The supplier is never saved on its own; it only reaches the invoice through
        // createPurchaseInvoice.
        val supplier = Supplier("S-1", "مورد", "Vendor", "", "", 0.0)
        val tea = Product("T-1", "شاي", "Tea", "علبة", "", "", 0.0, 30.0, 28.0, 0.0, "", false)
        runBlocking {
            graph.nativeSyncRepository.saveProduct(tenant, tea)
            // With zero expenses and 35.0 paid, 115 − 35 leaves 80 owed.
            graph.nativeSyncRepository.createPurchaseInvoice(tenant, supplier, listOf(PurchaseDraftLine(tea, 5.0, 20.0)), 0.0, 35.0, "INV-5", "2026-12-15", "manual", 0, emptyList())
        }
        val user = AuthUser("u1", "مالك", "شركة", "o@acme.example", "active", listOf("Owner"), emptyList(), tenant, false, true)
        var opened = 0
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get().setContent {
            // Only the second callback counts calls, so the suppliers entry must invoke that one.
            PurchasesScreen(graph, user, {}, { opened++ }, {}, {}, {}, {})
        }
        // onFirst is used because the amount may appear on more than one node.
        compose.onAllNodesWithText(pMoney(80.0)).onFirst().assertExists()
        // The suppliers entry may lie off screen, so the scrollable container is scrolled to it
        // before the click.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("الموردون", substring = true))
        compose.onNodeWithText("الموردون", substring = true).performClick()
        assertEquals(1, opened)
    }
}
