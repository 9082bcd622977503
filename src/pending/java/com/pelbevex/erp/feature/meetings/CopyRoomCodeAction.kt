/*
 * Wraps copyMeetingCode in a click handler bound to one room's meeting code.
 */
package com.pelbevex.erp.feature.meetings

import android.content.Context
import com.pelbevex.erp.data.PelbevexLiveMeeting

private fun copyRoomCodeAction(context: Context, room: PelbevexLiveMeeting): () -> Unit = {
    copyMeetingCode(context, room.meetingCode)
}
