/*
 * Turns picks from the AI screen's menus into Compose state changes. Each handler writes the
 * chosen value into the state it is given and closes the owning menu if there is one. The model,
 * level and agent handlers also save the value to SharedPreferences under a fixed key.
 * LevelOptionRow draws one level entry, in bold and with an accent check mark when its key matches
 * the current level.
 */
package com.pelbevex.erp.feature.ai

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Handlers for the suggestion, model, level and agent controls, and the level option row.

private val AiAccent = Color(0xFF4338CA)
private val AiInk = Color(0xFF1F1F1F)

private fun onSuggestionPicked(
    text: String,
    menuOpen: MutableState<Boolean>,
    draft: MutableState<String>
) {
    menuOpen.value = false
    draft.value = text
}

private fun onModelSelected(
    option: AiModelOption,
    prefs: android.content.SharedPreferences,
    modelId: MutableState<String>,
    menuOpen: MutableState<Boolean>
) {
    modelId.value = option.id
    // apply() saves in the background, so the screen updates at once while the stored id follows.
    prefs.edit().putString("model", option.id).apply()
    menuOpen.value = false
}

private fun onLevelSelected(
    key: String,
    prefs: android.content.SharedPreferences,
    level: MutableState<String>,
    menuOpen: MutableState<Boolean>
) {
    level.value = key
    prefs.edit().putString("level", key).apply()
    menuOpen.value = false
}

private fun onAgentToggle(
    prefs: android.content.SharedPreferences,
    agentModeState: MutableState<Boolean>
) {
    // The new value is computed once, so the state and the saved preference always agree.
    val next = !agentModeState.value
    agentModeState.value = next
    prefs.edit().putBoolean("agent", next).apply()
}

@Composable
private fun LevelOptionRow(
    key: String,
    label: String,
    currentLevel: MutableState<String>,
    onPick: () -> Unit
) {
    // Reading currentLevel.value inside these lambdas makes the row redraw when the level changes.
    DropdownMenuItem(
        text = {
            Text(
                text = label,
                fontWeight = if (key == currentLevel.value) FontWeight.Bold else FontWeight.Normal,
                color = AiInk
            )
        },
        onClick = onPick,
        leadingIcon = {
            if (key == currentLevel.value) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    tint = AiAccent
                )
            }
        }
    )
}
