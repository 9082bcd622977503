/*
 * Connectors: the outside services the company can link (GET /api/v1/connectors), each with its
 * logo (ConnIcons), its state and account; connect one with its key (POST /api/v1/connectors/{id})
 * or disconnect it (DELETE /api/v1/connectors/{id}). The assistant uses the connected ones.
 */
package com.pelbevex.erp.feature.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Connector id → the Android app whose icon stands for it while installed. */
internal val AppOf: Map<String, String> = mapOf(
    "gmail" to "com.google.android.gm",
    "google-drive" to "com.google.android.apps.docs",
    "google-calendar" to "com.google.android.calendar",
    "outlook" to "com.microsoft.office.outlook",
    "whatsapp" to "com.whatsapp",
    "slack" to "com.Slack",
    "telegram" to "org.telegram.messenger",
)

/**
 * Maps one connector object to a Conn through the opt getters, so a missing key gives an empty
 * string or false instead of throwing. A blank name falls back to the id, so {"id":"slack"} gets
 * the name "slack". A missing "ready" counts as true, so the connect button stays usable, while a
 * missing "connected" counts as false.
 */
internal fun JSONObject.toConn() = Conn(
    id = optString("id"),
    name = optString("name").ifBlank { optString("id") },
    category = optString("category"),
    kind = optString("kind"),
    short = optString("short"),
    about = optString("about"),
    site = optString("site"),
    keyHint = optString("keyHint"),
    scope = optString("scope"),
    ready = optBoolean("ready", true),
    connected = optBoolean("connected"),
    account = optString("account"),
)

/**
 * Any exception from the GET is not caught here and reaches the caller; reload in ConnectorsScreen
 * catches it and shows its message.
 */
internal suspend fun loadConnectors(graph: AppGraph): List<Conn> {
    val body = graph.apiClient.get("/api/v1/connectors").body
    // Reads the array under "connectors" and falls back to "items". If neither key holds an array,
    // the result is an empty list rather than an error.
    val arr = body.optJSONArray("connectors") ?: body.optJSONArray("items") ?: return emptyList()
    // mapNotNull drops entries that are not JSON objects, so a stray string or number in the array
    // is skipped and does not break the list.
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.toConn() }
}

/** A connector's logo, or its first letter on a tinted tile while there is none. */
@Composable
internal fun MarkTile(g: AppGraph, id: String, name: String, size: Int) {
    val context = LocalContext.current
    // Starts from the entry already in ConnIcons.kept for this id, so a logo loaded earlier shows
    // on the first frame. The state is keyed on id, so loading restarts when the tile is reused
    // for another connector. If load returns null, the tile keeps the letter.
    val icon by produceState<ImageBitmap?>(ConnIcons.kept[id], id) { value = ConnIcons.load(g, context, id) }
    // The corner radius is a quarter of the size and the letter is half of it: at 48 the corners
    // are 12dp and the letter is 24sp.
    Box(
        Modifier.size(size.dp).clip(RoundedCornerShape((size / 4).dp)).background(MaterialTheme.colorScheme.secondaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local because a delegated property like icon cannot be smart-cast to
        // non-null.
        val bmp = icon
        if (bmp != null) Image(bmp, name, Modifier.size(size.dp))
        else Text(name.take(1), fontWeight = FontWeight.Bold, fontSize = (size / 2).sp, color = MaterialTheme.colorScheme.onSecondaryContainer)
    }
}

/**
 * Holds the loaded list and the id of the open connector. While that id matches a listed
 * connector, its detail page replaces the list, and a connect or disconnect there comes back
 * through onChanged.
 */
@Composable
fun ConnectorsScreen(graph: AppGraph, onBack: () -> Unit, onAssistant: () -> Unit) {
    val scope = rememberCoroutineScope()
    val list = remember { mutableStateOf<List<Conn>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Id of the connector whose page is open; null shows the list.
    val open = remember { mutableStateOf<String?>(null) }
    val filter = remember { mutableStateOf(SkillFilter.All) }
    // On success the list is replaced and the error cleared. On failure the old list stays and the
    // failure message is shown, though a null message shows nothing.
    val reload: () -> Unit = {
        scope.launch { runCatching { loadConnectors(graph) }.onSuccess { list.value = it; error.value = null }.onFailure { error.value = it.message } }
    }
    // The Unit key makes this load run once, when the screen enters composition.
    LaunchedEffect(Unit) { reload() }
    // Called by the detail page after a successful change: it shows the notice, closes the page
    // and fetches the list again so the connected flags are current.
    val onChanged: (String) -> Unit = { notice.value = it; open.value = null; reload() }

    // The connector is looked up by id in the current list, so after a reload the page shows fresh
    // data. If the id is gone, the screen falls back to the list.
    val selected = list.value.firstOrNull { it.id == open.value }
    if (selected != null) {
        // Back closes the detail page instead of leaving the screen.
        BackHandler { open.value = null }
        ConnectorPage(graph, selected, { open.value = null }, onChanged, onAssistant)
        return
    }
    AccountPage("الموصلات", onBack) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SkillFilter.entries.forEach { f -> FilterChip(filter.value == f, { filter.value = f }, { Text(f.title) }) }
            }
        }
        // The notice is only ever assigned in onChanged, so it stays until the next change
        // replaces it.
        notice.value?.let { n -> item { Text(n, color = MaterialTheme.colorScheme.primary) } }
        error.value?.let { e -> item { Text(e, color = MaterialTheme.colorScheme.error) } }
        // All keeps everything and On keeps connected ones. Official keeps any kind other than
        // "custom", including a blank kind; Mine keeps only "custom".
        val shown = list.value.filter {
            when (filter.value) {
                SkillFilter.All -> true
                SkillFilter.On -> it.connected
                SkillFilter.Official -> it.kind != "custom"
                SkillFilter.Mine -> it.kind == "custom"
            }
        }
        item {
            AccountCard {
                shown.forEachIndexed { i, c ->
                    if (i > 0) RowLine(false)
                    Box(Modifier.fillMaxWidth().clickable(onClick = ConnectorPickerOpenAction({ open.value = it }, c))) {
                        ConnectorPickerRowContent(graph, c)
                    }
                }
                // Shown when the list is empty or the chosen filter matches nothing.
                if (shown.isEmpty()) Text("لا توجد موصلات.", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
private fun ConnectorPage(graph: AppGraph, c: Conn, onBack: () -> Unit, onChanged: (String) -> Unit, onAssistant: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The key field's text lives only while this page is composed, so closing the page discards
    // it.
    val key = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val pending = remember { mutableStateOf(false) }
    AccountPage(c.name, onBack) {
        item {
            AccountCard {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        MarkTile(graph, c.id, c.name, 48)
                        Column(Modifier.padding(start = 12.dp)) {
                            Text(c.name, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                            // A connected connector shows "متصل" followed by " · account" when the
                            // account is not blank. One that is not connected shows its category
                            // instead.
                            Text(if (c.connected) "متصل${if (c.account.isNotBlank()) " · ${c.account}" else ""}" else c.category,
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                        }
                    }
                    if (c.about.isNotBlank()) Text(c.about)
                    if (c.scope.isNotBlank()) Text(c.scope, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (c.connected) {
                    Button(onClick = onAssistant) { Text("استخدمه في المساعد") }
                    // pending is set before the launch so a second tap cannot start another
                    // request; disconnectConnector receives pending and error so it can report the
                    // outcome.
                    OutlinedButton(enabled = !pending.value, onClick = {
                        pending.value = true
                        scope.launch { disconnectConnector(graph, c, onChanged, error, pending) }
                    }) { Text("قطع الاتصال") }
                } else {
                    // The label is the connector's keyHint, or a general key label when that is
                    // blank.
                    OutlinedTextField(key.value, { key.value = it }, Modifier.fillMaxWidth(), label = { Text(c.keyHint.ifBlank { "مفتاح الربط" }) })
                    // Enabled only while no request is pending and the connector is ready; a
                    // connector whose ready flag is false can never be linked from here.
                    Button(enabled = !pending.value && c.ready, onClick = {
                        pending.value = true
                        scope.launch { connectConnector(graph, c, key.value, onChanged, error, pending) }
                    }) { Text("ربط") }
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

internal suspend fun connectConnector(g: AppGraph, conn: Conn, key: String, onChanged: (String) -> Unit, error: MutableState<String?>, pending: MutableState<Boolean>) {
    // The key is trimmed before sending. Success calls onChanged, which closes this page and
    // reloads the list; failure shows the message on the page.
    runCatching { g.apiClient.post("/api/v1/connectors/${conn.id}", JSONObject().put("key", key.trim())) }
        .onSuccess { onChanged("تم الربط") }
        .onFailure { error.value = it.message }
    // Runs after either outcome, so the buttons are enabled again even when the request failed.
    pending.value = false
}
