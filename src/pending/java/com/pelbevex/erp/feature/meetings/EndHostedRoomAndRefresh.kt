/*
 * Ends a hosted meeting room on the server when the rules allow, then reloads the live room list
 * into the shared liveRooms and liveError state.
 */
package com.pelbevex.erp.feature.meetings

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.PelbevexLiveMeeting
import com.pelbevex.erp.data.PelbevexMeetingSession

private suspend fun endHostedRoomAndRefresh(
    hosted: Boolean,
    endForAll: Boolean,
    peerCount: Int,
    graph: AppGraph,
    session: PelbevexMeetingSession,
    liveRooms: MutableState<List<PelbevexLiveMeeting>>,
    liveError: MutableState<String?>,
) {
    // The room is closed on the server only by its host, and only when ending for everyone or nobody else is left.
    if (hosted && (endForAll || peerCount <= 1)) {
        // runCatching discards any failure from endRoom, so the refresh below still runs. For
        // example, a host alone with peerCount 1 closes the room, but with 3 peers and no
        // endForAll it stays open.
        runCatching { graph.meetingsRepository.endRoom(session.meetingCode) }
    }
    refreshLive(graph, liveRooms, liveError)
}
