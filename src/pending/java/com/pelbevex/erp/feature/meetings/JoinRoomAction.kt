/*
 * Builds a click handler that joins an existing live room. It passes that room's code and
 * audio-only flag to joinWithCode along with the screen's shared busy, message, session and lobby
 * state.
 */
package com.pelbevex.erp.feature.meetings

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.PelbevexLiveMeeting
import com.pelbevex.erp.data.PelbevexMeetingSession
import kotlinx.coroutines.CoroutineScope

/**
 * Nothing runs until the returned lambda is invoked, and each invocation calls joinWithCode again.
 */
private fun joinRoomAction(
    scope: CoroutineScope,
    room: PelbevexLiveMeeting,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    graph: AppGraph,
    displayName: String,
    sessionAudioOnly: MutableState<Boolean>,
    showLobby: MutableState<Boolean>,
    activeSession: MutableState<PelbevexMeetingSession?>,
    meetingCode: MutableState<String>,
): () -> Unit = {
    joinWithCode(
        scope,
        busy,
        message,
        graph,
        displayName,
        sessionAudioOnly,
        showLobby,
        activeSession,
        meetingCode,
        room.meetingCode,
        room.audioOnly,
    )
}
