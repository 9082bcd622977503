/*
 * Ends a room on the server, reports the outcome in message, then reloads the live room list.
 */
package com.pelbevex.erp.feature.meetings

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.PelbevexLiveMeeting

private suspend fun endRoomAndNotify(
    graph: AppGraph,
    room: PelbevexLiveMeeting,
    message: MutableState<String?>,
    liveRooms: MutableState<List<PelbevexLiveMeeting>>,
    liveError: MutableState<String?>,
) {
    // On failure the exception's own message is shown, and it may be null. The refresh below runs
    // either way.
    runCatching { graph.meetingsRepository.endRoom(room.meetingCode) }
        .onSuccess { message.value = "انتهى «${room.title}»." }
        .onFailure { message.value = it.message }
    refreshLive(graph, liveRooms, liveError)
}
