/*
 * Drives the connectors screen end to end against StandIn: one connector is seeded in the server's
 * "connectors" area, an owner signs up, and ConnectorsScreen is shown through an AppGraph built on
 * StandIn's context. The test connects that connector with a key, then disconnects it. After each
 * step it waits for the on-screen confirmation and then checks what loadConnectors reports for the
 * same graph.
 */
package com.pelbevex.erp.feature.profile

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Connect an integration with its key, then disconnect it, against the backend stand-in's catalog. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ConnectorsJobTest {
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Order 0 makes this rule wrap the compose rule, which has order 1.
     */
    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()
    private val standIn = StandIn()

    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    @After fun stop() { controller.destroy(); standIn.stop() }

    /**
     * Polls for up to 10 seconds until any node carries exactly this text, and fails if none
     * appears.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun connectWithKeyThenDisconnect() {
        // Only this one connector is seeded, which is why loadConnectors(...).single() below finds
        // exactly one row.
        standIn.server.area("connectors").put("telegram", JSONObject().put("name", "Telegram").put("category", "مراسلة").put("keyHint", "رمز البوت"))
        standIn.signUp("owner@acme.example")
        val graph = AppGraph(standIn.context)
        controller.get().setContent { ConnectorsScreen(graph, {}, {}) }
        waitFor("Telegram")
        compose.onNodeWithText("Telegram").performClick()
        // hasSetTextAction matches editable nodes, and onNode fails unless exactly one is on
        // screen, so the key goes into the only text field shown.
        compose.onNode(hasSetTextAction()).performTextInput("bot-token-12345678")
        compose.onNodeWithText("ربط").performClick()
        waitFor("تم الربط")
        // The reported account is four bullets plus the key's last four characters:
        // "bot-token-12345678" ends in "5678", giving "••••5678".
        assertEquals("••••5678", runBlocking { loadConnectors(graph) }.single().account)

        compose.onNodeWithText("Telegram").performClick()
        compose.onNodeWithText("قطع الاتصال").performClick()
        waitFor("تم قطع الاتصال")
        assertEquals(false, runBlocking { loadConnectors(graph) }.single().connected)
    }
}
