/*
 * Binds the panel's voice-turn handler to every dependency and state holder it uses, giving a
 * (String) -> Unit that can be passed to whatever delivers user transcripts. Each call gives
 * realtimeVoicePanelHandleVoiceTurn the same captured objects, with the transcript last.
 * Successive turns therefore share one set of MutableState, MutableLongState and Job holders.
 * Plain values such as sessionConversationId and context are fixed at construction, so a different
 * conversation id needs a new instance. The class is internal, so only code in this module can
 * build it.
 */
package com.pelbevex.erp.feature.voice

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.ai.AiHistoryMessage
import com.pelbevex.erp.ai.AiLiveCard
import com.pelbevex.erp.ai.PelbevexVoiceCoreSession
import com.pelbevex.erp.ai.PelbevexWebResearchEngine
import com.pelbevex.erp.ai.ConversationActionDraftSummary
import com.pelbevex.erp.ai.ConversationActionTurnResponse
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Reference to the panel's voice-turn handler, bound to all captured panel state; takes the transcript. */
internal class HandleVoiceTurnReference(
    private val graph: AppGraph,
    private val voiceLanguageAdapter: PelbevexVoiceLanguageAdapter,
    private val onUserTranscript: (String) -> Unit,
    private val neuralVoice: PelbevexNeuralVoiceEngine,
    private val latencyTracker: VoiceTurnLatencyTracker,
    private val scope: CoroutineScope,
    private val closed: MutableState<Boolean>,
    private val muted: MutableState<Boolean>,
    private val speechLoop: MutableState<PelbevexNativeSpeechLoop>,
    private val latestUserTranscript: MutableState<String>,
    private val latestAssistantTranscript: MutableState<String>,
    private val liveCard: MutableState<AiLiveCard>,
    private val voiceTurnEndedAt: MutableLongState,
    private val aiReplyReadyAt: MutableLongState,
    private val voiceUiState: MutableState<String>,
    private val voiceUiMessage: MutableState<String>,
    private val activeStreamingSpeechCancel: MutableState<() -> Unit>,
    private val pendingSpeechChunks: MutableState<List<String>>,
    private val pendingSpeechText: MutableState<String>,
    private val activeVoiceJob: MutableState<Job?>,
    private val activeStatusJob: MutableState<Job?>,
    private val bargeInMonitor: MutableState<PelbevexBargeInMonitor>,
    private val voiceRequestSerial: MutableLongState,
    private val speechEndpointAt: MutableLongState,
    private val voiceErpActionRouter: PelbevexVoiceErpActionRouter,
    private val sessionConversationId: String,
    private val webResearchEngine: PelbevexWebResearchEngine,
    private val mainHandler: Handler,
    private val context: Context,
    private val voiceCoreSession: MutableState<PelbevexVoiceCoreSession?>,
    private val pendingNavigation: MutableState<String?>,
    private val pendingSpeechTurnSerial: MutableLongState,
    private val activeVoiceActionDrafts: MutableState<List<ConversationActionDraftSummary>>,
    private val onActionResponse: (ConversationActionTurnResponse) -> Unit,
    private val voiceHistory: MutableState<List<AiHistoryMessage>>,
    private val neuralVoiceReady: MutableState<Boolean>,
    private val utteranceStarted: MutableState<Boolean>,
    private val activeUtteranceId: MutableState<String>,
    private val activeUtterancePrefix: MutableState<String>,
    private val onAssistantTranscript: (String) -> Unit,
    private val onNavigate: (String) -> Unit,
    private val neuralVoiceFailed: MutableState<Boolean>
) : (String) -> Unit {
    // The call passes 42 captured values and then the transcript, all by position. Many neighbours
    // share a type. Examples are the MutableState<Job?> pair activeVoiceJob and activeStatusJob,
    // and the MutableLongState group voiceTurnEndedAt, aiReplyReadyAt, voiceRequestSerial,
    // speechEndpointAt and pendingSpeechTurnSerial. Others are the MutableState<Boolean> flags
    // closed, muted, neuralVoiceReady, utteranceStarted and neuralVoiceFailed, and the (String) ->
    // Unit callbacks onUserTranscript, onAssistantTranscript and onNavigate. Swapping two of these
    // still compiles but hands the handler the wrong state or callback. A new field must go here
    // at its parameter's position in the handler.
    override fun invoke(p1: String) = realtimeVoicePanelHandleVoiceTurn(
        graph,
        voiceLanguageAdapter,
        onUserTranscript,
        neuralVoice,
        latencyTracker,
        scope,
        closed,
        muted,
        speechLoop,
        latestUserTranscript,
        latestAssistantTranscript,
        liveCard,
        voiceTurnEndedAt,
        aiReplyReadyAt,
        voiceUiState,
        voiceUiMessage,
        activeStreamingSpeechCancel,
        pendingSpeechChunks,
        pendingSpeechText,
        activeVoiceJob,
        activeStatusJob,
        bargeInMonitor,
        voiceRequestSerial,
        speechEndpointAt,
        voiceErpActionRouter,
        sessionConversationId,
        webResearchEngine,
        mainHandler,
        context,
        voiceCoreSession,
        pendingNavigation,
        pendingSpeechTurnSerial,
        activeVoiceActionDrafts,
        onActionResponse,
        voiceHistory,
        neuralVoiceReady,
        utteranceStarted,
        activeUtteranceId,
        activeUtterancePrefix,
        onAssistantTranscript,
        onNavigate,
        neuralVoiceFailed,
        p1
    )
}
