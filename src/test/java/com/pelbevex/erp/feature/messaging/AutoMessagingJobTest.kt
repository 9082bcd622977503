package com.pelbevex.erp.feature.messaging

import androidx.compose.runtime.mutableStateOf
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Product
import com.pelbevex.stubs.backend.StandIn
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Rules and contacts saved to the server, then the background run queues the due invoice message there. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AutoMessagingJobTest {
    private val standIn = StandIn()
    private val tea = Product("T-1", "شاي", "Tea", "علبة", "", "", 60.0, 100.0, 90.0, 5.0, "6281000000028", false)
    /**
     * Builds an enabled rule whose id is "r-" plus its type, sent on both WhatsApp and e-mail,
     * with a template that fills in the name and the invoice.
     */
    private fun rule(type: String, days: Int = 0) = MsgRule("r-$type", type, true, type, setOf("whatsapp", "email"), days, 3, 2, 0.0, 1, "{الاسم}: {الفاتورة}", "", "")

    @After fun stop() = standIn.stop()

    @Test
    fun newInvoiceMessageIsQueuedOnTheServer() = runBlocking {
        standIn.signUp("msg@acme.example")
        val graph = AppGraph(standIn.context)
        val tenant = graph.authRepository.cachedSessionUser()!!.tenantId!!
        // A cash invoice for one tea; its customer code forms the "c:" key that the contacts map
        // below is keyed by.
        val (invoice, _) = graph.nativeSyncRepository.createSalesInvoice(tenant, null, listOf(tea to 1.0), "نقدي", "cashier", "", emptyMap(), "")
        AutoMessaging.saveRules(graph, listOf(rule("new_invoice")))
        AutoMessaging.saveContacts(graph, mapOf("c:${invoice.customerCode}" to MsgContact(whatsapp = "966500000001")))
        // Messaging is turned on in api mode on the server before the run.
        graph.apiClient.post("/api/v1/messaging/settings", JSONObject().put("enabled", true).put("mode", "api"))

        // Only the first of the three returned values, the count of due messages, is checked.
        val (due, _, _) = AutoMessaging.run(graph, standIn.context, tenant, "أكمي")
        assertEquals(1, due)
        val log = mutableStateOf<List<JSONObject>>(emptyList())
        val queue = mutableStateOf<List<JSONObject>>(emptyList())
        loadAutoMessagingLog(graph, log, queue)
        val queued = queue.value.single()
        // The queue key joins the rule type, the invoice number and the channel; only WhatsApp is
        // queued because the contact has no e-mail.
        assertEquals("966500000001" to "new_invoice:${invoice.invoiceNo}:whatsapp", queued.getString("to") to queued.getString("key"))
        assertTrue(queued.getString("body").endsWith(invoice.invoiceNo))
    }

    @Test
    fun dueRulesSkipOptedOutPartiesAndCapOverdueRounds() = runBlocking {
        val graph = AppGraph(standIn.context)
        // No sign-up here, since due() works only on the snapshot it is given.
        val (paid, s) = graph.nativeSyncRepository.createSalesInvoice("tenant-msg", null, listOf(tea to 1.0), "نقدي", "cashier", "", emptyMap(), "")
        // The paid invoice is copied with an amount still owed and a past due date, so the overdue
        // rule applies.
        val invoice = paid.copy(remainingAmount = 115.0, dueDate = "2026-11-01")
        val snapshot = s.copy(salesInvoices = listOf(invoice))
        val party = "c:${invoice.customerCode}"
        // Five days after the due date.
        val overdueDay = LocalDate.parse("2026-11-06")
        val contacts = mapOf(party to MsgContact(whatsapp = "966500000002"))
        val first = AutoMessaging.due(snapshot, listOf(rule("overdue", 1)), contacts, "أكمي", "", overdueDay)
        // No e-mail address: only the WhatsApp copy; (5 − 1) / 3 gives round 1.
        assertEquals(listOf("overdue:${invoice.invoiceNo}:1:whatsapp"), first.map { it.key })
        // Three days later the same rule yields no message.
        assertTrue(AutoMessaging.due(snapshot, listOf(rule("overdue", 1)), contacts, "", "", overdueDay.plusDays(3)).isEmpty())
        // The same contact marked as opted out yields no message on the first overdue day.
        assertTrue(AutoMessaging.due(snapshot, listOf(rule("overdue", 1)), mapOf(party to MsgContact("966500000002", optOut = true)), "", "", overdueDay).isEmpty())
    }
}
