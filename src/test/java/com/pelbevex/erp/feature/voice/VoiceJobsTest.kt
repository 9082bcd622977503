package com.pelbevex.erp.feature.voice

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.MainActivity
import com.pelbevex.erp.PelbevexApplication
import com.pelbevex.stubs.backend.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 212 and 213: a realtime voice turn that asks for a page opens it; a live-talk turn streams the server's reply. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class VoiceJobsTest {
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()
    private val standIn = StandIn()
    private val graph = ApplicationProvider.getApplicationContext<PelbevexApplication>().graph

    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun down() { scenario?.close(); standIn.stop() }

    private fun say(text: String, content: @androidx.compose.runtime.Composable () -> Unit) {
        standIn.signUp("voice@shop.example")
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { it.setContent(content = content) }
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("إرسال").performClick()
    }

    @Test
    fun realtimeVoiceOpensTheAskedPage() {
        val opened = mutableListOf<String>()
        say("افتح المبيعات") { RealtimeVoiceScreen(graph, {}, { opened += it }) }
        compose.waitUntil(20_000) { opened.isNotEmpty() }
        assertEquals(listOf("Sales"), opened)
    }

    @Test
    fun liveTalkStreamsTheServersReply() {
        say("كم مبيعات اليوم؟") { LiveTalkScreen(graph) {} }
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText("PELBEVEX: سؤالك: «كم مبيعات اليوم؟»", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
