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
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.stubs.backend.StandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A realtime voice turn that asks for a page opens it; a live-talk turn streams the server's reply. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class VoiceJobsTest {
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()
    private val standIn = StandIn()
    private val graph = ApplicationProvider.getApplicationContext<PelbevexApplication>().graph

    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * scenario stays null when a test never calls say, which is why the call is safe-called.
     */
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
        // opened fills from the screen's page callback. The spoken request must open exactly one
        // page, Sales, within 20 s.
        compose.waitUntil(20_000) { opened.isNotEmpty() }
        assertEquals(listOf("Sales"), opened)
    }

    @Test
    fun liveTalkStreamsTheServersReply() {
        say("كم مبيعات اليوم؟") { LiveTalkScreen(graph) {} }
        // The reply arrives as a stream, so the check waits up to 30 s for a text node that
        // contains the echoed question.
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText("PELBEVEX: سؤالك: «كم مبيعات اليوم؟»", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun liveTalkSpeaksAmountsAndWordsAsWritten() {
        val speech = PelbevexArabicNaturalSpeech
        // An amount spoken with the currency before it or after it must prepare to the same
        // speech. A plain count with no currency must not gain the currency word.
        assertEquals(speech.prepareUncached("المبلغ 1250 ر.س"), speech.prepareUncached("المبلغ ر.س 1250"))
        assertFalse(speech.prepareUncached("لديك 5 رسائل جديدة").contains("ريال"))
    }

    @Test
    fun spokenAnswersReadThousandsSeparatorsAsOneAmount() {
        // 1,250.50 SAR becomes 1250, the spoken decimal word, 50 and the currency spelled out, so
        // the comma no longer splits the amount in two.
        assertEquals("السعر 1250 فاصلة 50 ريال سعودي", PelbevexArabicSpeechNormalizer.normalize("السعر 1,250.50 SAR"))
    }

    @Test
    fun aNameSpokenExactlyIsKeptBesideANearName() {
        fun product(code: String, name: String) = Product(code, name, name, "", "", "", 1.0, 2.0, 2.0, 0.0, "", false)
        val e = emptyList<Nothing>()
        val snapshot = NativeErpSnapshot(
            listOf(product("P-1", "Marwan"), product("P-2", "Marwah")), e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e,
            e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, 0, true, "",
        )
        // With products Marwan and Marwah in the snapshot, an exact spoken match stays as typed
        // and is not switched to the near name.
        assertEquals("عندي marwan", PelbevexVoiceLanguageAdapter().adapt("عندي marwan", snapshot).text)
    }

    @Test
    fun liveTalkPlaysAnOpenEndedWave() {
        val pcm = byteArrayOf(1, 2, 3, 4)
        // This is a standard 44-byte PCM wave header: mono, 16 kHz, 16-bit, byte rate 32 000 and
        // block align 2. Both the RIFF size and the data size are Int.MAX_VALUE, as a stream of
        // unknown length writes them. parse must still return exactly the bytes after the header.
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(Int.MAX_VALUE).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(Int.MAX_VALUE).array()
        assertArrayEquals(pcm, LiveWave.parse(head + pcm).pcm)
    }
}
