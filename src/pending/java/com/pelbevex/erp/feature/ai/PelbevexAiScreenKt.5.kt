/*
 * Builds the body of a dropdown menu with four sections separated by dividers: ready-made
 * suggestions, model options, thinking levels and an agent-mode row. All state arrives as
 * MutableState holders plus a SharedPreferences instance, and the composable only reads it to pick
 * labels, bold text, checkmarks and the switch position. Every click goes to a separate handler
 * function. Each handler receives the plusMenu holder along with the state it acts on.
 */
package com.pelbevex.erp.feature.ai

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Internal so other files in the same module can use these accent, ink and muted tones.
 */
internal val AiAccent = Color(0xFF4338CA)
internal val AiInk = Color(0xFF1F1F1F)
internal val AiMuted = Color(0xFF5F6368)

// Dropdown content listing the suggestions, the model choices, the thinking levels and the agent-mode switch.
@Composable
private fun pelbevexAiMenuContent(
    dropdownMenu: ColumnScope,
    suggestions: List<Pair<String, ImageVector>>,
    prefs: SharedPreferences,
    plusMenu: MutableState<Boolean>,
    draft: MutableState<String>,
    models: MutableState<List<AiModelOption>>,
    modelId: MutableState<String>,
    level: MutableState<String>,
    agentMode: MutableState<Boolean>
) {
    Text("طلبات جاهزة", modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), fontSize = 12.sp, color = AiMuted)
    suggestions.forEach { (title, icon) ->
        val onClick = remember(title) { { onSuggestionClick(title, plusMenu, draft) } }
        DropdownMenuItem(
            text = { Text(title) },
            onClick = onClick,
            leadingIcon = { Icon(icon, contentDescription = null, tint = AiAccent) }
        )
    }

    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color(0xFFE8EAED))
    Text("النموذج", modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), fontSize = 12.sp, color = AiMuted)
    // Rows come from modelOptions(models) rather than from models.value directly.
    modelOptions(models).forEach { option ->
        val onClick = remember(option, prefs) { { onModelClick(option, prefs, modelId, plusMenu) } }
        DropdownMenuItem(
            text = {
                Column {
                    // The name is bold when option.id equals selectedModelId(modelId). The
                    // trailing check uses the same comparison, so both mark the same row.
                    Text(
                        option.name,
                        color = AiInk,
                        fontWeight = if (option.id == selectedModelId(modelId)) FontWeight.Bold else FontWeight.Normal
                    )
                    // A blank or whitespace-only note hides the second line, leaving only the
                    // name.
                    if (option.note.isNotBlank()) {
                        Text(option.note, fontSize = 12.sp, color = AiMuted)
                    }
                }
            },
            onClick = onClick,
            trailingIcon = {
                if (option.id == selectedModelId(modelId)) {
                    Icon(Icons.Default.Check, contentDescription = null, tint = AiAccent)
                }
            }
        )
    }

    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color(0xFFE8EAED))
    Text("مستوى التفكير", modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), fontSize = 12.sp, color = AiMuted)
    // Each pair is split into label and value. The click handler and the trailing check receive
    // only the label, while the text composable also gets the value.
    ThinkingLevels.forEach { (label, value) ->
        val onClick = remember(label, prefs) { { onThinkingLevelClick(label, prefs, level, plusMenu) } }
        DropdownMenuItem(
            text = { thinkingLevelLabel(label, value, level) },
            onClick = onClick,
            trailingIcon = { thinkingLevelCheck(label, level) }
        )
    }

    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color(0xFFE8EAED))
    // Keyed on prefs alone, so the captured agentMode holder is not refreshed if a different
    // holder is passed later.
    val onAgentToggle = remember(prefs) { { onAgentModeToggle(prefs, agentMode) } }
    // The Switch has onCheckedChange set to null, so it only shows agentModeEnabled(agentMode).
    // Toggling happens through the row's onClick.
    DropdownMenuItem(
        text = { Text("تشغيل واجهات الأدمن") },
        onClick = onAgentToggle,
        leadingIcon = {
            Icon(Icons.Default.Build, contentDescription = null, tint = AiAccent)
        },
        trailingIcon = {
            Switch(
                checked = agentModeEnabled(agentMode),
                onCheckedChange = null
            )
        }
    )
}
