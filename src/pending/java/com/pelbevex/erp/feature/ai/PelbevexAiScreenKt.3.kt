/*
 * Builds the chat composer from state owned entirely by the caller: every toggle, menu flag and
 * the draft arrive as MutableState, and the buttons here write to them directly. The text field,
 * web-search toggle and send controls are wrapped in composable lambdas so each can be placed in
 * either layout without repeating its argument list. The `writing` flag picks the layout: compact,
 * with everything on one row, or writing, with the controls on a second row. Sending is delegated
 * to AiSendButton, which receives the session, chat lists, preferences, scope and engine
 * unchanged.
 */
package com.pelbevex.erp.feature.ai

import android.content.SharedPreferences
import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.ai.PelbevexWebResearchEngine
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope

/**
 * Opaque accent tint for the chip avatar, both "+" icons and the web-search toggle while web
 * search is on.
 */
internal val AiAccent = Color(0xFF4338CA)
/**
 * Tint for the web-search toggle while web search is off.
 */
internal val AiMuted = Color(0xFF5F6368)

/**
 * Input area of the AI chat screen: the web-search chip (while web search is on),
 * the text field and its controls. In writing mode the controls move to a second
 * row beneath the field.
 */
@Composable
private fun AiInputArea(writing: Boolean, webSearch: MutableState<Boolean>, fieldFocus: FocusRequester, draft: MutableState<String>, focused: MutableState<Boolean>, session: AiChatSession, voiceLanguage: State<String>, voice: ManagedActivityResultLauncher<Any, Any?>, lines: SnapshotStateList<Any>, conversations: SnapshotStateList<Any>, prefs: SharedPreferences, onNavigate: (String) -> Unit, scope: CoroutineScope, listState: LazyListState, web: PelbevexWebResearchEngine, graph: AppGraph, main: Handler, notice: MutableState<String?>, modelId: MutableState<String>, level: MutableState<String>, agentMode: MutableState<Boolean>, voiceOpen: MutableState<Boolean>, plusMenu: MutableState<Boolean>, suggestions: List<String>, models: MutableState<List<String>>) {
    // Stacks from the top: the optional chip, then the field row, then (in writing mode only) the
    // controls row. Each `writing` check renders only one branch, so the "+" menu and the toggle
    // appear once per composition.
    Column(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // ── Active web-search chip (only when toggled on) ──────────────────
        if (webSearch.value) {
            // Clicking anywhere on the chip clears webSearch. This removes the chip on the next
            // recomposition and returns the toggle to the muted tint. The trailing close icon has
            // no click handler of its own.
            InputChip(
                selected = true,
                onClick = { webSearch.value = false },
                label = { Text("Web search", style = MaterialTheme.typography.labelSmall) },
                avatar = { Icon(Icons.Filled.Public, null, tint = AiAccent, modifier = Modifier.size(16.dp)) },
                trailingIcon = { Icon(Icons.Filled.Close, "Remove", modifier = Modifier.size(16.dp)) },
                modifier = Modifier.padding(horizontal = 5.dp),
            )
        }

        // The text field; the caller supplies its modifier.
        val inputField: @Composable (Modifier) -> Unit = { fieldModifier ->
            AiInputField(fieldFocus, draft, focused, fieldModifier)
        }

        // Toggles web search; disabled while the session is busy.
        val webSearchToggle: @Composable () -> Unit = {
            IconButton(
                onClick = { webSearch.value = !webSearch.value },
                modifier = Modifier.size(42.dp),
                enabled = !session.busy,
            ) {
                // The content description and the tint both follow webSearch.value. Toggling here
                // or dismissing the chip changes them together.
                Icon(
                    Icons.Default.Public,
                    if (webSearch.value) "\u0628\u062d\u062b \u0627\u0644\u0648\u064a\u0628 \u0645\u0641\u0639\u0651\u0644" else "\u0628\u062d\u062b \u0627\u0644\u0648\u064a\u0628",
                    tint = if (webSearch.value) AiAccent else AiMuted,
                )
            }
        }

        // Passes its arguments straight through to AiSendButton. This composable never reads
        // session, lines, conversations, graph or main itself, so a change to AiSendButton's
        // parameters must be matched in this call.
        val sendActions: @Composable () -> Unit = {
            AiSendButton(session, voiceLanguage, voice, lines, conversations, prefs, onNavigate, scope, listState, web, graph, main, notice, draft, webSearch, modelId, level, agentMode, voiceOpen)
        }

        // ── Text field, with the controls on the same row unless writing ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Compact layout: the "+" menu and the toggle sit left of the field, and the send
            // actions sit right, all on one row.
            if (!writing) {
                // ── "+" actions menu ────────────────────────────────────────
                Box(contentAlignment = Alignment.TopStart) {
                    // Only opens the menu. Closing happens through onDismissRequest, or through
                    // AiPlusMenuItems, which also receives plusMenu.
                    IconButton(onClick = { plusMenu.value = true }, modifier = Modifier.size(42.dp)) {
                        Icon(Icons.Filled.Add, "More", tint = AiAccent)
                    }
                    // The enclosing Box anchors the menu at top start, so it drops from the "+"
                    // button. Its width is fixed at 270 dp whatever the row width is.
                    DropdownMenu(
                        expanded = plusMenu.value,
                        onDismissRequest = { plusMenu.value = false },
                        modifier = Modifier.width(270.dp),
                    ) {
                      // Receives draft, models, modelId, level and agentMode as shared state, so
                      // choices made in the menu land in the same values AiSendButton reads.
                      AiPlusMenuItems(
                        suggestions, prefs, plusMenu, draft, models, modelId, level, agentMode,
                      )
                    }
                }
                webSearchToggle()
            }

            // Tapping anywhere on the composer box (label or empty padding)
            // focuses the field so the keyboard opens.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { fieldFocus.requestFocus() }
                    )
                    .heightIn(min = 44.dp).padding(start = if (writing) 10.dp else 5.dp, top = 10.dp, end = if (writing) 10.dp else 5.dp, bottom = if (writing) 4.dp else 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The weight(1f) on the surrounding Box gives the field all the width left after
                // the 42 dp buttons. Horizontal padding is 10 dp in writing mode and 5 dp
                // otherwise. The bottom padding drops to 4 dp in writing mode because the controls
                // row follows.
                inputField(Modifier.fillMaxWidth())
            }

            // Send controls — on this row only when NOT in writing mode
            if (!writing) {
                // Sits after the weighted box, so the send controls are pushed to the row's right
                // edge.
                sendActions()
            }
        }

        // WRITING MODE — the controls sit on their own row beneath the field.
        if (writing) {
            // Writing layout: the field has the whole row above, and the controls move here.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Uses the same plusMenu flag as the compact branch. Since only one branch
                // renders, the flag never drives two menus at once.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { plusMenu.value = true }, modifier = Modifier.size(42.dp)) {
                        Icon(Icons.Filled.Add, "More", tint = AiAccent)
                    }
                    DropdownMenu(
                        expanded = plusMenu.value,
                        onDismissRequest = { plusMenu.value = false },
                        modifier = Modifier.width(270.dp),
                    ) {
                        AiPlusMenuItems(
                            suggestions, prefs, plusMenu, draft, models, modelId, level, agentMode,
                        )
                    }
                }
                // Uses the same toggle lambda as the compact row, so it is likewise disabled while
                // session.busy.
                webSearchToggle()
                // The weighted spacer takes the leftover width, keeping the menu and toggle left
                // and the send actions right.
                Spacer(Modifier.weight(1f))
                // Uses the same send lambda as the compact row, so both layouts send with
                // identical arguments.
                sendActions()
            }
        }
    }
}
