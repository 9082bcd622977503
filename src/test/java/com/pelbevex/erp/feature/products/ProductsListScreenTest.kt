/*
 * Renders ProductsScreen and SuppliersScreen in Robolectric activities over a tenant seeded
 * through the sync repository. It then types into and taps the screens to check that the stock
 * chip, text search and voice-search dialog change what is shown. Each screen goes through the
 * show helper, which records the activity for teardown and waits for idle before the test acts.
 */
package com.pelbevex.erp.feature.products
// Parked by s9b-stock 13:26: passes alone and beside the other stock tests, but once in a 49-test run both screens never went idle (a busy loop, 60 s timeout), so it waits here until that is understood.

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.robolectric.Robolectric
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.feature.suppliers.SuppliersScreen
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The products and suppliers lists filter and search in the screens themselves. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProductsListScreenTest {
    private val activities = mutableListOf<org.robolectric.android.controller.ActivityController<ComponentActivity>>()
    /**
     * Every activity started by show is paused, stopped and destroyed after the test.
     */
    @org.junit.After fun closeActivities() = activities.forEach { it.pause().stop().destroy() }

    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Order 0 wraps this rule around the compose rule.
     */
    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val tenant = "tenant-lists"
    /**
     * An owner who also holds CanViewPurchases, passed to both screens.
     */
    private val user = AuthUser("u1", "مالك", "شركة", "o@acme.example", "active", listOf("Owner"), listOf("CanViewPurchases"), tenant, false, true)

    private fun show(content: @androidx.compose.runtime.Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get().setContent { content() }
        // waitForIdle lets the first composition and its pending work settle before assertions
        // run.
        compose.waitForIdle()
    }

    @Test
    fun job49_stockChipAndSearchNarrowTheProductList() {
        runBlocking {
            // The tenth argument is stock on hand: rice has 5 and sugar 0, and rice's barcode is
            // 111.
            graph.nativeSyncRepository.saveProduct(tenant, Product("A-1", "أرز", "Rice", "كيس", "", "", 1.0, 2.0, 2.0, 5.0, "111", false))
            graph.nativeSyncRepository.saveProduct(tenant, Product("A-2", "سكر", "Sugar", "كيس", "", "", 1.0, 2.0, 2.0, 0.0, "222", false))
        }
        show { ProductsScreen(graph, user) {} }
        // The count label reads shown of total, 2 of 2 before any filter.
        compose.onNodeWithText("2 من 2 صنف").assertExists()
        compose.onAllNodesWithText("نافد").onFirst().performClick()
        // The chip leaves one of the two products, the one with zero stock.
        compose.onNodeWithText("1 من 2 صنف").assertExists()
        compose.onNodeWithText("الكل").performClick()
        // After the all chip resets the filter, searching 111 matches rice's barcode only, and no
        // node containing sugar's name remains.
        compose.onNode(hasSetTextAction()).performTextInput("111")
        compose.onNodeWithText("1 من 2 صنف").assertExists()
        compose.onAllNodesWithText("سكر", substring = true).assertCountEquals(0)
    }

    /** Speech is a device engine (the offline Vosk model is not installed here): the dialog opens, reports it, and closes. */
    @Test
    fun job49_micOpensTheVoiceSearchDialog() {
        // Robolectric then reports RECORD_AUDIO as granted to any permission check the screen
        // makes.
        org.robolectric.Shadows.shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        show { ProductsScreen(graph, user) {} }
        fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        // Each poll advances the main looper by 10 ms so posted and delayed work runs before the
        // condition is checked.
        fun waitFor(cond: () -> Boolean) = compose.waitUntil(10_000) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)); cond() }
        waitFor { compose.onAllNodesWithContentDescription("البحث الصوتي").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("البحث الصوتي").performClick()
        // The dialog must show both its prompt and the report that the engine is not installed.
        waitFor { shown("قل اسم المنتج الذي تبحث عنه") && shown("غير مثبت على هذا الجهاز") }
        compose.onNodeWithContentDescription("إغلاق").performClick()
        // Closing must remove the prompt from the tree.
        waitFor { !shown("قل اسم المنتج الذي تبحث عنه") }
    }

    @Test
    fun job51_supplierSearchMatchesPhoneOrTaxNumber() {
        runBlocking {
            graph.nativeSyncRepository.saveSupplier(tenant, Supplier("S-1", "مورد الشرق", "East", "0501112222", "300000000000003", 0.0))
            graph.nativeSyncRepository.saveSupplier(tenant, Supplier("S-2", "مورد الغرب", "West", "0553334444", "311111111111113", 0.0))
        }
        show { SuppliersScreen(graph, user) {} }
        compose.onNodeWithText("مورد الغرب").assertExists()
        // 311111 appears only in the second supplier's tax number, so the first supplier must drop
        // out.
        compose.onNode(hasSetTextAction()).performTextInput("311111")
        compose.onNodeWithText("مورد الغرب").assertExists()
        compose.onAllNodesWithText("مورد الشرق").assertCountEquals(0)
    }
}
