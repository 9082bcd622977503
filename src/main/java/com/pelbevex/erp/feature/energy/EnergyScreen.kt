/*
 * The Energy app's management screen, opened by the Energy app page's «إدارة محطات الوقود»: the
 * company's stations, pumps, tanks, cards, members, shifts and settlements (EnergyTabs), the open
 * tab listed by load. Rows carry the energy pieces' actions (a station's gateway key, a pump's
 * page, a card's status switch or request decision, a member's removal, a frozen shift's
 * approval), and the EPage pages open over the list: invite, settlements import, settings and the
 * station, tank and pump editors, which post to their tab's list path. Grades and fleets have no
 * path on the server, so EPage.Grade and EPage.Fleet are not opened here. A page's close, like an
 * approved shift, bumps the round, which reloads.
 */
package com.pelbevex.erp.feature.energy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.common.ErpSettingsTopBar
import com.pelbevex.erp.feature.courses.objects
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.ui.theme.PelbevexScrollableTabRow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Titles of the tab row, in the same order as EnergyTabs, so one index, tab.intValue, picks both
 * the title and the list path.
 */
private val EnergyTabTitles = listOf("المحطات", "المضخات", "الخزانات", "البطاقات", "الأعضاء", "الورديات", "التسويات")

/**
 * Holds all the screen's state above the page switch, so the state outlives opening and closing
 * pages. While page.value is set, the screen composes only that page and returns early. Otherwise
 * it draws the tab row and a list whose row layout is chosen by the open tab's name. Reloads
 * happen in one place only: the LaunchedEffect keyed on tab and round. Any action that wants fresh
 * data bumps round instead of calling load itself.
 */
@Composable
fun EnergyScreen(graph: AppGraph, onBack: () -> Unit) {
    // Scope for the row actions (gateway key, card switch, member removal), which run outside the
    // reload effect.
    val scope = rememberCoroutineScope()
    // Whole summary object; the head line reads its counts and public code.
    val summary = remember { mutableStateOf<JSONObject?>(null) }
    // The summary's settings object, handed to the settings page as its starting values.
    val setup = remember { mutableStateOf<JSONObject?>(null) }
    // Index into EnergyTabs and EnergyTabTitles; only the tab row sets it.
    val tab = remember { mutableIntStateOf(0) }
    // The open tab's rows. It is null while a tab switch waits for its reload, so no rows are
    // drawn in that time.
    val list = remember { mutableStateOf<List<JSONObject>?>(null) }
    val extra = remember { mutableStateOf<JSONObject?>(null) }
    // Set by load on failure and cleared on success; shown in the list head ahead of note.
    val problem = remember { mutableStateOf<String?>(null) }
    // The failures of the actions that report into a non-null text (switch, gateway key, approval, editors).
    val note = remember { mutableStateOf("") }
    // When non-null, the screen shows this page instead of the tab list.
    val page = remember { mutableStateOf<EPage?>(null) }
    // A counter with no meaning of its own. Incrementing it changes a LaunchedEffect key and so
    // reloads the tab, the stations and the tanks.
    val round = remember { mutableIntStateOf(0) }
    // A card and the chosen decision, set from a card request row and consumed by the effect
    // below.
    val deciding = remember { mutableStateOf<Pair<JSONObject, Boolean>?>(null) }
    // The stations and tanks that the rows name and the editors choose from.
    val side = remember { mutableStateMapOf<String, List<JSONObject>>() }
    // Reruns whenever the tab or round changes, and cancels the previous run. load launches its
    // requests as a child of this effect, so they run alongside the station and tank fetches
    // below.
    LaunchedEffect(tab.intValue, round.intValue) {
        load(this, graph.apiClient, summary, setup, tab, list, extra, problem)
        // Both side lists are fetched on every reload, whatever the tab. A failed fetch leaves the
        // earlier entry in side, so names and choices keep their last loaded values.
        for (name in listOf("stations", "tanks")) runCatching { graph.apiClient.get("/api/v1/energy/$name").body.optJSONArray("items") }
            .onSuccess { side[name] = objects(it) }
    }
    // A card request's decision (CardActionsColumn): the card becomes active or stopped.
    LaunchedEffect(deciding.value) {
        // A null key, including the reset below, makes the effect return without doing anything.
        val (card, on) = deciding.value ?: return@LaunchedEffect
        // The callback bumps round, so a successful decision reloads the list; failures are
        // written to note.
        setCardStatus(graph, card, on, { round.intValue++ }, note)
        // Clearing the key lets a later decision, even the same card and value again, change the
        // key and rerun this effect.
        deciding.value = null
    }
    // Shared close for every page: it hides the page, drops its failure text and bumps round, so
    // the list and side lists reload after any page.
    val close: () -> Unit = { page.value = null; note.value = ""; round.intValue++ }
    // orEmpty gives an empty list until the first fetch of that side list succeeds.
    val stations = side["stations"].orEmpty()
    val tanks = side["tanks"].orEmpty()
    // Each branch returns after composing its page. The list is therefore not composed, and state
    // remembered inside list items, such as a fetched gateway key, is dropped when a page opens.
    when (val p = page.value) {
        // The invite page offers the stations last loaded into side.
        EPage.Invite -> return EnergyPage("دعوة عضو", close, note) { InvitePage(graph, stations) }
        EPage.Import -> return EnergyPage("استيراد التسويات", close, note) { ImportPage(graph) }
        // With no summary loaded yet, or no settings in it, the page starts from an empty object
        // and its fields begin blank.
        EPage.Settings -> return EnergyPage("إعدادات الوقود", close, note) { SettingsPage(graph, setup.value ?: JSONObject(), close, note) }
        is EPage.Shift -> return EnergyPage("اعتماد الوردية", close, note) { ShiftPage(graph, p.id, round, page, note) }
        is EPage.Station -> return EnergyPage("المحطة", close, note) {
            // A station has only a name and no station or tank to choose, hence the null choice.
            ItemEditor(graph, "stations", p.item, listOf("name" to "اسم المحطة"), null, close, note)
        }
        is EPage.Tank -> return EnergyPage("الخزان", close, note) {
            // A tank posts its name as text and the three counts as numbers when they parse. Its
            // stationId is picked from the loaded stations.
            ItemEditor(graph, "tanks", p.item, listOf("name" to "اسم الخزان", "capacity" to "السعة باللتر", "level" to "المستوى باللتر", "reorder" to "حد إعادة الطلب"),
                "stationId" to stations, close, note)
        }
        is EPage.Pump -> return EnergyPage("المضخة", close, note) {
            // A pump posts its pump and nozzle numbers, and its tankId is picked from the loaded
            // tanks.
            ItemEditor(graph, "pumps", p.item, listOf("pump" to "رقم المضخة", "nozzle" to "رقم الفوهة"), "tankId" to tanks, close, note)
        }
        else -> Unit
    }
    // Indexed directly; tab only takes indices of EnergyTabTitles, which has as many entries as
    // EnergyTabs.
    val name = EnergyTabs[tab.intValue]
    Scaffold(topBar = { ErpSettingsTopBar(title = "محطات الوقود", onBack = onBack) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            PelbevexScrollableTabRow(selectedTabIndex = tab.intValue) {
                // The list is cleared before the index changes, because rows are laid out by the
                // new tab's name. Without this, the old tab's rows would be drawn with the new
                // tab's layout until the reload finishes.
                EnergyTabTitles.forEachIndexed { i, title -> Tab(tab.intValue == i, { list.value = null; tab.intValue = i }, text = { Text(title) }) }
            }
            // The first item holds the head; the rows follow.
            LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item("head") {
                    // The counts line appears only once a summary has loaded.
                    summary.value?.let { s ->
                        Text("${s.optInt("stations")} محطة • ورديات مفتوحة ${s.optInt("openShifts")} • مجمّدة ${s.optInt("frozenShifts")} • رمز العملاء ${s.optString("publicCode")}", fontSize = 12.sp)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only stations, tanks, pumps, members and settlements get a create
                        // button. Cards and shifts get none, and the settings button shows on
                        // every tab.
                        when (name) {
                            "stations" -> OutlinedButton(onClick = { page.value = EPage.Station(null) }) { Text("إضافة") }
                            "tanks" -> OutlinedButton(onClick = { page.value = EPage.Tank(null) }) { Text("إضافة") }
                            "pumps" -> OutlinedButton(onClick = { page.value = EPage.Pump(null) }) { Text("إضافة") }
                            "members" -> OutlinedButton(onClick = { page.value = EPage.Invite }) { Text("دعوة") }
                            "settlements" -> OutlinedButton(onClick = { page.value = EPage.Import }) { Text("استيراد") }
                        }
                        TextButton(onClick = { page.value = EPage.Settings }) { Text("الإعدادات") }
                    }
                    (problem.value ?: note.value.ifBlank { null })?.let { Text(it, color = Bad, fontSize = 12.sp) }
                }
                // No item keys are given, so rows are matched by position across reloads.
                items(list.value.orEmpty()) { r ->
                    val open: (() -> Unit)? = when (name) {
                        "stations" -> { { page.value = EPage.Station(r) } }
                        "tanks" -> { { page.value = EPage.Tank(r) } }
                        "pumps" -> OpenPumpAction(r, page)
                        else -> null
                    }
                    // Only station, tank and pump rows can be opened. For pumps, OpenPumpAction
                    // supplies the click action; other tabs pass null.
                    PurchaseCard(onClick = open) {
                        when (name) {
                            "stations" -> {
                                // Remembered per station id and blank at first, so the detail line
                                // stays empty until a key is fetched.
                                val key = remember(r.optString("id")) { mutableStateOf("") }
                                // The detail line stays blank until the key state holds text.
                                Row2(Icons.Default.Store, Action, r.optString("name"), if (key.value.isBlank()) "" else "مفتاح البوابة: ${key.value}") {
                                    // The fetch fills key on success and note on failure.
                                    TextButton(onClick = { scope.launch { fetchGatewayKey(graph, r, key, note) } }) { Text("مفتاح البوابة", fontSize = 11.sp) }
                                }
                            }
                            "pumps" -> PumpRow(r, emptyList(), tanks)
                            "tanks" -> TankPanel(r, emptyList(), stations, (r.optDouble("level") / r.optDouble("capacity")).toFloat().let { if (it.isNaN()) 0f else it.coerceIn(0f, 1f) })
                            "cards" -> if (r.optString("status") in setOf("active", "stopped")) {
                                // Only active or stopped cards reach this row: green when active,
                                // red otherwise. The title falls back to the phone number when the
                                // name is blank. Cards in any other status get CardActionsColumn,
                                // which reports through deciding.
                                Row2(Icons.Default.CreditCard, if (r.optString("status") == "active") Ok else Bad, r.optString("name").ifBlank { r.optString("phone") }, r.optString("plate")) {
                                    // The switch gets the same reload callback as a card decision.
                                    StatusSwitchContent(r.optString("status") == "active", scope, graph, r, { round.intValue++ }, note)
                                }
                            } else CardActionsColumn(r, deciding)
                            "members" -> Row2(Icons.Default.Person, Action, r.optString("name").ifBlank { r.optString("phone") }, "${r.optString("role")} • ${r.optString("phone")} • ${r.optString("status")}") {
                                // The delete action receives the same states that load takes.
                                TextButton(onClick = DeleteMemberAction(scope, graph.apiClient, r, summary, setup, tab, list, extra, problem)) { Text("حذف", color = Bad) }
                            }
                            "shifts" -> {
                                val frozen = r.optString("status") == "frozen"
                                // The station name is found by id in the loaded stations and is
                                // blank when it isn't found. The time keeps the first 16
                                // characters of the opened value, which for a yyyy-MM-ddTHH:mm:ss
                                // string is the date and minute, with the T turned into a space.
                                Row2(Icons.Default.Schedule, if (frozen) Bad else Ok, "${stations.firstOrNull { it.optString("id") == r.optString("stationId") }?.optString("name").orEmpty()} • ${r.optString("attendant")}",
                                    r.optString("openedAt").take(16).replace('T', ' ')) {
                                    // Any status other than open, frozen or approved is labelled
                                    // as closed; only frozen shifts are toned red.
                                    Tag(when (r.optString("status")) { "open" -> "مفتوحة"; "frozen" -> "مجمّدة"; "approved" -> "معتمدة"; else -> "مغلقة" }, if (frozen) Bad else Ok)
                                }
                                // Only frozen shifts can be approved; the button opens the shift
                                // page with the shift's id.
                                if (frozen) TextButton(onClick = { page.value = EPage.Shift(r.optString("id")) }) { Text("اعتماد") }
                            }
                            else -> Row2(Icons.Default.Receipt, if (r.optBoolean("matched")) Ok else Warn, "RRN ${r.optString("rrn")}", num(r.optDouble("amount"))) {
                                // A settlement's tag and its icon tone share the matched flag:
                                // green when matched, amber when not.
                                Tag(if (r.optBoolean("matched")) "مطابقة" else "دون مطابقة", if (r.optBoolean("matched")) Ok else Warn)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One page over the list: its bar (back closes it), its content and the failure text of its action. */
@Composable
private fun EnergyPage(title: String, close: () -> Unit, note: MutableState<String>, content: @Composable ColumnScope.() -> Unit) {
    // Back runs close, so leaving any page also clears its failure text and reloads the list.
    Scaffold(topBar = { ErpSettingsTopBar(title = title, onBack = close) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            content()
            // The shared failure text sits under the page's content and hides while blank.
            note.value.takeIf { it.isNotBlank() }?.let { Text(it, color = Bad, fontSize = 12.sp) }
        }
    }
}

/**
 * A full-width text field that writes every edit straight into the given state.
 */
@Composable
private fun Field(state: MutableState<String>, label: String) =
    OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) })

/** Chips of [items] by name; [selected] tells which are chosen, [pick] chooses one. */
@Composable
private fun Choices(items: List<JSONObject>, selected: (String) -> Boolean, pick: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each chip reports the object's id. The label falls back to the id when the name is
        // blank.
        items.forEach { s -> FilterChip(selected(s.optString("id")), { pick(s.optString("id")) }, label = { Text(s.optString("name").ifBlank { s.optString("id") }) }) }
    }
}

/** A station, tank or pump: its fields (numbers where they parse) and its station or tank, posted to its tab's list. */
@Composable
private fun ItemEditor(
    graph: AppGraph, tab: String, item: JSONObject?, fields: List<Pair<String, String>>, choice: Pair<String, List<JSONObject>>?,
    close: () -> Unit, note: MutableState<String>,
) {
    val scope = rememberCoroutineScope()
    // Starting values are read once from the item being edited, or are blank for a new one. They
    // are not re-read if item changes while the page stays open.
    val values = remember { fields.map { mutableStateOf(item?.optString(it.first).orEmpty()) } }
    // The chosen station or tank id starts from the item's own value for the choice key.
    val chosen = remember { mutableStateOf(choice?.let { item?.optString(it.first) }.orEmpty()) }
    fields.forEachIndexed { i, (_, label) -> Field(values[i], label) }
    choice?.let { (_, options) -> Choices(options, { it == chosen.value }) { chosen.value = it } }
    // The id is sent only when editing. Name stays text, and every other field goes as a number
    // when it parses, otherwise as typed. For example, "5000" is posted as 5000.0 and "5k" as the
    // text "5k".
    Button(onClick = {
        val body = JSONObject()
        item?.optString("id")?.let { body.put("id", it) }
        fields.forEachIndexed { i, (key) -> body.put(key, if (key == "name") values[i].value else values[i].value.toDoubleOrNull() ?: values[i].value) }
        choice?.let { body.put(it.first, chosen.value) }
        scope.launch { postThenClose(graph, "/api/v1/energy/$tab", body, close, note) }
    }) { Text("حفظ") }
}

@Composable
private fun InvitePage(graph: AppGraph, stations: List<JSONObject>) {
    val scope = rememberCoroutineScope()
    // Ids of the stations picked for the invite; tapping a chip adds or removes its id.
    val chosen = remember { mutableStateListOf<String>() }
    // New invites start with the attendant role.
    val role = remember { mutableStateOf("attendant") }
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<JSONObject?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    // Set before the launch so the button is disabled while that invite runs; inviteEnergy
    // receives it.
    val busy = remember { mutableStateOf(false) }
    val roles = listOf("attendant" to "عامل المضخة", "supervisor" to "مشرف المحطة", "fleet" to "مدير الأسطول")
    // The fixed roles are wrapped as id and name objects so the same chip row can show them.
    Choices(roles.map { JSONObject().put("id", it.first).put("name", it.second) }, { it == role.value }) { role.value = it }
    Choices(stations, { it in chosen }) { if (it in chosen) chosen.remove(it) else chosen += it }
    Field(name, "الاسم")
    Field(phone, "رقم الجوال")
    // The role, station ids, name and phone are all handed over as live states.
    Button(enabled = !busy.value, onClick = { busy.value = true; scope.launch { inviteEnergy(graph, chosen, role, name, phone, result, problem, busy) } }) { Text("إرسال الدعوة") }
    // After a successful invite, the returned login code and text are shown under the button.
    result.value?.let { Text("رمز الدخول: ${it.optString("code")}"); Text(it.optString("text"), fontSize = 12.sp) }
    problem.value?.let { Text(it, color = Bad, fontSize = 12.sp) }
}

@Composable
private fun ImportPage(graph: AppGraph) {
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<JSONObject?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    Field(text, "نص التسويات")
    // Enabled only when no import is running and some text has been entered.
    Button(enabled = !busy.value && text.value.isNotBlank(), onClick = { busy.value = true; scope.launch { importSettlements(graph, text, result, problem, busy) } }) { Text("استيراد") }
    // Shows the server's message with its matched and unmatched counts.
    result.value?.let { Text("${it.optString("message")} • مطابقة ${it.optInt("matched")} • دون مطابقة ${it.optInt("unmatched")}") }
    problem.value?.let { Text(it, color = Bad, fontSize = 12.sp) }
}

@Composable
private fun ShiftPage(graph: AppGraph, id: String, round: MutableIntState, page: MutableState<EPage?>, note: MutableState<String>) {
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    Field(text, "ملاحظة الاعتماد")
    // approveShift is treated as having succeeded when it bumped round. Only then is the page
    // closed, and the bump has already queued the reload. On failure the page stays open, and note
    // shows through EnergyPage.
    Button(onClick = {
        scope.launch { val before = round.intValue; approveShift(graph, id, text, round, note); if (round.intValue != before) page.value = null }
    }) { Text("اعتماد") }
}

/**
 * Key and label pairs for the settings text fields, in page order. Each key is read from the
 * settings object and passed to saveEnergySettings by name.
 */
private val SettingsFields = listOf(
    "brand" to "اسم العلامة", "vatNo" to "الرقم الضريبي", "vatPct" to "نسبة الضريبة %", "toleranceLitersPct" to "حد فرق اللترات %",
    "toleranceMoney" to "حد فرق المبلغ", "waterAlertMm" to "تنبيه الماء (مم)", "reorderDays" to "أيام إعادة الطلب", "gpsMeters" to "مسافة الموقع (م)",
    "pinOver" to "رمز PIN فوق مبلغ", "metaKey" to "مفتاح البطاقات", "macKey" to "مفتاح MAC",
)

@Composable
private fun SettingsPage(graph: AppGraph, setup: JSONObject, close: () -> Unit, note: MutableState<String>) {
    val scope = rememberCoroutineScope()
    // One text state per settings key, filled once from the settings object; a missing key starts
    // blank.
    val f = remember { SettingsFields.associate { (key) -> key to mutableStateOf(setup.optString(key)) } }
    val secureOnly = remember { mutableStateOf(setup.optBoolean("secureNfcOnly")) }
    val odometerPhoto = remember { mutableStateOf(setup.optBoolean("odometerPhoto")) }
    // The switch shows being listed, so it starts as the inverse of the unlisted flag.
    val listed = remember { mutableStateOf(!setup.optBoolean("unlisted")) }
    SettingsFields.forEach { (key, label) -> Field(f.getValue(key), label) }
    // One labelled switch row for each of the three flags.
    for ((state, label) in listOf(secureOnly to "بطاقات NFC الآمنة فقط", odometerPhoto to "تصوير العداد", listed to "ظاهر للعملاء")) {
        Row(verticalAlignment = Alignment.CenterVertically) { Text(label, Modifier.weight(1f)); Switch(state.value, { state.value = it }) }
    }
    Button(onClick = {
        scope.launch {
            // saveEnergySettings gets a poster that launches postThenClose for any path and body
            // it chooses. It also gets the settings' accounts object, which can be null, and the
            // live field and switch states.
            saveEnergySettings({ path, body -> scope.launch { postThenClose(graph, path, body, close, note) } }, setup.optJSONObject("accounts"), graph,
                secureOnly, f.getValue("pinOver"), f.getValue("metaKey"), f.getValue("macKey"), note, f.getValue("brand"), f.getValue("vatNo"),
                f.getValue("vatPct"), f.getValue("toleranceLitersPct"), f.getValue("toleranceMoney"), f.getValue("waterAlertMm"),
                f.getValue("reorderDays"), f.getValue("gpsMeters"), odometerPhoto, listed)
        }
    }) { Text("حفظ") }
}
