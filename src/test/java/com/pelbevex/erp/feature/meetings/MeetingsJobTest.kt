/*
 * Drives an audio room from start to end through the repositories the Meetings screen uses. A plan
 * is saved in the sync repository first, then meetingsRepository creates a room tied to the plan's
 * number, lists it, lets a second person join by code, and ends it. The user signed up at the
 * start is the host, which is why the room shows as theirs.
 */
package com.pelbevex.erp.feature.meetings

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.MeetingPlan
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A planned meeting's audio room is started, listed, joined by code and ended, through the repository the Meetings screen calls. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MeetingsJobTest {
    private val standIn = StandIn()

    @After fun stop() = standIn.stop()

    @Test
    fun startJoinAndEndARoomForAPlan() = runBlocking {
        standIn.signUp("host@acme.example")
        val graph = AppGraph(standIn.context)
        val tenant = graph.authRepository.cachedSessionUser()!!.tenantId!!
        val plan = MeetingPlan("MTG-1", "مراجعة الميزانية", "2026-12-16T10:00", 45, "ليلى", "", "مجدول")
        // The save returns a snapshot whose plans list holds the new meeting number.
        assertEquals(listOf("MTG-1"), graph.nativeSyncRepository.saveMeetingPlan(tenant, plan).meetingPlans.map { it.meetingNo })

        // The room lasts 45 + 30 = 75 minutes, is audio only, and is tied to the plan through its
        // meeting number.
        val room = graph.meetingsRepository.createRoom(plan.title, "ليلى", plan.durationMinutes + 30, audioOnly = true, context = plan.meetingNo)
        val live = graph.meetingsRepository.liveRooms().single()
        // An audio-only room lists with kind "audio", and isMine is true for its creator.
        assertEquals(Triple(room.meetingCode, "audio", true), Triple(live.meetingCode, live.kind, live.isMine))
        // The code is padded with spaces and uppercased, yet the join still finds the same room.
        val guest = graph.meetingsRepository.joinRoom(" ${room.meetingCode.uppercase()} ", "عمر")
        assertEquals(room.roomId, guest.roomId)
        // Participants are listed with the host first and then the guest.
        assertEquals(listOf("ليلى", "عمر"), graph.meetingsRepository.liveRooms().single().participantNames)

        graph.meetingsRepository.endRoom(room.meetingCode)
        assertTrue(graph.meetingsRepository.liveRooms().isEmpty())
        // Once the room is ended, joining with its code fails with the invalid-or-ended message.
        assertEquals("رمز الاجتماع غير صحيح أو انتهى.", runCatching { graph.meetingsRepository.joinRoom(room.meetingCode, "عمر") }.exceptionOrNull()?.message)
    }
}
