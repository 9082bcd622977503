/*
 * Two Compose tests on a fixed phone-size configuration. The first renders HomeQuickActions for a
 * user whose permissions come from JSON, and records the route callbacks and the new-product
 * callback. The second walks ModulesScreen from the first section page into a section whose hub
 * has more than one route entry, then opens that section's first entry. show builds a new activity
 * for each test, and the @After pauses, stops and destroys it when one was made.
 */
package com.pelbevex.erp.feature.home

import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.activity.ComponentActivity
import com.pelbevex.erp.ApplySnapshotWrites
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.feature.modules.ModulesScreen
import com.pelbevex.erp.feature.modules.SectionPages
import com.pelbevex.erp.feature.modules.moduleHubRouteEntries
import com.pelbevex.erp.feature.modules.sectionGroups
import org.json.JSONArray
import org.json.JSONObject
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

/** The home's quick actions open their routes; the sections page opens a section's actions. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", application = android.app.Application::class)
class HomeJobsTest {
    @get:Rule(order = 0) val apply = ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private var activity: ActivityController<ComponentActivity>? = null

    @After fun close() { activity?.pause()?.stop()?.destroy() }

    private fun show(content: @androidx.compose.runtime.Composable () -> Unit) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { it.get().setContent(content = content) }
    }

    @Test
    fun quickActionsOpenTheirRoutes() {
        // The user may view sales and inventory and use the assistant, but has no purchases
        // permission.
        val user = AuthUser.fromJson(JSONObject().put("id", "u1").put("email", "a@b.example")
            .put("permissions", JSONArray(listOf("CanViewSales", "CanViewInventory", "CanUseSmartAssistant"))))
        val opened = mutableListOf<String>()
        var newProduct = 0
        show { HomeQuickActions(user, { opened += it }, { newProduct++ }) }
        // A negative y offset clicks above the title node's own bounds, where the tile is drawn;
        // the new-product tile reports through its own counter and not through the route list.
        listOf("بيع جديد", "اسأل المساعد", "صنف جديد").forEach { title ->   // the tile sits above its title
            compose.onNodeWithText(title).performTouchInput { click(Offset(centerX, -34.dp.toPx())) }
        }
        // Only the two route tiles add to the list, in the order they were clicked.
        assertEquals(listOf("PointOfSale", "SmartAssistant"), opened)
        assertEquals(1, newProduct)
        assertTrue(compose.onAllNodesWithText("فاتورة شراء").fetchSemanticsNodes().isEmpty())   // no purchases permission
    }

    @Test
    fun aSectionWithSeveralActionsOpensItsPage() {
        val opened = mutableListOf<String>()
        show { ModulesScreen({}, { opened += it }, {}, {}, {}, {}) }
        // Picks the first entry on the first section page whose hub has more than one route,
        // because such a section opens a page of actions instead of a route.
        val section = sectionGroups.filter { it.page == SectionPages.order.first() }.flatMap { it.entries }.first { moduleHubRouteEntries(it.key).size > 1 }
        // onFirst is used because the same title can appear more than once on the screen.
        compose.onAllNodesWithText(section.title).onFirst().performClick()
        // Lets the section page compose before its entries are looked up.
        compose.waitForIdle()
        val first = moduleHubRouteEntries(section.key).first()
        compose.onAllNodesWithText(first.title).onFirst().performClick()
        // Exactly one route was opened, so clicking the section itself opened none.
        assertEquals(listOf(first.routeKey), opened)
    }
}
