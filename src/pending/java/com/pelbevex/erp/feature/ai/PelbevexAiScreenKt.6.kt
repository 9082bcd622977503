/*
 * Turns picks in the AI chat menus and voice sheet into state changes through setter lambdas
 * passed in by the caller, so none of these functions holds state itself. Model, level and agent
 * choices are also stored in SharedPreferences under the keys model, level and agent. Menu picks
 * close the plus menu once the value is applied.
 */
package com.pelbevex.erp.feature.ai

import android.content.SharedPreferences
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Click handlers and item content for the AI chat menus (suggestions, model, level and
// agent switches) and the navigation handler of the voice sheet.
internal val AiAccent = Color(0xFF4338CA)
internal val AiInk = Color(0xFF1F1F1F)

/**
 * Closes the menu before filling the draft. The chosen suggestion replaces the draft text rather
 * than being appended to it.
 */
private fun pickSuggestion(
    value: String,
    setPlusOpen: (Boolean) -> Unit,
    setDraft: (String) -> Unit,
) {
    setPlusOpen(false)
    setDraft(value)
}

private fun pickModel(
    option: AiModelOption,
    prefs: SharedPreferences,
    setModelId: (String) -> Unit,
    setPlusOpen: (Boolean) -> Unit,
) {
    setModelId(option.id)
    // apply() updates the in-memory preferences at once and writes them to disk in the background,
    // so the click is never blocked on storage.
    prefs.edit().putString("model", option.id).apply()
    setPlusOpen(false)
}

// Level item label, bold when it is the selected level.
@Composable
private fun LevelLabel(
    key: String,
    label: String,
    currentLevel: () -> String,
) {
    Text(
        text = label,
        color = AiInk,
        fontWeight = if (key == currentLevel()) FontWeight.Bold else FontWeight.Normal,
    )
}

// Check mark shown next to the selected level.
@Composable
private fun LevelCheck(
    key: String,
    currentLevel: () -> String,
) {
    if (key == currentLevel()) {
        Icon(Icons.Default.Check, contentDescription = null, tint = AiAccent)
    }
}

/**
 * Mirrors pickModel. The composables above compare their key with currentLevel on every
 * composition, so after setLevel the bold label and check mark move to the new item.
 */
private fun pickLevel(
    key: String,
    prefs: SharedPreferences,
    setLevel: (String) -> Unit,
    setPlusOpen: (Boolean) -> Unit,
) {
    setLevel(key)
    prefs.edit().putString("level", key).apply()
    setPlusOpen(false)
}

private fun toggleAgent(
    prefs: SharedPreferences,
    setAgentMode: (Boolean) -> Unit,
    isAgentMode: () -> Boolean,
) {
    setAgentMode(!isAgentMode())
    // The getter is read again after the setter, so the stored flag is whatever isAgentMode
    // reports once the flip has been applied.
    prefs.edit().putBoolean("agent", isAgentMode()).apply()
}

private fun navigateTo(
    onNavigate: (String) -> Unit,
    setVoiceSheet: (Boolean) -> Unit,
    lines: SnapshotStateList<AiChatLine>,
    session: AiChatSession,
    conversations: SnapshotStateList<AiConversation>,
    prefsSafe: SharedPreferences,
    onRoute: String,
) {
    setVoiceSheet(false)
    // The chat is handed to persist before onNavigate runs, so the lines and conversations are
    // saved before the route changes.
    persist(lines, session, conversations, prefsSafe)
    onNavigate(onRoute)
}
