/*
 * Renders CommercialDocumentsScreen over two saved quotations in different statuses and checks the
 * status filter. The user holds sales and purchase view permissions. Before filtering, the list's
 * count reads 2. After opening the filter and choosing the draft status, it reads 1 and no node
 * shows 2. The graph and data are built inside the test, and the activity is kept so it can be
 * torn down afterwards.
 */
package com.pelbevex.erp.feature.commercial

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.CommercialLine
import com.pelbevex.erp.data.model.SalesQuotation
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A document list narrowed by status in the commercial documents screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DocumentListFilterScreenTest {
    private val activities = mutableListOf<org.robolectric.android.controller.ActivityController<ComponentActivity>>()
    /**
     * Each activity the test opened is paused, stopped and destroyed after it.
     */
    @org.junit.After fun closeActivities() = activities.forEach { it.pause().stop().destroy() }

    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Declared after the compose rule, but order 0 still makes it the outer rule; the order value,
     * not the position, decides.
     */
    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()

    @Test
    fun job71_statusFilterLeavesOnlyDocumentsInThatStatus() {
        // The keystore install runs before the AppGraph is built.
        val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
        val tenant = "tenant-doc-filter"
        val line = listOf(CommercialLine("T-1", "شاي", "علبة", 1.0, 10.0))
        runBlocking {
            // QT-1 is saved as draft and QT-2 as approved, so filtering on draft keeps exactly
            // one.
            graph.nativeSyncRepository.saveSalesQuotation(tenant, SalesQuotation("QT-1", "2026-12-01", "C-1", "عميل أول", "2026-12-31", "مسودة", "", line))
            graph.nativeSyncRepository.saveSalesQuotation(tenant, SalesQuotation("QT-2", "2026-12-02", "C-2", "عميل ثان", "2026-12-31", "معتمد", "", line))
        }
        val user = AuthUser("u1", "مالك", "شركة", "o@acme.example", "active", listOf("Owner"), listOf("CanViewSales", "CanViewPurchases"), tenant, false, true)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get().setContent { CommercialDocumentsScreen(graph, user) {} }
        // The list's count figure follows the filter (the cards themselves lie below the test screen's fold).
        compose.onNodeWithText("2").assertExists()
        compose.onNodeWithContentDescription("تصفية").performClick()
        // More than one node can carry the draft text, so the first one is clicked.
        compose.onAllNodesWithText("مسودة").onFirst().performClick()
        compose.onNodeWithText("1").assertExists()
        // No node shows 2 any more, so the count did not keep its unfiltered value.
        compose.onAllNodesWithText("2").assertCountEquals(0)
    }
}
