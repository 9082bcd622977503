/*
 * Wraps Compose state holders in plain read and write functions and keeps a saved list of chat
 * conversations. persist builds a conversation from the finished chat lines, moves it to the front
 * of the list, trims the list and saves it. newConversation depends on calling persist before
 * clearing the lines and assigning a fresh id. replace swaps a single line by id.
 */
package com.pelbevex.erp.feature.ai

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// Reader and writer functions for the AI screen's remembered state values, plus the
// logic that saves the current chat into the conversation list and starts a new one.

private fun readModels(models: MutableState<List<AiModelOption>>): List<AiModelOption> = models.value

private fun writeModels(models: MutableState<List<AiModelOption>>, list: List<AiModelOption>) {
    models.value = list
}

private fun readModelId(modelId: MutableState<String>): String = modelId.value

private fun writeModelId(modelId: MutableState<String>, s: String) {
    modelId.value = s
}

private fun readLevel(level: MutableState<String>): String = level.value

private fun writeLevel(level: MutableState<String>, s: String) {
    level.value = s
}

private fun readPlusMenu(plusMenu: MutableState<Boolean>): Boolean = plusMenu.value

private fun writePlusMenu(plusMenu: MutableState<Boolean>, z: Boolean) {
    plusMenu.value = z
}

private fun readDraft(draft: MutableState<String>): String = draft.value

private fun writeDraft(draft: MutableState<String>, s: String) {
    draft.value = s
}

private fun readWebSearch(webSearch: MutableState<Boolean>): Boolean = webSearch.value

private fun writeWebSearch(webSearch: MutableState<Boolean>, z: Boolean) {
    webSearch.value = z
}

private fun readVoiceOpen(voiceOpen: MutableState<Boolean>): Boolean = voiceOpen.value

private fun writeVoiceOpen(voiceOpen: MutableState<Boolean>, z: Boolean) {
    voiceOpen.value = z
}

private fun readAgentMode(agentMode: MutableState<Boolean>): Boolean = agentMode.value

private fun writeAgentMode(agentMode: MutableState<Boolean>, z: Boolean) {
    agentMode.value = z
}

private fun readNotice(notice: MutableState<String>): String = notice.value

fun writeNotice(notice: MutableState<String>, s: String) {
    notice.value = s
}

fun persist(
    lines: SnapshotStateList<AiChatLine>,
    session: AiChatSession,
    conversations: SnapshotStateList<AiConversation>,
    prefs: SharedPreferences?
) {
    // An empty chat is never saved, so starting a new conversation with nothing typed adds no
    // entry.
    if (lines.isEmpty()) return
    // Title comes from the first user message, capped at 60 characters.
    val firstUser = lines.firstOrNull { it.fromUser }?.text.orEmpty().take(60)
    // The timestamp is the save time, so saving the same conversation again refreshes it.
    val conv = AiConversation(
        session.conversationId,
        firstUser,
        System.currentTimeMillis(),
        // Final, complete turns only — never a half-streamed placeholder.
        lines.filter { it.done }
    )
    // Removing any entry with the same id before inserting at index 0 keeps ids unique and puts
    // the latest save first; saving B in [A, B, C] gives [B', A, C].
    val existing = conversations.indexOfFirst { it.id == session.conversationId }
    if (existing >= 0) conversations.removeAt(existing)
    conversations.add(0, conv)
    // Trims from the end so at most 40 remain; a new id added to 40 entries drops the last one.
    while (conversations.size > 40) conversations.removeAt(conversations.lastIndex)
    saveConversations(prefs!!, conversations)
}

private fun newConversation(
    lines: SnapshotStateList<AiChatLine>,
    session: AiChatSession,
    conversations: SnapshotStateList<AiConversation>,
    prefs: SharedPreferences?
) {
    // Must run before clear, because persist reads lines; reversing the order would save nothing
    // because of the empty check.
    persist(lines, session, conversations, prefs)
    lines.clear()
    // The next persist uses this id, so it creates a separate entry instead of overwriting the
    // saved one.
    session.conversationId = newId()
}

fun replace(
    lines: SnapshotStateList<AiChatLine>,
    id: String,
    update: (AiChatLine) -> AiChatLine
) {
    // Only the first line with a matching id changes, and an unknown id leaves the list as it is.
    // Index assignment lets the state list notify its readers.
    val i = lines.indexOfFirst { it.id == id }
    if (i >= 0) lines[i] = update(lines[i])
}
