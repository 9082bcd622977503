/*
 * Transport: the fleet (add, edit, delete, mark serviced), the SOS and speeding alerts (mark
 * seen) and the trips list, all on the company server's /api/v1/transport endpoints; the routes
 * view places stops on the route map (place search or a tap) and measures each leg by road.
 */
package com.pelbevex.erp.feature.transport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseChips
import com.pelbevex.erp.feature.purchases.PurchaseNotice
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import java.util.Locale
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Entries that are not objects become empty objects, so readers see defaults through optString and
 * optDouble instead of nulls.
 */
private fun JSONArray.objects(): List<JSONObject> = List(length()) { optJSONObject(it) ?: JSONObject() }

/**
 * Each tab shows one list loaded from the server. Any change bumps `tick`, which reloads all three
 * lists. The vehicle dialog sits outside the Scaffold and appears while `creating` is true.
 */
@Composable
fun TransportScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = androidx.compose.ui.platform.LocalContext.current
    // The Arabic chip titles double as the tab keys tested in the `when` below.
    var tab by remember { mutableStateOf("المركبات") }
    var vehicles by remember { mutableStateOf(listOf<JSONObject>()) }
    var alerts by remember { mutableStateOf(listOf<JSONObject>()) }
    var trips by remember { mutableStateOf(listOf<JSONObject>()) }
    var problem by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    // `creating` shows the dialog. With `editing` null it makes a new vehicle, otherwise it edits
    // that object.
    var creating by remember { mutableStateOf(false) }
    // Every call to reload increments this, which cancels and restarts the effect below.
    var tick by remember { mutableStateOf(0) }
    val reload: () -> Unit = { tick++ }
    // Vehicles are fetched, then alerts. A failure in either stops the block, so later lists keep
    // their old values. A failed trips call just gives an empty list. ensureActive rethrows when a
    // newer tick cancelled this run, so a cancellation is never shown as a problem.
    LaunchedEffect(tick) {
        try {
            vehicles = graph.apiClient.getArray("/api/v1/transport/vehicles").body.objects()
            alerts = graph.apiClient.getArray("/api/v1/transport/alerts").body.objects()
            trips = runCatching { graph.apiClient.getArray("/api/v1/transport/trips").body.objects() }.getOrDefault(emptyList())
            // The notice clears only once both required lists have loaded.
            problem = ""
        } catch (e: Throwable) {
            ensureActive()
            problem = serverMessage(e)
        }
    }
    // The add button appears only on the vehicles tab, and it clears `editing` so the dialog opens
    // empty.
    Scaffold(
        containerColor = purchasePage,
        topBar = { PurchasePageBar("النقل", onBack) },
        floatingActionButton = {
            if (tab == "المركبات") ExtendedFloatingActionButton(text = { Text("مركبة") }, icon = { Icon(Icons.Default.Add, null) }, onClick = { creating = true; editing = null })
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { PurchaseChips(listOf("المركبات", "التنبيهات", "الرحلات", "المسارات"), tab, { tab = it }) }
            if (problem.isNotBlank()) item { PurchaseNotice(problem) }
            when (tab) {
                "المركبات" -> {
                    if (vehicles.isEmpty()) item { Text("لا توجد مركبات.", color = purchaseMuted) }
                    // Keys must be unique among the items. Adding the plate to the id keeps
                    // vehicles apart even when the id is missing, as long as their plates differ.
                    items(vehicles, key = { "v-" + it.optString("id") + it.optString("plate") }) { v ->
                        PurchaseCard(onClick = { editing = v; creating = true }) {
                            Row {
                                Column(Modifier.weight(1f)) {
                                    Text("${v.optString("plate")} • ${v.optString("name")}", color = purchaseInk, fontWeight = FontWeight.Bold)
                                    // Distances show whole kilometres, truncated by toLong, and a
                                    // missing field shows 0.
                                    Text("${v.optString("kind")} • ${v.optDouble("km", 0.0).toLong()} كم • صيانة كل ${v.optDouble("serviceEveryKm", 0.0).toLong()} كم", color = purchaseMuted)
                                }
                                IconButton(onClick = ServiceVehicleAction(scope, reload, graph, v)) { Icon(Icons.Default.Build, "تمت الصيانة") }
                                // A fresh state object collects the delete action's error. Once
                                // the suspended run returns, any error is copied into the page
                                // notice; reload is handed to the action itself.
                                IconButton(onClick = { scope.launch { val failure = mutableStateOf(""); VehicleFormDeleteAction(graph, v, reload, failure).run(); if (failure.value.isNotBlank()) problem = failure.value } }) { Icon(Icons.Default.Delete, "حذف") }
                            }
                        }
                    }
                }
                "التنبيهات" -> {
                    if (alerts.isEmpty()) item { Text("لا توجد تنبيهات.", color = purchaseMuted) }
                    // The summary item gets a lambda that switches to the trips tab. The sos flag
                    // is true only when kind equals "sos", ignoring case.
                    items(alerts, key = { "a-" + it.optString("id") }) { a ->
                        PurchaseCard {
                            DashboardSummaryItem({ tab = "الرحلات" }, a.optString("kind").equals("sos", true), a, context, scope, graph, reload)
                        }
                    }
                }
                "المسارات" -> item { RouteView(graph) }
                else -> {
                    if (trips.isEmpty()) item { Text("لا توجد رحلات.", color = purchaseMuted) }
                    items(trips, key = { "t-" + it.optString("id") }) { t ->
                        PurchaseCard {
                            // An untitled trip is shown by its id.
                            Text(t.optString("title").ifBlank { t.optString("id") }, color = purchaseInk, fontWeight = FontWeight.Bold)
                            Text("${t.optString("from")} → ${t.optString("to")} • ${t.optString("status")}", color = purchaseMuted)
                        }
                    }
                }
            }
        }
    }
    // Closing runs the same path whether the user saved, cancelled or dismissed: both flags reset
    // and all lists reload.
    if (creating) VehicleForm(graph, editing, { creating = false; editing = null; reload() })
}

/**
 * The fields are read from `item` only when the dialog enters composition. This works because
 * closing removes the dialog, so each opening starts fresh.
 */
@Composable
private fun VehicleForm(graph: AppGraph, item: JSONObject?, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    val plate = remember { mutableStateOf(item?.optString("plate").orEmpty()) }
    val name = remember { mutableStateOf(item?.optString("name").orEmpty()) }
    // A missing or blank kind starts as "bus", the first of the four choices.
    val kind = remember { mutableStateOf(item?.optString("kind")?.ifBlank { null } ?: "bus") }
    // optInt returns 0 for a missing seat count, and 0 is shown as an empty field.
    val seats = remember { mutableStateOf(item?.optInt("seats")?.takeIf { it > 0 }?.toString().orEmpty()) }
    // Cargo keeps its decimal form, so 1500 shows as "1500.0". Zero or missing shows empty.
    val cargo = remember { mutableStateOf(item?.optDouble("cargoKg", 0.0)?.takeIf { it > 0 }?.toString().orEmpty()) }
    val every = remember { mutableStateOf(item?.optDouble("serviceEveryKm", 0.0)?.takeIf { it > 0 }?.toLong()?.toString().orEmpty()) }
    // Unlike the other numbers, an existing vehicle's zero counter shows as "0". A new vehicle
    // starts empty.
    val km = remember { mutableStateOf(item?.optDouble("km", 0.0)?.toLong()?.toString().orEmpty()) }
    // Starts empty even when editing, so the licence expiry field opens blank for existing
    // vehicles too.
    val papers = remember { mutableStateMapOf<String, String>() }
    val problem = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Save stays disabled while the plate is blank or a save is running. busy is set before the
    // launch, so a double tap cannot start two saves. The save action receives every field holder
    // plus problem, busy and close.
    AlertDialog(
        onDismissRequest = close,
        title = { Text(if (item == null) "مركبة جديدة" else "تعديل المركبة") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(plate.value, { plate.value = it }, label = { Text("اللوحة") }, singleLine = true)
                OutlinedTextField(name.value, { name.value = it }, label = { Text("الاسم") }, singleLine = true)
                PurchaseChips(listOf("bus", "van", "truck", "car"), kind.value, { kind.value = it })
                // Seats, service interval and counter keep only digits. Cargo is not filtered, so
                // a decimal point can be typed.
                OutlinedTextField(seats.value, { seats.value = it.filter(Char::isDigit) }, label = { Text("المقاعد") }, singleLine = true)
                OutlinedTextField(cargo.value, { cargo.value = it }, label = { Text("الحمولة كجم") }, singleLine = true)
                OutlinedTextField(every.value, { every.value = it.filter(Char::isDigit) }, label = { Text("الصيانة كل (كم)") }, singleLine = true)
                OutlinedTextField(km.value, { km.value = it.filter(Char::isDigit) }, label = { Text("العداد (كم)") }, singleLine = true)
                OutlinedTextField(papers["licenseExpiry"].orEmpty(), { papers["licenseExpiry"] = it }, label = { Text("انتهاء الاستمارة") }, singleLine = true)
                if (problem.value.isNotBlank()) PurchaseNotice(problem.value)
            }
        },
        confirmButton = {
            Button(onClick = {
                busy.value = true
                scope.launch { VehicleFormSaveAction(graph, item, close, plate, name, kind, seats, cargo, every, km, papers, problem, busy).run() }
            }, enabled = plate.value.isNotBlank() && !busy.value) { Text("حفظ") }
        },
        dismissButton = { TextButton(onClick = close) { Text("إلغاء") } },
    )
}

/** The routes view: stops found by place search or tapped on the map, each leg measured by road. */
@Composable
private fun RouteView(graph: AppGraph) {
    val scope = rememberCoroutineScope()
    // `legs` always holds one entry fewer than `stops`. legs[i] is the road from stop i to stop
    // i+1, or null when that lookup failed.
    val stops = remember { mutableStateListOf<StopDraft>() }
    val legs = remember { mutableStateListOf<RoadLeg?>() }
    var query by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf(listOf<PlaceHit>()) }
    var problem by remember { mutableStateOf("") }
    // The leg is measured from the previous stop before the new stop is appended. A failed lookup
    // becomes null but is still recorded, to keep the two lists aligned. The stop's label is the
    // leg in kilometres to one decimal, so 12345 m gives "12.3", and the first stop's label is
    // blank.
    suspend fun add(name: String, lat: Double, lng: Double) {
        // With no previous stop, or a previous stop without a pin, no road lookup is made.
        val leg = stops.lastOrNull()?.pin?.let { from -> runCatching { RouteMaps.road(graph, from, MapPin(name, lat, lng)) }.getOrNull() }
        if (stops.isNotEmpty()) legs += leg
        stops += StopDraft(name, lat, lng, leg?.let { String.format(Locale.US, "%.1f", it.meters / 1000) }.orEmpty())
        hits = emptyList()
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(query, { query = it }, Modifier.weight(1f), label = { Text("ابحث عن مكان") }, singleLine = true)
            TextButton(enabled = query.isNotBlank(), onClick = {
                scope.launch {
                    try {
                        // The last stop's pin, or null before any stop, is passed alongside the
                        // trimmed query. An empty result is reported as a notice rather than an
                        // error.
                        hits = RouteMaps.search(graph, query.trim(), stops.lastOrNull()?.pin)
                        problem = if (hits.isEmpty()) "لا توجد نتائج." else ""
                    } catch (e: Throwable) {
                        // Rethrows on cancellation so only real failures reach the notice.
                        ensureActive()
                        problem = serverMessage(e)
                    }
                }
            }) { Text("بحث") }
        }
        // A stop takes the short name and falls back to the full one, while the button label
        // prefers the full name.
        hits.forEach { h -> TextButton(onClick = { scope.launch { add(h.name.ifBlank { h.full }, h.lat, h.lng) } }) { Text(h.full.ifBlank { h.name }) } }
        if (problem.isNotBlank()) PurchaseNotice(problem)
        // The map gets the pins, the legs and the last stop's index, or null when there are none.
        // A tap adds a stop named by reverse lookup, falling back to coordinates at four decimals.
        RoutePickerMap(graph, stops.mapNotNull { it.pin }, legs, stops.lastIndex.takeIf { it >= 0 }, null, stops.size,
            "اضغط على الخريطة لإضافة محطة", Modifier.fillMaxWidth().height(300.dp)) { lat, lng ->
            scope.launch { add(RouteMaps.nameAt(graph, lat, lng) ?: String.format(Locale.US, "%.4f, %.4f", lat, lng), lat, lng) }
        }
        // Each stop after the first shows the length of the leg that reaches it.
        stops.forEachIndexed { i, s -> Text("${i + 1}. ${s.name}" + if (s.km.isNotBlank()) " • ${s.km} كم" else "", color = purchaseInk) }
        // Failed legs are skipped in the total. Example: legs of 12300 m, null and 4500 m give
        // "16.8 كم".
        if (stops.size > 1) Text("المسافة " + String.format(Locale.US, "%.1f", legs.filterNotNull().sumOf { it.meters } / 1000) + " كم", color = purchaseInk, fontWeight = FontWeight.Bold)
        // Both lists are cleared together so that legs never outnumber the gaps between stops.
        if (stops.isNotEmpty()) TextButton(onClick = { stops.clear(); legs.clear() }) { Text("مسح المحطات") }
    }
}
