/*
 * Keeps the assistant chat state in a process-wide object, so it survives leaving the screen. It
 * holds the visible lines, the saved conversations, the current conversation id and the busy flag,
 * all as Compose state that recomposes its readers when changed. Call attach with the preferences
 * before relying on conversations, since that is the only place they are filled.
 */
package com.pelbevex.erp.feature.ai

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The chat state that outlives the screen showing it. */
internal object AiChatSession {
    /**
     * Outlives the composition, so a reply still computing when the user leaves the screen can finish.
     * [SupervisorJob], so one failed turn does not take the scope and every later turn with it.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val lines = mutableStateListOf<AiChatLine>()

    /** Every chat kept on this device. Loaded once, on first attach. */
    val conversations = mutableStateListOf<AiConversation>()

    /** Stays the same while the screen is merely left, so coming back finds the conversation intact. */
    var conversationId by mutableStateOf(newId())
    var busy by mutableStateOf(false)
    /**
     * Guards attach so that repeated calls do not append the saved chats a second time.
     */
    private var loaded = false

    /** Reads the saved chats the first time the screen asks. */
    fun attach(prefs: SharedPreferences): AiChatSession {
        if (!loaded) {
            conversations.addAll(loadConversations(prefs))
            loaded = true
        }
        return this
    }
}
