/*
 * Contact the company: its phone, WhatsApp and e-mail, the frequently asked questions, and support
 * tickets (send one, read the replies). Read from GET /api/v1/support/contact and
 * GET/POST /api/v1/support/tickets.
 */
package com.pelbevex.erp.feature.support

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.feature.profile.AccountCard
import com.pelbevex.erp.feature.profile.AccountPage
import com.pelbevex.erp.feature.profile.AccountRow
import com.pelbevex.erp.feature.profile.RowEnd
import com.pelbevex.erp.feature.profile.RowLine
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Pairs each ticket kind sent to the server with the label shown on its chip. Ticket cards use the
 * same list to turn a stored kind back into its label.
 */
private val ticketKinds = listOf("problem" to "مشكلة", "question" to "استفسار", "suggestion" to "اقتراح")

/**
 * Makes one request and splits the reply into contact details and the FAQ list. Missing string
 * fields become empty strings through optString, and the screen hides any row whose value is
 * blank. A missing ticketsAvailable flag counts as true.
 */
internal suspend fun loadCompanyContact(graph: AppGraph): Pair<CompanyContact, List<CompanyFaq>> {
    val o = graph.apiClient.get("/api/v1/support/contact").body
    val contact = CompanyContact(o.optString("phone"), o.optString("whatsApp"), o.optString("email"), o.optBoolean("ticketsAvailable", true))
    // A missing faq array yields an empty list. Elements that are not JSON objects are dropped by
    // mapNotNull before mapping, so they never become half-filled entries.
    val faq = o.optJSONArray("faq")?.let { a ->
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { CompanyFaq(it.optString("topic"), it.optString("question"), it.optString("answer")) }
    }.orEmpty()
    return contact to faq
}

/**
 * Skips array elements that are not JSON objects and parses the rest in the order the server sent
 * them.
 */
internal suspend fun loadTickets(graph: AppGraph): List<CompanyTicket> {
    val a = graph.apiClient.getArray("/api/v1/support/tickets").body
    return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map(CompanyTicket::fromJson)
}

/**
 * Trims the message before posting it and parses the reply body as the created ticket, which the
 * screen then puts at the top of its list.
 */
internal suspend fun sendTicket(graph: AppGraph, kind: String, message: String): CompanyTicket =
    CompanyTicket.fromJson(graph.apiClient.post("/api/v1/support/tickets", JSONObject().put("kind", kind).put("message", message.trim())).body)

@Composable
fun ContactCompanyScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val contact = remember { mutableStateOf<CompanyContact?>(null) }
    val faq = remember { mutableStateOf<List<CompanyFaq>>(emptyList()) }
    val tickets = remember { mutableStateOf<List<CompanyTicket>>(emptyList()) }
    val kind = remember { mutableStateOf("problem") }
    val text = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }
    val openFaq = remember { mutableStateOf<String?>(null) }
    // Keyed on the user id, so both loads run again when the signed-in user changes. The loads run
    // one after the other and fail independently: a contact failure still lets tickets load. If
    // both fail, the tickets error overwrites the contact error in note.
    LaunchedEffect(user?.id) {
        runCatching { loadCompanyContact(graph) }.onSuccess { contact.value = it.first; faq.value = it.second }.onFailure { note.value = it.message }
        runCatching { loadTickets(graph) }.onSuccess { tickets.value = it }.onFailure { note.value = it.message }
    }
    // runCatching makes a URI that no installed app can handle do nothing instead of throwing.
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an activity.
    fun open(uri: String) = runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }

    AccountPage("تواصل معنا", onBack) {
        // The contact card appears only once the contact load has succeeded. A divider is drawn
        // before the WhatsApp row and before the e-mail row, but never before the phone row.
        contact.value?.let { c ->
            item {
                AccountCard {
                    if (c.phone.isNotBlank()) AccountRow(Icons.Outlined.Call, "اتصال", c.phone, RowEnd.Out) { open("tel:${c.phone}") }
                    // Keeps only the digits for the wa.me link, so "+20 100-123" becomes
                    // "20100123".
                    if (c.whatsApp.isNotBlank()) { RowLine(); AccountRow(Icons.Outlined.Chat, "واتساب", c.whatsApp, RowEnd.Out) { open("https://wa.me/${c.whatsApp.filter { it.isDigit() }}") } }
                    if (c.email.isNotBlank()) { RowLine(); AccountRow(Icons.Outlined.Email, "البريد", c.email, RowEnd.Out) { open("mailto:${c.email}") } }
                }
            }
        }
        if (faq.value.isNotEmpty()) item {
            AccountCard {
                faq.value.forEachIndexed { i, f ->
                    if (i > 0) RowLine(false)
                    // The open FAQ is tracked by its question text. Tapping the open entry closes
                    // it, and tapping another entry switches to that one. Entries with identical
                    // question text open and close together.
                    Column(Modifier.fillMaxWidth().clickable { openFaq.value = if (openFaq.value == f.question) null else f.question }.padding(16.dp)) {
                        Text(f.question, fontWeight = FontWeight.SemiBold)
                        if (openFaq.value == f.question) Text(f.answer, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
        // Uses != false, so the form also shows while contact is still null or failed to load. It
        // is hidden only when the server sends ticketsAvailable as false.
        if (contact.value?.ticketsAvailable != false) item {
            AccountCard {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("تذكرة دعم جديدة", fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        ticketKinds.forEach { (k, t) -> FilterChip(kind.value == k, { kind.value = k }, { Text(t) }) }
                    }
                    OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), label = { Text("رسالتك") }, minLines = 3)
                    // While busy is true the button is disabled, so one send cannot be started
                    // twice. Blank text also keeps it disabled.
                    Button(enabled = !busy.value && text.value.isNotBlank(), onClick = {
                        busy.value = true
                        scope.launch {
                            // On success the new ticket is prepended without reloading the list
                            // and the text box is cleared. On failure the text is kept so it can
                            // be sent again. busy is reset after either outcome.
                            runCatching { sendTicket(graph, kind.value, text.value) }
                                .onSuccess { tickets.value = listOf(it) + tickets.value; text.value = ""; note.value = "أُرسلت تذكرتك." }
                                .onFailure { note.value = it.message }
                            busy.value = false
                        }
                    }) { Text("إرسال") }
                }
            }
        }
        // Shows the latest success or error message, which stays until another one replaces it.
        note.value?.let { n -> item { Text(n, Modifier.padding(horizontal = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) } }
        tickets.value.forEach { t ->
            item {
                AccountCard {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Shows the kind's label and falls back to the raw kind when no pair in
                        // ticketKinds matches, followed by the status.
                        Text("${ticketKinds.firstOrNull { it.first == t.kind }?.second ?: t.kind} · ${t.status}", fontWeight = FontWeight.SemiBold)
                        Text(t.message)
                        // A reply is shown only when it is non-blank, in the primary colour.
                        if (t.reply.isNotBlank()) Text(t.reply, color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
    }
}
