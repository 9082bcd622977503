/*
 * Returns a click handler that shares a room's meeting code together with its title.
 */
package com.pelbevex.erp.feature.meetings

import android.content.Context
import com.pelbevex.erp.data.PelbevexLiveMeeting

private fun shareRoomCodeAction(context: Context, room: PelbevexLiveMeeting): () -> Unit = {
    shareMeetingCode(context, room.meetingCode, room.title)
}
