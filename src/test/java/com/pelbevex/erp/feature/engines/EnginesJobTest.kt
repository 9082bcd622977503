/*
 * Renders EnginesScreen in a Robolectric activity with an AppGraph built on the device's own
 * storage and a hand-built owner AuthUser, passing "early-warning" as the engine to open. The test
 * passes once a figure label appears within five seconds, and that label is drawn only for an open
 * engine. The AndroidKeyStoreStandIn is installed before the graph is built.
 */
package com.pelbevex.erp.feature.engines

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.ApplySnapshotWrites
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sections catalogue's "Engine:early-warning" opens that engine with its figures, not the engines list. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EnginesJobTest {
    @get:Rule(order = 0) val apply = ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    @After fun close() { controller.destroy() }

    @Test
    fun catalogueIdOpensItsEngine() {
        val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
        val user = AuthUser("u1", "مالك", "شركة", "owner@firm.example", "Active", emptyList(), emptyList(), "tenant-eng", false, true)
        // The fourth argument is the catalogue id "Engine:early-warning" without its prefix.
        controller.get().setContent { EnginesScreen(graph, user, {}, "early-warning") }
        // The figures are drawn only for an open engine.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("الذمم المفتوحة").fetchSemanticsNodes().isNotEmpty() }
    }
}
