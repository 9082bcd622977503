package com.pelbevex.erp.feature.profile

import androidx.compose.runtime.mutableStateOf
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The owner sets the mail domain, adds a work mailbox, sends a message to it and reads it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CompanyMailTest {
    private val standIn = StandIn()

    @After fun stop() = standIn.stop()

    @Test
    fun createMailboxThenSendAndRead() = runBlocking {
        standIn.signUp("owner@acme.example")
        val graph = AppGraph(standIn.context)
        val data = mutableStateOf<JSONObject?>(null)
        val problem = mutableStateOf<String?>(null)
        val err = mutableStateOf<String?>(null)
        coroutineScope { addMailDomain(graph, mutableStateOf("acme"), mutableStateOf(true), this, data, problem, err) }
        val adding = mutableStateOf(true)
        coroutineScope { createMailBox(graph, mutableStateOf("sales"), mutableStateOf("Sales"), mutableStateOf(""), adding, this, data, problem, err) }
        assertNull(err.value)
        assertFalse(adding.value)
        val box = data.value!!.getJSONArray("boxes").getJSONObject(0).getString("address")
        // The mailbox name sales under domain acme gives this address.
        assertEquals("sales@acme.workmail.example", box)

        // Sent from the box to itself, so it lands in the same inbox.
        val id = sendCompanyMail(graph, box, box, "", "Hello", "First line")
        assertTrue(id.isNotBlank())
        val myId = graph.authRepository.cachedSessionUser()!!.id
        coroutineScope { loadMail(this, graph, { data.value = it }, { problem.value = it }) }
        // Mails in the inbox folder for this user, matched by the id that sending returned.
        val mail = mailsIn(data.value, myId, "inbox").single { it.id == id }
        assertEquals("First line", mail.body)
        assertFalse(mail.read)
        coroutineScope { markMailAsRead(graph, mail, this, data, problem) }
        assertTrue(mailsIn(data.value, myId, "inbox").single { it.id == id }.read)
    }
}
