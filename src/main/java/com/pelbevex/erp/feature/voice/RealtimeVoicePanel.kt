/*
 * The realtime voice assistant's panel, shown full-screen by RealtimeVoiceScreen and as an overlay
 * card inside the assistant chat. A turn, heard by the offline recogniser or typed, first tries the
 * fast live path (/api/v1/ai/live/turn); when that does not match, it goes through the AI gateway.
 * The answer and its card are shown and spoken through LiveTalkVoice, and both sides of the turn
 * are reported through onUserTranscript / onAssistantTranscript. An answer that carries a
 * navigation route opens it through onNavigate (openRouteKey keys).
 */
package com.pelbevex.erp.feature.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.ai.AiHistoryMessage
import com.pelbevex.erp.ai.AiLiveCard
import com.pelbevex.erp.ai.AiRequest
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.storefront.voice.PelbevexPrivateSpeechRecognizer
import kotlinx.coroutines.launch

/**
 * [embedded] draws the panel as a rounded card over another screen; [autoListen] starts the
 * recogniser as soon as the panel opens.
 */
@Composable
fun RealtimeVoicePanel(
    graph: AppGraph,
    onClose: () -> Unit,
    onNavigate: (String) -> Unit,
    modifier: Modifier,
    embedded: Boolean,
    autoListen: Boolean,
    sessionConversationId: String,
    onUserTranscript: (String) -> Unit,
    onAssistantTranscript: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val voiceHistory = remember { mutableStateListOf<AiHistoryMessage>() }
    val card = remember { mutableStateOf<AiLiveCard?>(null) }
    val state = remember { mutableStateOf(LiveState.Idle) }
    val voiceNote = remember { mutableStateOf("") }
    val draft = remember { mutableStateOf("") }
    val voice = remember { LiveTalkVoice(graph.liveTalkClient) }

    // Nothing runs for a blank message or while a turn is Thinking. The panel switches to Speaking
    // once the answer arrives, so a new turn started during playback passes this check and
    // launches alongside the one still speaking.
    fun turn(text: String) {
        val message = text.trim()
        if (message.isBlank() || state.value == LiveState.Thinking) return
        // The history is copied before the user's message is appended, so the message travels only
        // as the request's own text. For example, after one exchange the history holds 2 entries,
        // and the third message is sent separately from them.
        val history = voiceHistory.toList()
        voiceHistory += AiHistoryMessage("user", message)
        onUserTranscript(message)
        state.value = LiveState.Thinking
        scope.launch {
            val tenantId = graph.authRepository.cachedSessionUser()?.tenantId
            // The live path is tried first, and a null from it sends the turn to the gateway. A
            // gateway failure shows its message, cut to 120 characters, and leaves answer null.
            val answer = graph.liveClient.turn(sessionConversationId, message)
                ?: graph.aiGateway.chat(AiRequest(sessionConversationId, message, tenantId, history, currentModule = "RealtimeVoice", currentPage = "RealtimeVoice"))
                    .onFailure { voiceNote.value = it.message.orEmpty().take(120) }
                    .getOrNull()
            // When both paths give nothing, the turn ends in Error and the user's message stays in
            // voiceHistory without a reply.
            if (answer == null) {
                state.value = LiveState.Error
                return@launch
            }
            // The answer is recorded and reported before the route check, so a navigating answer
            // still reaches the transcript and the history.
            voiceHistory += AiHistoryMessage("assistant", answer.message)
            onAssistantTranscript(answer.message)
            // The card is replaced on every answer, so an answer without a card clears the
            // previous one.
            card.value = answer.card
            // A blank route counts as no route. A real route sets the panel to Idle and opens the
            // route without speaking the answer.
            answer.navigationRoute?.takeIf { it.isNotBlank() }?.let { route ->
                state.value = LiveState.Idle
                onNavigate(route)
                return@launch
            }
            state.value = LiveState.Speaking
            // Synthesis and playback share one runCatching, so a failure in either gives the same
            // note. The panel goes back to Idle on the next line either way.
            runCatching { voice.play(voice.synthesize(PelbevexArabicSpeechNormalizer.normalize(answer.message)).wav) }
                .onFailure { voiceNote.value = "تعذر نطق الرد: ${it.message.orEmpty().take(80)}" }
            state.value = LiveState.Idle
        }
    }

    // The recogniser is remembered so that one instance lives across recompositions. Its final
    // text enters turn, just as the typed draft does.
    val ears = remember {
        PelbevexPrivateSpeechRecognizer(
            context,
            conversationalMode = true,
            onReady = { state.value = LiveState.Listening },
            onSpeechStarted = {},
            onSpeechEnded = {},
            onAmplitude = {},
            onFinal = { heard -> turn(heard) },
            onFailure = { message, _ -> voiceNote.value = message; state.value = LiveState.Idle },
        )
    }
    // The effect is keyed on autoListen, so it runs again when the flag changes. A false value
    // starts nothing, but it does not stop a recogniser that is already listening.
    LaunchedEffect(autoListen) {
        if (autoListen) {
            state.value = LiveState.Listening
            ears.start()
        }
    }
    // On leaving composition, the recogniser is destroyed and any playing voice is stopped.
    DisposableEffect(Unit) {
        onDispose {
            ears.destroy()
            voice.stop()
        }
    }

    // The embedded card gets a 28 dp rounded shape with 6 dp elevation. The full-screen panel is a
    // flat rectangle.
    Surface(modifier, shape = if (embedded) RoundedCornerShape(28.dp) else RectangleShape, tonalElevation = if (embedded) 6.dp else 0.dp) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(state.value.title.ifBlank { voiceNote.value })
            // The note gets its own line except in Error, so an Error turn shows its note only
            // where the title falls back to it.
            if (voiceNote.value.isNotBlank() && state.value != LiveState.Error) Text(voiceNote.value)
            card.value?.let { c ->
                Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    // The value and unit are appended only when present, and the unit only
                    // together with a value. For example, title Sales, value 1200 and unit SAR
                    // give "Sales : 1200 SAR", and a null value gives "Sales" alone.
                    Text(c.title + (c.value?.let { " : $it" + (c.unit?.let { u -> " $u" } ?: "") } ?: ""))
                    c.subtitle?.let { Text(it) }
                    c.rows.forEach { row -> Text("${row.label}: ${row.value}") }
                    // Opening a card's route uses the same onNavigate as an answer's route.
                    c.route?.let { route -> TextButton(onClick = { onNavigate(route) }) { Text("فتح") } }
                }
            }
            OutlinedTextField(value = draft.value, onValueChange = { draft.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("تحدث أو اكتب") })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { turn(draft.value); draft.value = "" }) { Text("إرسال") }
                Button(onClick = { state.value = LiveState.Listening; ears.start() }) { Text("تحدث") }
                // Close appears only when embedded. A full-screen panel is left through the host
                // screen instead.
                if (embedded) TextButton(onClick = onClose) { Text("إغلاق") }
            }
        }
    }
}
