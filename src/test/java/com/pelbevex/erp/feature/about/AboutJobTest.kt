/*
 * Drives the About screen in a Robolectric activity against a StandIn backend. The test signs up
 * an owner and renders AboutScreen with an AppGraph built on the StandIn context. It taps publish
 * and then confirm, and waits until the server's root state records a release. It then reads the
 * release back through the app's own ApiClient, checks who requested it, and waits for the screen
 * to say no build runs on this server.
 */
package com.pelbevex.erp.feature.about

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** About shows the version; the platform owner requests a release, which the server records (it builds no app). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w420dp-h2400dp")
class AboutJobTest {
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Order 0 makes ApplySnapshotWrites the outer rule around the compose rule, which has order 1.
     */
    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()
    private val standIn = StandIn()

    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    /**
     * The activity is destroyed before the server stops, so no screen work runs against a stopped
     * server.
     */
    @After fun stop() { controller.destroy(); standIn.stop() }

    @Test
    fun ownerRequestsAReleaseFromAbout() {
        standIn.signUp("owner@mail.example")
        val graph = AppGraph(standIn.context)
        controller.get().setContent { AboutScreen(graph, {}) }
        compose.onNodeWithText("الإصدار").assertExists()
        // The publish button appears only after an asynchronous load, hence the wait of up to 10
        // s.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("نشر التحديث")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("نشر التحديث").performClick()
        compose.onNodeWithText("أرسل التحديث لكل المستخدمين").performClick()
        // Waits on server state rather than the UI, because the request completes asynchronously
        // after the tap.
        compose.waitUntil(10_000) { standIn.server.root.has("release") }
        val release = runBlocking { graph.apiClient.get("/api/v1/apps/release").body }
        assertEquals("owner@mail.example", release.getString("by"))
        // The first app entry is marked unavailable, since recording the release produces no
        // build.
        assertFalse(release.getJSONArray("apps").getJSONObject(0).getBoolean("available"))
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("لا يُبنى على هذا الخادم")).fetchSemanticsNodes().isNotEmpty() }
    }
}
