/*
 * Returns a handler that only records the room in endingRoom, and nothing is ended here.
 */
package com.pelbevex.erp.feature.meetings

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.PelbevexLiveMeeting

private fun endRoomAction(room: PelbevexLiveMeeting, endingRoom: MutableState<PelbevexLiveMeeting?>): () -> Unit = {
    endingRoom.value = room
}
