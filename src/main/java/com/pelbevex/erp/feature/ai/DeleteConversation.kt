/*
 * Builds a delete handler that drops every conversation sharing the target's id, saves the
 * remaining list, and resets the chat when the open conversation is the one removed.
 */
package com.pelbevex.erp.feature.ai

import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Lambda body for the chat-drawer "delete conversation" button; starts a fresh
 *  conversation when the open one is deleted. */
internal fun DeleteConversation(
    conversations: SnapshotStateList<AiConversation>,
    prefs: SharedPreferences?,
    conversation: AiConversation,
    session: AiChatSession,
    lines: SnapshotStateList<AiChatLine>
) : () -> Unit {
    return {
        conversations.removeAll(SameConversation(conversation))
        // Requires non-null prefs, because a null value throws here.
        saveConversations(prefs!!, conversations)
        if (conversation.id == session.conversationId) {
            lines.clear()
            session.conversationId = newId()
        }
    }
}
