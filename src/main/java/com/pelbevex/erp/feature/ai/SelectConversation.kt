/*
 * Builds a click handler that swaps the shared chat lines and session id over to another
 * conversation, then closes the drawer without blocking the click.
 */
package com.pelbevex.erp.feature.ai

import android.content.SharedPreferences
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lambda body for the chat-drawer "open conversation" row click. */
internal fun SelectConversation(
    lines: SnapshotStateList<AiChatLine>,
    conversation: AiConversation,
    session: AiChatSession,
    scope: CoroutineScope,
    conversations: SnapshotStateList<AiConversation>,
    prefs: SharedPreferences?,
    drawer: DrawerState
) : () -> Unit {
    return {
        // Runs before clearing, so persist still receives the outgoing conversation's lines.
        persist(lines, session, conversations, prefs)
        lines.clear()
        lines.addAll(conversation.lines)
        session.conversationId = conversation.id
        // Closing suspends, so it runs in a launched coroutine.
        scope.launch { CloseDrawerFromConversation(drawer) }
    }
}
