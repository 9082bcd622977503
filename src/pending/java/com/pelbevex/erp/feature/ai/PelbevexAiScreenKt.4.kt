/*
 * Builds the input row of the AI chat screen, made of a draft text field and the action buttons
 * beside it. Both parts read and write the draft through shared MutableState, so what is typed in
 * the field decides which button the actions area shows. The mic button hands off to the voice
 * launcher. The send button passes the current draft, along with the chat's shared lists, settings
 * and services, to send. Otherwise a toggle flips the voice-conversation flag. Mic and send are
 * disabled while the session is busy.
 */
package com.pelbevex.erp.feature.ai

import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.ai.PelbevexWebResearchEngine
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope

/**
 * Accent used for the send button background and the text cursor.
 */
private val AiAccent = Color(0xFF4338CA)

/**
 * Colour of the typed draft text.
 */
private val AiInk = Color(0xFF1F1F1F)

/**
 * Colour of the placeholder and of the mic icon.
 */
private val AiMuted = Color(0xFF5F6368)

/** Draft text field with a placeholder shown while the draft is empty; input is capped at 4000 characters. */
@Composable
private fun PelbevexAiScreenInputField(fieldFocus: FocusRequester, draft: MutableState<String>, focused: MutableState<Boolean>, mod: Modifier) {
    Box(modifier = mod, contentAlignment = Alignment.TopStart) {
        // The placeholder is declared before the field, so the field draws over it at the same
        // top-start corner. It shows only while the draft is empty, not merely blank.
        if (readDraft(draft).isEmpty()) Text("اسأل PELBEVEX", color = AiMuted, fontSize = 16.sp)
        // Each edit is cut to its first 4,000 characters, so pasting 4,500 characters keeps 4,000.
        // Focus changes are copied into the shared focused flag.
        BasicTextField(
            value = readDraft(draft),
            onValueChange = { writeDraft(draft, it.take(4_000)) },
            modifier = Modifier.fillMaxWidth().focusRequester(fieldFocus).onFocusChanged { setFieldFocused(focused, it.isFocused) },
            textStyle = TextStyle(color = AiInk, fontSize = 16.sp, lineHeight = 23.sp),
            maxLines = 6,
            cursorBrush = SolidColor(AiAccent),
        )
    }
}

/** Microphone button, then either the send button (non-blank draft) or the live voice toggle. */
@Composable
private fun PelbevexAiScreenActions(
    session: AiChatSession,
    voiceLanguage: State<String>,
    voice: ManagedActivityResultLauncher<Intent, ActivityResult>,
    lines: SnapshotStateList<AiLine>,
    conversations: SnapshotStateList<AiConversation>,
    prefs: SharedPreferences,
    onNavigate: (String) -> Unit,
    scope: CoroutineScope,
    listState: LazyListState,
    web: PelbevexWebResearchEngine,
    graph: AppGraph,
    main: Handler,
    notice: MutableState<String>,
    draft: MutableState<String>,
    webSearch: MutableState<Boolean>,
    modelId: MutableState<String>,
    level: MutableState<String>,
    agentMode: MutableState<Boolean>,
    voiceOpen: MutableState<Boolean>,
) {
    // The mic lambda is rebuilt only when the language state or the launcher changes, and the
    // notice state is passed through to listen.
    val micAction = remember(voiceLanguage, voice) { { listen(voice, voiceLanguage, notice) } }
    IconButton(
        onClick = micAction, modifier = Modifier.size(42.dp),
        enabled = !session.busy,
    ) { Icon(Icons.Default.Mic, contentDescription = "إدخال صوتي", modifier = Modifier.size(22.dp), tint = AiMuted) }
    // A draft made only of spaces counts as blank, so it shows the voice toggle rather than the
    // send button.
    if (readDraft(draft).isNotBlank()) {
        // The draft is read when the button is pressed, not when the lambda is remembered, so send
        // always receives the latest text.
        val sendAction = remember(session, lines, onNavigate, scope, conversations, prefs, listState, web, graph, main) {
            { val first0 = readDraft(draft); send(session, lines, onNavigate, scope, draft, conversations, prefs, webSearch, listState, web, graph, modelId, level, agentMode, main, first0) }
        }
        FilledIconButton(
            onClick = sendAction, modifier = Modifier.size(44.dp),
            enabled = !session.busy,
            colors = IconButtonDefaults.filledIconButtonColors(containerColor = AiAccent, contentColor = Color.White),
        ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "إرسال", modifier = Modifier.size(22.dp)) }
    } else {
        // Remembered with no keys. It reads the flag at each press and writes its negation, so
        // repeated presses alternate between open and closed.
        val voiceToggle = remember { { setVoiceOpen(voiceOpen, !isVoiceOpen(voiceOpen)) } }
        // The container is dark while voice is open and violet while it is closed.
        FilledIconButton(
            onClick = voiceToggle,
            modifier = Modifier.size(46.dp),
            enabled = false,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = if (isVoiceOpen(voiceOpen)) Color(0xFF202124) else Color(0xFF8B5CF6),
                contentColor = Color.White,
            ),
        ) {
            // The icon and its description follow the same flag: a close icon while open, and a
            // sound-wave icon while closed.
            Icon(
                imageVector = if (isVoiceOpen(voiceOpen)) Icons.Default.Close else Icons.Default.GraphicEq,
                contentDescription = if (isVoiceOpen(voiceOpen)) "إلغاء المحادثة الصوتية" else "محادثة صوتية مباشرة",
                modifier = Modifier.size(23.dp),
            )
        }
    }
}
