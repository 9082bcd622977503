/*
 * The Afya inbox inside the clinic: it fetches GET /api/v1/afya/inbox and shows the patients who
 * share their readings with the clinic, their critical alerts (acknowledged through the alerts
 * endpoint) and their appointment requests (confirmed, declined or moved through the appointments
 * endpoint). Opening a patient shows the patient's alerts, medications (a new one is posted to the
 * meds endpoint), limits (saved with a PUT), history and a delete action. load and loadPatient are
 * the two fetches the action helpers of this folder rerun after each change.
 */
package com.pelbevex.erp.feature.afya

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.feature.apps.serverMessage
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private val AlertRed = Color(0xFFC62828)

/** The objects of one array of [o]; a missing key or a non-object entry gives nothing. */
private fun JSONObject.objects(key: String): List<JSONObject> {
    val arr = optJSONArray(key) ?: return emptyList()
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
}

/** "2026-12-16T10:30:00" -> "2026-12-16 10:30"; text that is not a date-time is shown as it is. */
internal fun visitTime(at: String): String =
    if (at.length >= 16 && at[10] == 'T') at.take(10) + " " + at.substring(11, 16) else at

/** Fetches the inbox into the three lists; a failure goes to [problem] and leaves the lists. */
internal fun load(
    scope: CoroutineScope,
    graph: AppGraph,
    patients: MutableState<List<JSONObject>>,
    alerts: MutableState<List<JSONObject>>,
    problem: MutableState<String?>,
    appointments: MutableState<List<JSONObject>>,
) {
    scope.launch {
        runCatching { graph.apiClient.get("/api/v1/afya/inbox").body }
            .onSuccess { inbox ->
                patients.value = inbox.objects("patients")
                alerts.value = inbox.objects("alerts")
                appointments.value = inbox.objects("appointments")
                problem.value = null
            }
            .onFailure { problem.value = it.serverMessage() }
    }
}

/**
 * Fetches the inbox and keeps the one patient with [id] in [data], with the patient's limits as
 * text in [limits]; an unknown id leaves data null.
 */
internal fun loadPatient(
    scope: CoroutineScope,
    graph: AppGraph,
    id: String,
    data: MutableState<JSONObject?>,
    limits: MutableState<Map<String, String>>,
    problem: MutableState<String?>,
) {
    scope.launch {
        runCatching { graph.apiClient.get("/api/v1/afya/inbox").body }
            .onSuccess { inbox ->
                val patient = inbox.objects("patients").firstOrNull { it.optString("patientId") == id }
                // The patient's alerts travel with the patient so the detail page can acknowledge them.
                data.value = patient?.put("alerts", JSONArray(inbox.objects("alerts").filter { it.optString("patientId") == id }))
                val l = patient?.optJSONObject("limits")
                limits.value = l?.keys()?.asSequence()?.associateWith { l.optString(it) }.orEmpty()
                problem.value = null
            }
            .onFailure { problem.value = it.serverMessage() }
    }
}

@Composable
fun AfyaScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val patients = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val alerts = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val appointments = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val problem = remember { mutableStateOf<String?>(null) }
    val open = remember { mutableStateOf<String?>(null) }
    val moving = remember { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(user?.tenantId) { load(scope, graph, patients, alerts, problem, appointments) }
    val openId = open.value
    if (openId != null) {
        AfyaPatient(graph, openId, problem) { open.value = null; load(scope, graph, patients, alerts, problem, appointments) }
        return
    }
    Scaffold(containerColor = purchasePage, topBar = { PurchasePageBar("صندوق عافية", onBack) }) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            problem.value?.let { p -> item("problem") { Text(p, color = AlertRed) } }
            if (alerts.value.isNotEmpty()) item("alertsTitle") { Text("تنبيهات حرجة", color = AlertRed, fontWeight = FontWeight.Bold) }
            items(alerts.value, key = { "a:" + it.optString("id") }) { row ->
                PurchaseCard(onClick = OpenPatientFromAlert(row, open)) {
                    Text("${row.optString("name")}: ${row.optString("text")}", color = purchaseInk)
                    TextButton(onClick = AlertAckHandler(scope, graph, row, problem, patients, alerts, appointments)) { Text("تم الاطلاع") }
                }
            }
            if (appointments.value.isNotEmpty()) item("apptTitle") { Text("طلبات المواعيد", color = purchaseInk, fontWeight = FontWeight.Bold) }
            items(appointments.value, key = { "v:" + it.optString("id") }) { row ->
                val decide = AppointmentStatusHandler(scope, graph, row, problem, patients, alerts, appointments)
                PurchaseCard(onClick = OpenPatientFromAppointment(row, open)) {
                    Text(row.optString("name"), color = purchaseInk, fontWeight = FontWeight.SemiBold)
                    Text("${visitTime(row.optString("at"))} ${row.optString("reason")}".trim(), color = purchaseMuted, fontSize = 13.sp)
                    if (row.optString("status").isNotBlank()) Text(row.optString("status"), color = purchaseMuted, fontSize = 12.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        TextButton(onClick = { decide("confirmed", "") }) { Text("تأكيد") }
                        TextButton(onClick = { decide("declined", "") }) { Text("اعتذار") }
                        TextButton(onClick = MoveAppointment(row, moving)) { Text("تغيير الموعد") }
                    }
                }
            }
            item("patientsTitle") { Text("المرضى (${patients.value.size})", color = purchaseInk, fontWeight = FontWeight.Bold) }
            if (patients.value.isEmpty()) item("empty") { Text("لا يوجد مرضى مرتبطون بالعيادة بعد.", color = purchaseMuted) }
            items(patients.value, key = { "p:" + it.optString("patientId") }) { row ->
                PurchaseCard(onClick = OpenPatientFromPatient(row, open)) {
                    Text(row.optString("name"), color = purchaseInk, fontWeight = FontWeight.SemiBold)
                    if (row.optString("phone").isNotBlank()) Text(row.optString("phone"), color = purchaseMuted, fontSize = 13.sp)
                }
            }
        }
    }
    moving.value?.let { row ->
        var at by remember(row) { mutableStateOf(row.optString("at")) }
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { moving.value = null },
            title = { Text("موعد جديد") },
            text = { OutlinedTextField(at, { at = it }, label = { Text("yyyy-MM-ddTHH:mm") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    AppointmentStatusHandler(scope, graph, row, problem, patients, alerts, appointments)("moved", at.trim())
                    moving.value = null
                }) { Text("حفظ") }
            },
            dismissButton = { TextButton(onClick = { moving.value = null }) { Text("إلغاء") } },
        )
    }
}

/** One patient: alerts, medications, limits, history and deletion. */
@Composable
private fun AfyaPatient(graph: AppGraph, id: String, problem: MutableState<String?>, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val data = remember(id) { mutableStateOf<JSONObject?>(null) }
    val limits = remember(id) { mutableStateOf<Map<String, String>>(emptyMap()) }
    val medName = remember(id) { mutableStateOf("") }
    val medDose = remember(id) { mutableStateOf("") }
    val limitsSaved = remember(id) { mutableStateOf(false) }
    LaunchedEffect(id) { loadPatient(scope, graph, id, data, limits, problem) }
    val patient = data.value
    Scaffold(containerColor = purchasePage, topBar = { PurchasePageBar(patient?.optString("name").orEmpty().ifBlank { "المريض" }, onBack) }) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            problem.value?.let { p -> item("problem") { Text(p, color = AlertRed) } }
            if (patient == null) {
                item("loading") { Text("جارٍ التحميل…", color = purchaseMuted) }
                return@LazyColumn
            }
            items(patient.objects("alerts"), key = { "a:" + it.optString("id") }) { alert ->
                PurchaseCard {
                    Text(alert.optString("text"), color = AlertRed)
                    TextButton(onClick = { scope.launch { ackAlert(graph, alert, scope, id, data, limits, problem) } }) { Text("تم الاطلاع") }
                }
            }
            item("meds") {
                PurchaseCard {
                    Text("الأدوية", color = purchaseInk, fontWeight = FontWeight.Bold)
                    patient.objects("meds").forEach { m -> Text("${m.optString("name")} • ${m.optString("dose")}", color = purchaseInk, fontSize = 13.sp) }
                    OutlinedTextField(medName.value, { medName.value = it }, Modifier.fillMaxWidth(), label = { Text("اسم الدواء") }, singleLine = true)
                    OutlinedTextField(medDose.value, { medDose.value = it }, Modifier.fillMaxWidth(), label = { Text("الجرعة") }, singleLine = true)
                    Button(
                        onClick = { scope.launch { addPatientMed(graph, id, JSONArray().put("08:00"), medName, medDose, scope, data, limits, problem) } },
                        enabled = medName.value.isNotBlank(),
                    ) { Text("إضافة دواء") }
                }
            }
            item("limits") {
                PurchaseCard {
                    Text("الحدود الحرجة", color = purchaseInk, fontWeight = FontWeight.Bold)
                    limits.value.forEach { (type, value) ->
                        OutlinedTextField(value, { v -> limits.value = limits.value + (type to v); limitsSaved.value = false }, Modifier.fillMaxWidth(), label = { Text(type) }, singleLine = true)
                    }
                    Button(onClick = { scope.launch { saveLimits(graph, id, limits, limitsSaved, problem) } }) { Text(if (limitsSaved.value) "حُفظت الحدود" else "حفظ الحدود") }
                }
            }
            item("history") {
                Column { PatientHistory(graph, id, patient.objects("history")) { loadPatient(scope, graph, id, data, limits, problem) } }
            }
            item("delete") {
                OutlinedButton(onClick = { scope.launch { deletePatient(graph, id, onBack) } }, modifier = Modifier.fillMaxWidth()) {
                    Text("إزالة المريض من العيادة", color = AlertRed)
                }
            }
        }
    }
}
