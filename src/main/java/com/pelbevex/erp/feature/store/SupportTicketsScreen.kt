/*
 * Shows a store's customer support tickets, lets staff filter them by status, and lets staff open
 * one ticket to set its status and write a reply. SupportTicketsScreen loads the ticket list for
 * the user's tenant from one API path. It keeps the list, loading flag, error, active filter and
 * opened ticket as local state. The filter chips and the visible rows are both worked out from
 * that list on every recomposition. TicketSheet edits a draft of one ticket and hands it back
 * through onSave, and the screen PATCHes the same path and then patches its local list in place
 * instead of reloading it.
 */
package com.pelbevex.erp.feature.store

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.feature.common.ErrorLine
import com.pelbevex.erp.ui.theme.toned

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * These are getters, so toned is called again on every read rather than once at file load; any
 * colour change behind toned shows up on the next recomposition.
 */
private val Ink get() = toned(0xFF0D0D0D)
internal val Muted get() = toned(0xFF6E6E73)
private val Edge get() = toned(0xFFE5E5E5)
private val Sand get() = toned(0xFFF1EEE7)

/**
 * Any status other than the two matched values, including unknown or empty ones, gets the third
 * label. Unrecognised statuses therefore look like new tickets.
 */
private fun statusLabel(status: String): String = when (status) {
    "resolved" -> "تم الحل"
    "in_progress" -> "قيد المعالجة"
    else -> "جديدة"
}

/**
 * Uses the same fallback as statusLabel, so a ticket's dot and its label always pick the same
 * branch.
 */
private fun statusColor(status: String): Color = when (status) {
    "resolved" -> Color(0xFF16A34A)
    "in_progress" -> Color(0xFF2563EB)
    else -> Color(0xFFD97706)
}

// Formats an ISO offset timestamp in local time; empty when it can't be parsed.
private fun shortTime(value: String): String {
    // Callers pass the result through takeIf { it.isNotBlank() }, so an unparsable timestamp drops
    // out of the joined metadata line and leaves no empty separator.
    return try {
        OffsetDateTime.parse(value)
            .atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy/MM/dd  HH:mm"))
    } catch (e: Throwable) {
        ""
    }
}

/**
 * The inbox of problem reports and complaints sent by customers, where the
 * store reads them, replies and sets their status.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupportTicketsScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    // Routes the system back gesture to the same onBack as the toolbar arrow, so both exits behave
    // the same.
    BackHandler(onBack = onBack)
    // A null user or a null tenantId becomes an empty string, and refresh treats a blank tenant as
    // an error instead of making a request.
    val tenant = user?.tenantId.orEmpty()
    // The tenant is URL-encoded because it is placed inside a path segment. Keying remember on
    // tenant rebuilds the path only when the account changes, and the PATCH in onSave reuses this
    // same path.
    val path = remember(tenant) {
        "/api/v1/storefront/tenant/${URLEncoder.encode(tenant, StandardCharsets.UTF_8.name())}/support/tickets"
    }
    val scope = rememberCoroutineScope()

    // This is the one source list. The chip counts, the visible rows and the post-save update all
    // derive from or replace it, and a failed reload leaves it untouched.
    val tickets = remember { mutableStateOf<List<SupportTicket>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Defaults to "open", which the filter logic below defines as every status except "resolved".
    val filter = remember { mutableStateOf("open") }
    // A non-null value shows TicketSheet for that ticket, and setting it back to null removes the
    // sheet from composition.
    val opened = remember { mutableStateOf<SupportTicket?>(null) }

    // Can be called again while a load is already running, from the refresh button or the effect.
    // Each call starts its own coroutine, and whichever finishes last writes the final tickets and
    // loading values.
    fun refresh() {
        if (tenant.isBlank()) {
            loading.value = false
            error.value = "لا توجد بيانات مرتبطة بهذا الحساب."
            return
        }
        // The old tickets stay in place while reloading. The full-screen spinner below shows only
        // when the list is empty, so a refresh of a filled list changes nothing visible until it
        // finishes.
        loading.value = true
        scope.launch {
            runCatching { graph.apiClient.getArray(path).body }
                .onSuccess { arr ->
                    tickets.value = (0 until arr.length()).map { SupportTicket.fromJson(arr.getJSONObject(it)) }
                    error.value = null
                }
                .onFailure { error.value = "تعذر تحميل الرسائل. تحقق من الاتصال بالخادم." }
            // This is reached after both success and failure, so the spinner state always clears
            // once a request ends.
            loading.value = false
        }
    }
    // Runs the first load on entry and again whenever tenant changes.
    LaunchedEffect(tenant) { refresh() }

    // Each pair is a filter key and its chip label. "open" and "all" are pseudo-keys, and the
    // other three must match ticket status strings exactly.
    val filters = listOf("open" to "المفتوحة", "new" to "جديدة", "in_progress" to "قيد المعالجة",
        "resolved" to "تم الحل", "all" to "الكل")
    // Example: with statuses new, in_progress and resolved, the "open" filter shows two tickets,
    // "all" shows three, and "resolved" shows one.
    val shown = tickets.value.filter {
        when (filter.value) {
            "all" -> true
            "open" -> it.status != "resolved"
            else -> it.status == filter.value
        }
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text("بلاغات ومشكلات", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "رجوع")
                    }
                },
                actions = {
                    IconButton(onClick = { refresh() }) {
                        Icon(Icons.Outlined.Refresh, contentDescription = "تحديث")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            Row(
                Modifier.fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                filters.forEach { (key, label) ->
                    val count = tickets.value.count {
                        when (key) {
                            "all" -> true
                            "open" -> it.status != "resolved"
                            else -> it.status == key
                        }
                    }
                    val selected = filter.value == key
                    // The selected chip drops its border and changes fill colour. Tapping a chip
                    // only changes the filter and never reloads.
                    Surface(
                        onClick = { filter.value = key },
                        shape = RoundedCornerShape(50),
                        color = if (selected) Sand else Color.White,
                        border = if (selected) null else BorderStroke(1.dp, Edge),
                    ) {
                        Text("$label  $count", Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                            color = Ink, fontSize = 13.sp)
                    }
                }
            }

            when {
                // The branch order matters. First comes the spinner, then the load error, and both
                // show only when nothing is loaded yet. After that comes an empty message, and
                // finally the list.
                loading.value && tickets.value.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = Ink)
                }
                // A load error is shown only when there are no tickets. With tickets already
                // loaded, a failed refresh keeps the old rows and shows no error.
                error.value != null && tickets.value.isEmpty() -> EmptyState(error.value!!)
                // The message separates having no tickets at all from having none in the selected
                // filter.
                shown.isEmpty() -> EmptyState(
                    if (tickets.value.isEmpty()) "لا توجد رسائل من العملاء بعد."
                    else "لا توجد رسائل في هذا التصنيف.",
                )
                else -> LazyColumn(contentPadding = PaddingValues(16.dp)) {
                    // All rows sit inside one item and one bordered card, with dividers between
                    // them. They are composed together, not lazily row by row.
                    item {
                        Surface(
                            shape = RoundedCornerShape(22.dp),
                            color = Color.White,
                            border = BorderStroke(1.dp, Edge),
                        ) {
                            Column {
                                // A divider is drawn before every row except the first, so
                                // dividers appear only between rows.
                                shown.forEachIndexed { index, ticket ->
                                    if (index > 0) HorizontalDivider(thickness = 0.8.dp, color = Edge)
                                    TicketRow(ticket) { opened.value = ticket }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The sheet is composed outside the Scaffold. It shows whenever a ticket is opened, whatever
    // list state is showing.
    opened.value?.let { ticket ->
        TicketSheet(
            ticket = ticket,
            onDismiss = { opened.value = null },
            onSave = { status, reply, done ->
                scope.launch {
                    runCatching {
                        // Sends the ticket id, the chosen status and the reply. A blank reply is
                        // sent as JSON null rather than an empty string.
                        graph.apiClient.patchJson(
                            path, JSONObject().put("id", ticket.ticketId).put("status", status)
                                .put("reply", reply.ifBlank { JSONObject.NULL }),
                        )
                    }.onSuccess {
                        // The local copy is updated with what was sent instead of reloading the
                        // list. Any other changes made on the server are not picked up until the
                        // next refresh.
                        val updated = ticket.copy(status = status, reply = reply)
                        tickets.value = tickets.value.map { if (it.ticketId == ticket.ticketId) updated else it }
                        // Closing the sheet on success removes TicketSheet, so its own saving
                        // state is thrown away with it.
                        opened.value = null
                        // A null error tells the sheet the save succeeded. On failure the sheet
                        // stays open and gets a message to show.
                        done(null)
                    }.onFailure { done("تعذر حفظ التغييرات. حاول مرة أخرى.") }
                }
            },
        )
    }
}

/**
 * A centred icon and a muted message that fill the remaining space, used for the loading error and
 * both empty cases.
 */
@Composable
internal fun EmptyState(text: String) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Outlined.Inbox, contentDescription = null, modifier = Modifier.size(40.dp), tint = Muted)
        Spacer(Modifier.height(10.dp))
        Text(text, color = Muted, fontSize = 14.sp)
    }
}

/**
 * One tappable summary row. A blank or missing customer name falls back to a generic label, and
 * status is shown as a coloured dot plus a label.
 */
@Composable
private fun TicketRow(ticket: SupportTicket, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                ticket.customerName?.takeIf { it.isNotBlank() } ?: "عميل",
                Modifier.weight(1f), color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Box(Modifier.size(7.dp).clip(CircleShape).background(statusColor(ticket.status)))
            Spacer(Modifier.width(6.dp))
            Text(statusLabel(ticket.status), color = statusColor(ticket.status), fontSize = 12.5.sp)
        }
        // Builds a metadata line from kind, order number and time. Missing parts are dropped
        // before joining, so separators never sit next to each other. Any kind other than "report"
        // gets the second label.
        Text(
            listOf(
                if (ticket.kind == "report") "بلاغ" else "مشكلة",
                ticket.orderNo?.takeIf { it.isNotBlank() }?.let { "طلب $it" },
                shortTime(ticket.createdAt).takeIf { it.isNotBlank() },
            ).filterNotNull().joinToString(" · "),
            color = Muted, fontSize = 12.5.sp,
        )
        // The message is cut to two lines here, while the full text appears in the sheet.
        Text(ticket.message, color = Ink, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

// ---- The ticket sheet -------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TicketSheet(
    ticket: SupportTicket,
    onDismiss: () -> Unit,
    onSave: (status: String, reply: String, done: (String?) -> Unit) -> Unit,
) {
    // The draft status and reply are keyed by ticketId, so opening a different ticket starts from
    // that ticket's saved values rather than the last edits.
    val status = remember(ticket.ticketId) { mutableStateOf(ticket.status) }
    val reply = remember(ticket.ticketId) { mutableStateOf(ticket.reply) }
    // Not keyed, but the sheet leaves composition whenever opened becomes null, which resets this
    // state.
    val saving = remember { mutableStateOf(false) }
    val saveError = remember { mutableStateOf<String?>(null) }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(if (ticket.kind == "report") "بلاغ" else "مشكلة",
                color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(
                listOf(
                    ticket.customerName?.takeIf { it.isNotBlank() } ?: "عميل",
                    ticket.contact?.takeIf { it.isNotBlank() },
                    ticket.orderNo?.takeIf { it.isNotBlank() }?.let { "طلب $it" },
                    shortTime(ticket.createdAt).takeIf { it.isNotBlank() },
                ).filterNotNull().joinToString(" · "),
                color = Muted, fontSize = 13.sp,
            )
            Surface(shape = RoundedCornerShape(16.dp), color = toned(0xFFF7F7F8)) {
                Text(ticket.message, Modifier.fillMaxWidth().padding(14.dp),
                    color = Ink, fontSize = 15.sp, lineHeight = 23.sp)
            }
            Text("الحالة", color = Muted, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Offers only the three real statuses. A ticket with an unrecognised status opens
                // with none of these chips selected.
                listOf("new", "in_progress", "resolved").forEach { key ->
                    val selected = status.value == key
                    Surface(
                        onClick = { status.value = key },
                        shape = RoundedCornerShape(50),
                        color = if (selected) Sand else Color.White,
                        border = if (selected) null else BorderStroke(1.dp, Edge),
                    ) {
                        Text(statusLabel(key), Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                            color = Ink, fontSize = 13.sp)
                    }
                }
            }
            // Input is cut to 1500 characters as the user types, and onSave receives the trimmed
            // text.
            OutlinedTextField(
                value = reply.value,
                onValueChange = { reply.value = it.take(1500) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 110.dp),
                placeholder = { Text("ردّ للعميل (يُعرض له داخل التطبيق)") },
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = Ink, focusedBorderColor = Ink, unfocusedBorderColor = Edge,
                ),
            )
            // Shows the message returned through done after a failed save. It is cleared when the
            // next save starts.
            saveError.value?.let { ErrorLine(it) }
            // Disabled while saving so a second tap cannot send a second PATCH. The saving flag is
            // cleared only when onSave calls done.
            Button(
                onClick = {
                    saving.value = true
                    saveError.value = null
                    onSave(status.value, reply.value.trim()) { err ->
                        saving.value = false
                        // Also runs after a successful save, with a null error, but by then the
                        // sheet is already leaving composition.
                        saveError.value = err
                    }
                },
                Modifier.fillMaxWidth().height(50.dp),
                enabled = !saving.value,
                shape = RoundedCornerShape(25.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Sand, contentColor = Ink),
            ) {
                // The spinner replaces the label while a save is in progress, and the button keeps
                // its fixed 50dp height.
                if (saving.value) CircularProgressIndicator(Modifier.size(20.dp), color = Ink, strokeWidth = 2.dp)
                else Text("حفظ", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            }
        }
    }
}
