package com.pelbevex.erp.feature.store

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelbevex.erp.ApplySnapshotWrites
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.stubs.backend.StandIn
import com.pelbevex.stubs.backend.StorefrontRoutes
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The store settings' advertising spaces are moved and switched off, each change saved as the store's ad cards. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AdvertisingSpacesJobTest {
    @get:Rule(order = 0) val apply = ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val standIn = StandIn()
    private var activity: ActivityController<ComponentActivity>? = null

    /**
     * The null-aware chain skips the activity when a test ended before building one.
     */
    @After fun stop() { activity?.pause()?.stop()?.destroy(); standIn.stop() }

    @Test
    fun job32_spacesAreMovedAndSwitchedOffFromTheStoreSettings() {
        val user = standIn.signUp("ads@shop.example")
        // settings is the server's own settings object, so whatever the screen saves can be read
        // from it directly. supportPhone is seeded to check that saving the cards keeps the other
        // fields.
        val settings = StorefrontRoutes(standIn.server).settings(user.tenantId!!).put("supportPhone", "0500000000")
        settings.put("adCards", JSONArray().put(JSONObject().put("id", "summer").put("name", "الصيف")).put(JSONObject().put("id", "winter").put("name", "الشتاء")))
        // A card without an enabled key counts as on, so both seeded cards start as true.
        fun cards() = settings.getJSONArray("adCards").let { a -> (0 until a.length()).map { a.getJSONObject(it).let { c -> c.getString("id") to c.optBoolean("enabled", true) } } }
        val switches = isToggleable() and isEnabled() and hasAnySibling(hasText("الصيف"))
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { it.get().setContent { OnlineStoreSettingsScreen(AppGraph(standIn.context), user, {}) } }
        compose.waitUntil(20_000) { compose.onAllNodes(switches).fetchSemanticsNodes().size == 2 }
        // The first down button moves summer below winter.
        compose.onAllNodesWithContentDescription("أسفل").onFirst().performScrollTo().performClick()
        // Waiting for the two switches again lets the list finish recomposing before the next tap.
        compose.waitUntil(20_000) { cards() == listOf("winter" to true, "summer" to true) && compose.onAllNodes(switches).fetchSemanticsNodes().size == 2 }
        // After the move the last switch belongs to summer, so summer is the card that turns off.
        compose.onAllNodes(switches).onLast().performScrollTo().performClick()
        compose.waitUntil(20_000) { cards() == listOf("winter" to true, "summer" to false) }
        assertEquals("0500000000", settings.getString("supportPhone"))
    }
}
