package com.pelbevex.erp.feature.support

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Contact the company: a ticket is sent and listed back for its sender only, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ContactCompanyJobTest {
    private val standIn = StandIn()

    @After fun stop() = standIn.stop()

    @Test
    fun ticketIsSentThenListed() = runBlocking {
        standIn.signUp("owner@acme.example")
        val graph = AppGraph(standIn.context)
        val sent = sendTicket(graph, "question", "  كيف أصدر فاتورة؟ ")
        assertEquals(listOf("question", "كيف أصدر فاتورة؟", "new"), listOf(sent.kind, sent.message, sent.status))
        assertEquals(sent, loadTickets(graph).single())
        // Three spaces trim to nothing, so the send is expected to throw rather than store an
        // empty ticket.
        assertTrue(runCatching { sendTicket(graph, "problem", "   ") }.isFailure)
    }
}
