/*
 * Checks the assistant's chat history actions on one AiChatSession attached to the shared
 * preferences. SelectConversation saves the open chat and loads the chosen one, DeleteConversation
 * removes it and starts a new chat, CopyReply puts a reply on the clipboard, and ShareReply opens
 * a share chooser. Each action is built with the state it touches and then invoked with (); the
 * saved list is read back with loadConversations from the same preferences.
 */
package com.pelbevex.erp.feature.ai

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Switching saves the open chat and shows the chosen one; deleting it starts afresh; a reply is copied or shared. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AssistantConversationsTest {
    @Test
    fun switchDeleteCopyAndShare() {
        val context = RuntimeEnvironment.getApplication()
        // The same preferences file that the session and loadConversations read.
        val prefs = context.getSharedPreferences("pelbevex_ai_home", 0)
        // Lines and conversations are cleared so that state saved earlier does not leak into this
        // test.
        val session = AiChatSession.attach(prefs).apply { lines.clear(); conversations.clear() }
        // The handler swallows exceptions from coroutines launched in this scope, so they do not
        // fail the test thread.
        val scope = CoroutineScope(Job() + CoroutineExceptionHandler { _, _ -> })
        val drawer = DrawerState(DrawerValue.Open)
        // The id of the chat that is open before switching.
        val open = session.conversationId
        session.lines += listOf(AiChatLine("1", true, "كم المبيعات؟"), AiChatLine("2", false, "ألف ريال"))
        val other = AiConversation("c2", "سؤال آخر", 1L, listOf(AiChatLine("3", true, "سؤال آخر")))
        session.conversations += other
        // Switching saves the open chat to prefs and puts the chosen chat's lines into
        // session.lines.
        SelectConversation(session.lines, other, session, scope, session.conversations, prefs, drawer)()
        assertEquals(listOf("سؤال آخر"), session.lines.map { it.text })
        // The saved chat is titled after its first user line.
        assertEquals("كم المبيعات؟", loadConversations(prefs).single { it.id == open }.title)
        // Deleting the chat that is now open empties the lines and gives the session a new id.
        DeleteConversation(session.conversations, prefs, other, session, session.lines)()
        assertTrue(session.lines.isEmpty())
        assertNotEquals("c2", session.conversationId)
        // Only the first chat remains saved.
        assertEquals(listOf(open), loadConversations(prefs).map { it.id })
        val reply = AiChatLine("2", false, "ألف ريال")
        val notice = mutableStateOf<String?>(null)
        // The copy puts the reply text on the clipboard and sets a notice.
        CopyReply(context, reply, notice)()
        assertEquals("ألف ريال", context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("نُسخت الإجابة", notice.value)
        // A real activity is needed so the share intent can be started and then read from its
        // shadow.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        ShareReply(screen, reply)()
        val chooser = shadowOf(screen).nextStartedActivity
        // The chooser wraps the send intent in EXTRA_INTENT, and that intent carries the reply
        // text.
        assertEquals("ألف ريال", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }
}
