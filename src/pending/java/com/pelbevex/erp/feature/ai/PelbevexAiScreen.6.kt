/*
 * Builds the AI feature's plus-menu dropdown items and defines the colours they share. The private
 * composable takes its state as MutableState holders and a SharedPreferences from the caller. It
 * reads those holders to mark the current model, thinking level and agent mode. Every click goes
 * through helper functions that receive the same holders, so the menu keeps no state of its own.
 */
package com.pelbevex.erp.feature.ai

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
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
 * The accent colour tints every leading icon and check mark in the menu; these colours are
 * internal so other files in this module can use them.
 */
internal val AiAccent = Color(0xFF4338CA)
/**
 * AiInk colours the main item text, and AiMuted colours the section headers and secondary notes.
 */
internal val AiInk = Color(0xFF1F1F1F)
internal val AiMuted = Color(0xFF5F6368)

// Contents of the plus menu: ready-made prompts, model choice, thinking level and the agent mode switch.
@Composable
private fun ColumnScope.AiMenuItems(
    suggestions: List<Pair<String, ImageVector>>,
    prefs: SharedPreferences,
    plusMenu: MutableState<Boolean>,
    draft: MutableState<String>,
    models: MutableState<List<AiModelOption>>,
    modelId: MutableState<String>,
    level: MutableState<String>,
    agentMode: MutableState<Boolean>,
) {
    // Section headers are plain Text rather than menu items, so they can't be clicked; each
    // section repeats the same padding and muted style.
    Text(
        text = "طلبات جاهزة",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        color = AiMuted,
        fontSize = 12.sp,
    )
    // remember(text) keeps each click lambda's identity across recompositions and builds a new one
    // only when the suggestion text changes; the icon is decorative, so it has no content
    // description.
    suggestions.forEach { (text, icon) ->
        DropdownMenuItem(
            text = { Text(text) },
            onClick = remember(text) { { applySuggestion(text, plusMenu, draft) } },
            leadingIcon = { Icon(icon, contentDescription = null, tint = AiAccent) },
        )
    }

    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color(0xFFE8EAED))
    Text(
        text = "النموذج",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        color = AiMuted,
        fontSize = 12.sp,
    )
    // Options come from aiModels(models) rather than the raw list, and the selected option is
    // matched by id through selectedModelId(modelId), which is checked both for the bold weight
    // and for the check icon.
    aiModels(models).forEach { option ->
        DropdownMenuItem(
            text = {
                Column {
                    Text(
                        text = option.name,
                        color = AiInk,
                        fontWeight = if (option.id == selectedModelId(modelId)) FontWeight.Bold else FontWeight.Normal,
                    )
                    // An option with a blank note shows only its name line.
                    if (option.note.isNotBlank()) {
                        Text(text = option.note, color = AiMuted, fontSize = 12.sp)
                    }
                }
            },
            onClick = remember(option, prefs) { { selectModel(option, prefs, modelId, plusMenu) } },
            trailingIcon = {
                if (option.id == selectedModelId(modelId)) {
                    Icon(Icons.Default.Check, contentDescription = null, tint = AiAccent)
                }
            },
        )
    }

    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color(0xFFE8EAED))
    Text(
        text = "مستوى التفكير",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        color = AiMuted,
        fontSize = 12.sp,
    )
    // Each entry is destructured into a name and a hint, and the remembered click handler is
    // rebuilt only when the name or prefs change.
    ThinkingLevels.forEach { (name, hint) ->
        DropdownMenuItem(
            text = { thinkingLevelText(name, hint, level) },
            onClick = remember(name, prefs) { { chooseThinkingLevel(name, prefs, level, plusMenu) } },
            trailingIcon = { thinkingLevelCheck(name, level) },
        )
    }

    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color(0xFFE8EAED))
    // Taps are handled by this item's onClick; the Switch has a null onCheckedChange, so it only
    // shows agentModeOn(agentMode).
    DropdownMenuItem(
        text = {
            Column {
                Text(
                    text = "وضع الوكيل",
                    color = AiInk,
                )
                Text(
                    text = "ينفّذ المهام بدل الإرشاد",
                    color = AiMuted,
                    fontSize = 12.sp,
                )
            }
        },
        onClick = remember(prefs) { { toggleAgentMode(prefs, agentMode) } },
        leadingIcon = {
            Icon(
                imageVector = Icons.Filled.AutoAwesome,
                contentDescription = null,
                tint = AiAccent,
            )
        },
        trailingIcon = { Switch(checked = agentModeOn(agentMode), onCheckedChange = null) },
    )
}
