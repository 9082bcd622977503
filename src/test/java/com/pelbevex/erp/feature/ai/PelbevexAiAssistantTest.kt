/*
 * Sends a question through sendQuestion as the assistant screen does and reads the reply from the
 * session's lines. The ask helper clears the session, sends, then idles the main looper in a loop
 * until the session is no longer busy or 20 seconds pass, because the reply is posted to the main
 * thread. One test answers through the server reached through StandIn; the other asks to open a
 * page and records where onNavigate goes.
 */
package com.pelbevex.erp.feature.ai

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.pelbevex.erp.ai.PelbevexWebResearchEngine
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// A typed question sent the way the assistant screen sends it (sendQuestion), answered by
// the company server's stand-in; asking to open a page navigates to it.
@RunWith(RobolectricTestRunner::class)
class PelbevexAiAssistantTest {
    /**
     * Returns a copy of the session's lines once the question has been answered or the deadline is
     * reached.
     */
    private fun ask(graph: AppGraph, question: String, onNavigate: (String) -> Unit = {}): List<AiChatLine> {
        val context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("pelbevex_ai_home", 0)
        val session = AiChatSession.attach(prefs)
        // The session is shared through prefs, so earlier lines are cleared first.
        session.lines.clear()
        sendQuestion(
            session, session.lines, onNavigate, CoroutineScope(Job()), mutableStateOf(question), mutableStateListOf(), prefs,
            mutableStateOf(false), LazyListState(), PelbevexWebResearchEngine(context), graph, mutableStateOf("sbi-2.5"),
            mutableStateOf("medium"), mutableStateOf(false), Handler(Looper.getMainLooper()), question,
        )
        // A 20-second limit keeps a stuck request from hanging the test.
        val deadline = System.currentTimeMillis() + 20_000
        while (session.busy && System.currentTimeMillis() < deadline) {
            // Idling the main looper runs the work posted through the Handler, which is how the
            // reply reaches the session.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // A final idle runs anything posted after busy was cleared.
        shadowOf(Looper.getMainLooper()).idle()
        return session.lines.toList()
    }

    @Test
    fun askingAQuestionGetsTheServersAnswer() {
        // StandIn is created inside the test and stopped in finally, even when an assertion fails.
        val standIn = StandIn()
        try {
            standIn.signUp("assistant@example.com")
            val lines = ask(AppGraph(standIn.context), "كم مبيعات اليوم؟")
            val answer = lines.last()
            assertFalse(answer.fromUser)
            assertTrue(answer.done)
            assertFalse(answer.text, answer.failed)
            // The reply must contain the question text.
            assertTrue(answer.text, answer.text.contains("كم مبيعات اليوم؟"))
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun askingToOpenAPageOpensIt() {
        val opened = mutableListOf<String>()
        // No user is signed up here; the graph is built on the plain application context.
        val lines = ask(AppGraph(RuntimeEnvironment.getApplication()), "افتح المبيعات") { opened += it }
        // The request opens the Sales page exactly once.
        assertEquals(listOf("Sales"), opened)
        assertTrue(lines.last().text.contains("المبيعات"))
    }
}
