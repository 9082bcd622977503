/*
 * Builds the click handler for a meeting plan row. A plan in the Live state is joined by its
 * meeting code, and any other state starts the meeting from the plan. Both paths share the
 * screen's busy, message, session and lobby state, so one handler feeds either flow.
 */
package com.pelbevex.erp.feature.meetings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.PelbevexMeetingSession
import com.pelbevex.erp.data.model.MeetingPlan
import kotlinx.coroutines.CoroutineScope

private fun startOrJoinPlanAction(
    state: PlanState,
    scope: CoroutineScope,
    row: MeetingPlan,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    graph: AppGraph,
    displayName: String,
    sessionAudioOnly: MutableState<Boolean>,
    showLobby: MutableState<Boolean>,
    activeSession: MutableState<PelbevexMeetingSession?>,
    meetingCode: MutableState<String>,
    hostedMeetingCodes: SnapshotStateList<String>,
    cachedCompanyId: String,
    plans: MutableState<List<MeetingPlan>>,
): () -> Unit = {
    if (state == PlanState.Live) {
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
            row.meetingCode,
        )
    } else {
        // Starting always asks for a full meeting with audioOnly false. It also passes
        // hostedMeetingCodes, the company id and plans, which the join path does not use.
        startMeeting(
            scope,
            busy,
            displayName,
            message,
            graph,
            hostedMeetingCodes,
            cachedCompanyId,
            plans,
            sessionAudioOnly,
            showLobby,
            activeSession,
            plan = row,
            audioOnly = false,
        )
    }
}
