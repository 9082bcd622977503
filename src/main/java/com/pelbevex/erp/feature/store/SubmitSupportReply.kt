/*
 * Posts a new status and reply for one ticket, swaps the returned ticket into the shown list,
 * clears the opened ticket, and calls done with null on success or a message on failure.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/** Saves a status + reply to one ticket, then updates the list. */
private suspend fun submitSupportReply(
    graph: AppGraph,
    path: String,
    ticket: SupportTicket,
    status: String,
    reply: String,
    done: (String?) -> Unit,
    tickets: MutableState<List<SupportTicket>>,
    opened: MutableState<SupportTicket?>
) {
    runCatching {
        // Encoding keeps an id containing slashes or spaces as a single path segment.
        val encoded = URLEncoder.encode(ticket.ticketId, StandardCharsets.UTF_8.name()).replace("+", "%20")
        graph.apiClient.post(
            "$path/$encoded",
            JSONObject().put("status", status).put("reply", reply)
        ).body
    }.onSuccess { body ->
        val updated = SupportTicket.fromJson(body)
        // If no ticketId matches, the list stays unchanged.
        tickets.value = tickets.value.map { if (it.ticketId == updated.ticketId) updated else it }
        opened.value = null
        done(null)
    }.onFailure { done("تعذر الحفظ. حاول مرة أخرى.") }
}
