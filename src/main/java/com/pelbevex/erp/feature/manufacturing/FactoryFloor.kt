/*
 * Builds the manufacturing floor data: active work-order tasks from synced record tables, and a
 * running clock text for each task. floorTasks joins work orders to their parent orders and work
 * sessions. It sums the minutes of closed sessions and takes the earliest start among open ones.
 * clockText adds the time elapsed since that start to the logged minutes.
 */
package com.pelbevex.erp.feature.manufacturing

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Contactless
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.FactoryLookup
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.apps.serverMessage
import com.pelbevex.erp.feature.common.ErpSheetDialog
import com.pelbevex.erp.feature.employeesapp.CardAid
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import com.pelbevex.erp.feature.records.RecordPalette
import com.pelbevex.erp.feature.records.num
import com.pelbevex.erp.feature.supply.BarcodeCameraDialog
import java.time.Duration
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.text.isBlank
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** صيغة طابع الوقت */
private val Stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** حالات أمر العمل النشط في الأرضية */
private val ActiveStates = setOf("جاهز", "قيد التشغيل", "متوقف")

private fun nowStamp(): String = LocalDateTime.now().format(Stamp)

/**
 * يحوّل طابع وقت من أرضية المصنع إلى LocalDateTime.
 *
 * الطابع ذو الإزاحة (Z أو ±hh:mm) يُحوَّل إلى التوقيت المحلي للجهاز، وغيره يُقرأ كما هو
 * (أول 19 حرفاً). أي طابع فارغ أو غير قابل للقراءة يصير null.
 */
fun parseFloorStamp(text: String): LocalDateTime? {
    val t = text.trim()
    if (t.isBlank()) return null
    val zoned = t.endsWith("Z") || Regex("[+-]\\d{2}:\\d{2}$").containsMatchIn(t)
    if (zoned) {
        // The return inside runCatching leaves the function directly, so a failed offset parse
        // falls through to the local parse below.
        runCatching { return OffsetDateTime.parse(t.replace(' ', 'T')).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime() }
    }
    // take(19) keeps the date and seconds and drops any fraction or trailing text before parsing.
    return runCatching { LocalDateTime.parse(t.take(19).replace(' ', 'T')) }.getOrNull()
}

/** يصعد من الـ Context حتى يجد الـ Activity الحاوي */
private fun Context.activity(): Activity? {
    var c: Context? = this
    // Unwraps baseContext until an Activity appears, and returns null if the chain ends first.
    while (c is ContextWrapper) { if (c is Activity) return c; c = c.baseContext }
    return null
}

/**
 * مهام الأرضية: أوامر العمل النشطة التي لم يكتمل أمرها ولم يُلغَ، مرتبة بالحالة
 * (قيد التشغيل ثم متوقف ثم غيرها) ثم رقم الأمر ثم التسلسل.
 */
private fun floorTasks(data: RecordData): List<FloorTask> {
    // associateBy keeps the last row when keys repeat.
    val orders = data.rows("MfgOrders").associateBy { it.key }
    val sessionsByOrder = data.rows("MfgWorkSessions").groupBy { it.get("workOrderKey") }
    val activeOrders = data.rows("MfgWorkOrders")
        .filter { it.get("Status") in ActiveStates && orders[it.get("orderKey")]?.get("Status") !in setOf("مكتمل", "ملغي") }
    return activeOrders.map { wo ->
        val order = orders[wo.get("orderKey")]
        val sessions = sessionsByOrder[wo.key].orEmpty()
        val open = sessions.filter { it.get("EndedAt").isBlank() }
        FloorTask(
            wo,
            order?.get("OrderNo").orEmpty(),
            FactoryLookup.productNames[order?.get("productKey").orEmpty()].orEmpty(),
            order?.number("PlannedQty") ?: 0.0,
            sessions.filter { it.get("EndedAt").isNotBlank() }.sumOf { it.number("Minutes") },
            open.mapNotNull { parseFloorStamp(it.get("StartedAt")) }.minOrNull(),
            open.map { it.get("EmployeeName") }.filter { it.isNotBlank() }.distinct(),
        )
    }.sortedWith(compareBy({ t -> when (t.op.get("Status")) {
        "قيد التشغيل" -> 0; "متوقف" -> 1; else -> 2 } }, { it.orderNo }, { it.op.int("Sequence") }))
}

/** عداد الزمن لمهمة: الدقائق المجمعة + جلسات مفتوحة (لمهمة قيد التشغيل) */
private fun clockText(task: FloorTask, now: LocalDateTime): String {
    // Negative spans, where the start is after now, clamp to zero.
    val open = task.since?.let { Duration.between(it, now).seconds.coerceAtLeast(0) / 60.0 } ?: 0.0
    // Example: 90.5 logged minutes plus 0.5 open gives 5460 seconds, which renders as 01:31:00.
    // toLong truncates leftover fractions of a second.
    val totalSeconds = ((task.logged + open) * 60).toLong()
    val h = totalSeconds / 3600; val m = totalSeconds % 3600 / 60; val s = totalSeconds % 60
    val planned = task.op.number("PlannedMinutes")
    return "%02d:%02d:%02d".format(Locale.US, h, m, s) + if (planned > 0) "  / مخطط ${num(planned)} د" else ""
}

/*
 * Runs a factory-floor screen for one tenant: it shows a cached ERP snapshot at once, refreshes it
 * once and then follows live snapshot updates, and derives the floor tasks from the records. A
 * worker is identified by an NFC tag or a camera-scanned card code, and both paths write into the
 * same shared states (busy, message, snapshot, worker). Picking a task to stop fills the stopping
 * state, which opens a dialog that collects the produced quantity and waste and hands them to
 * confirmTask. A once-per-second clock state is passed to the body for time displays.
 */
@Composable
fun FactoryFloorScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    // A null user gives an empty tenant, and every effect below then returns without loading
    // anything.
    val tenant = user?.tenantId.orEmpty()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from the peeked snapshot so the screen can show cached data before the refresh below
    // finishes.
    val snapshot = remember { mutableStateOf<NativeErpSnapshot?>(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    val worker = remember { mutableStateOf<FloorWorker?>(null) }
    val typed = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scanning = remember { mutableStateOf(false) }
    // مهمة المصنع النشطة التي تُؤخذ كميتها المنتجة وهالكها عند الإيقاف.
    val stopping = remember { mutableStateOf<Triple<FloorTask, Boolean, Boolean>?>(null) }
    val now = remember { mutableStateOf(LocalDateTime.now()) }

    LaunchedEffect(tenant) {
        if (tenant.isBlank()) return@LaunchedEffect
        // If the refresh fails, runCatching discards the error and the peeked snapshot stays on
        // screen.
        runCatching { graph.nativeSyncRepository.snapshot(tenant, true) }
            .onSuccess { snapshot.value = it }
    }
    LaunchedEffect(tenant) {
        if (tenant.isBlank()) return@LaunchedEffect
        // Each emitted snapshot replaces the current one; the effect restarts if the tenant
        // changes.
        graph.nativeSyncRepository.observeSnapshots(tenant).collect { snapshot.value = it }
    }
    LaunchedEffect(Unit) {
        // The loop ends only when the composable leaves composition and the coroutine is cancelled
        // at delay.
        while (true) {
            now.value = LocalDateTime.now()
            delay(1_000L)
        }
    }
    // Falls back to empty RecordData so the tasks and body still render with no snapshot.
    val data = snapshot.value?.records ?: RecordData()
    // Keep the lookup's product names in sync with the loaded master data.
    snapshot.value?.records?.let { records ->
        FactoryLookup.productNames = records.rows("MfgProducts")
            .associate { it.key to it["ProductName"] }
    }
    // Tasks are rebuilt only when data changes, not on every one-second tick.
    val tasks = remember(data) { floorTasks(data) }
    // The adapter is null on devices without NFC, and then reader mode is never enabled.
    val adapter = remember { NfcAdapter.getDefaultAdapter(context) }

    // Reader mode is enabled only with both an adapter and an activity. onDispose turns it off, so
    // the activity does not keep reading tags after the screen closes.
    DisposableEffect(adapter) {
        val current = context.activity()
        if (adapter != null && current != null) {
            adapter.enableReaderMode(current, { tag ->
                readCard(scope, busy, message, graph, snapshot, worker, tag)
            }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null)
        }
        onDispose {
            if (adapter != null && current != null) adapter.disableReaderMode(current)
        }
    }

    Scaffold(
        topBar = { FactoryFloorBar(onBack) },
        containerColor = purchasePage,
    ) { padding ->
        FloorBody(adapter, tasks, data, scope, graph, tenant, worker, scanning, typed, snapshot, message, busy, now, stopping, padding)
    }

    if (scanning.value) {
        // While busy, the hint changes to a checking message.
        val scanHint = if (busy.value) "يتحقق…" else "وجّه الكاميرا إلى رمز بطاقة العامل"
        BarcodeCameraDialog(
            "بطاقة العامل",
            scanHint,
            { code ->
                scanning.value = false
                // The dialog is closed before the code is checked, and "qr" marks the source,
                // whereas NFC tags go through handleNfcTag.
                identifyCard(scope, busy, message, graph, snapshot, worker, code, "qr")
            },
            { scanning.value = false },
        )
    }

    // The destructured booleans choose between the finish and stop wording.
    stopping.value?.let { (task, running, paused) ->
        val quantity = remember(task.op.key) { mutableStateOf("") }
        val weight = remember(task.op.key) { mutableStateOf("") }
        ErpSheetDialog(
            onDismissRequest = { stopping.value = null },
            title = { Text(if (paused) "إنهاء" else "إيقاف") },
            confirmButton = {
                TextButton(onClick = {
                    confirmStop(task, running, paused, quantity, weight, message, stopping, scope, busy, data, worker, graph, tenant, snapshot)
                }) { Text(if (paused) "إنهاء" else "إيقاف") }
            },
            dismissButton = {
                TextButton(onClick = { stopping.value = null }) { Text("") }
            },
        ) {
            // Both fields keep raw text; the values are handed to confirmTask only when the
            // confirm button is pressed.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = quantity.value,
                    onValueChange = { quantity.value = it },
                    label = { Text("") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = weight.value,
                    onValueChange = { weight.value = it },
                    label = { Text("كمية الهالك") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                // The paused case closes open work sessions and completes the operation. Otherwise
                // it closes the session and adds the produced and wasted amounts.
                Text(
                    if (paused) "تُغلق جلسات العمل المفتوحة وتكتمل العملية." else "تُغلق جلسة العمل ويُضاف ما أُنتج وما تلف.",
                    color = purchaseMuted,
                    fontSize = 12.5.sp,
                )
            }
        }
    }
}

/*
 * Identifies a factory-floor worker either from a typed employee number, matched against the
 * locally held ERP snapshot, or from a card token checked by the server. Results go into Compose
 * MutableState holders owned by the caller: the worker, a user-facing message, a busy flag and the
 * typed text, each reached through small read/write helpers. identifyCard uses the busy flag to
 * refuse overlapping requests and clears it once the request settles. A server-confirmed card
 * prefers the local record, so the attendance flag reflects today's HR check-in.
 */
// رقم العامل المعروف محلياً (من حضور اليوم / الموارد البشرية).
private fun findKnownWorker(snapshotState: MutableState<NativeErpSnapshot?>, number: String): FloorWorker? {
    // With no snapshot loaded yet, every lookup fails and returns null.
    val snap = readSnapshot(snapshotState) ?: return null
    // Both sides are trimmed and compared case-insensitively, so " e12 " matches "E12". With
    // duplicate numbers, the first employee in the list wins.
    val e = snap.employees.firstOrNull { it.employeeNo.trim().equals(number.trim(), ignoreCase = true) } ?: return null
    val today = java.time.LocalDate.now().toString()
    // The first ten characters of attendanceDate are compared with today's ISO yyyy-MM-dd date. A
    // row counts only if its check-in is non-blank. The employee number must match exactly here,
    // untrimmed.
    val inToday = snap.hrAttendance.any { a -> a.employeeNo == e.employeeNo && a.attendanceDate.take(10) == today && a.checkIn.isNotBlank() }
    return FloorWorker(e.employeeNo, e.fullName, inToday)
}

private fun identifyNumber(
    snapshotState: MutableState<NativeErpSnapshot?>,
    messageState: MutableState<String?>,
    workerState: MutableState<FloorWorker?>,
    typedState: MutableState<String>,
    text: String,
) {
    val w = findKnownWorker(snapshotState, text)
    // On success the typed text and any old message are cleared. On failure the typed text is kept
    // so the user can correct it.
    if (w != null) { writeWorker(workerState, w); writeTyped(typedState, ""); writeMessage(messageState, null) } else writeMessage(messageState, "لا يوجد موظف بهذا الرقم في الموارد البشرية.")
}

// التعريف بمصدر المسح/الإدخال عبر الخادم.
internal fun identifyCard(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    graph: AppGraph,
    snapshotState: MutableState<NativeErpSnapshot?>,
    workerState: MutableState<FloorWorker?>,
    token: String,
    via: String,
) {
    // A second tap while a request is in flight is ignored.
    if (readBusy(busyState)) return
    writeBusy(busyState, true)
    writeMessage(messageState, null)
    scope.launch {
        runCatching {
            graph.apiClient.post(
                "/api/v1/employees-app/cards/identify",
                JSONObject().put("token", token).put("via", via),
            ).body
        }.onSuccess { r ->
            if (!r.optBoolean("valid")) {
                writeMessage(messageState, "البطاقة غير صالحة: " + r.optString("reason").ifBlank { "لم يتعرف عليها الخادم." })
            } else {
                val no = r.optString("employeeNo")
                val local = findKnownWorker(snapshotState, no)
                // An unknown local worker falls back to the server's name, or the number itself
                // when the name is blank, and is marked as not checked in today.
                writeWorker(workerState, local ?: FloorWorker(no, r.optString("name").ifBlank { no }, false))
            }
        }.onFailure { writeMessage(messageState, serverMessage(it)) }
        // Runs after either outcome, because runCatching captures the exception instead of letting
        // it skip this line.
        writeBusy(busyState, false)
    }
}

private fun readSnapshot(delegate: MutableState<NativeErpSnapshot?>): NativeErpSnapshot? = delegate.value
fun writeSnapshot(delegate: MutableState<NativeErpSnapshot?>, snapshot: NativeErpSnapshot?) { delegate.value = snapshot }
internal fun readWorker(delegate: MutableState<FloorWorker?>): FloorWorker? = delegate.value
private fun writeWorker(delegate: MutableState<FloorWorker?>, worker: FloorWorker?) { delegate.value = worker }
private fun readTyped(delegate: MutableState<String>): String = delegate.value
private fun writeTyped(delegate: MutableState<String>, value: String) { delegate.value = value }
private fun readMessage(delegate: MutableState<String?>): String? = delegate.value
fun writeMessage(delegate: MutableState<String?>, value: String?) { delegate.value = value }
fun readBusy(delegate: MutableState<Boolean>): Boolean = delegate.value
private fun writeBusy(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }
private fun readScanning(delegate: MutableState<Boolean>): Boolean = delegate.value
private fun writeScanning(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }
private fun readStopping(delegate: MutableState<Triple<FloorTask, Boolean, Boolean>?>): Triple<FloorTask, Boolean, Boolean>? = delegate.value
internal fun writeStopping(delegate: MutableState<Triple<FloorTask, Boolean, Boolean>?>, value: Triple<FloorTask, Boolean, Boolean>?) { delegate.value = value }
fun readNow(delegate: MutableState<LocalDateTime>): LocalDateTime = delegate.value
private fun writeNow(delegate: MutableState<LocalDateTime>, value: LocalDateTime) { delegate.value = value }

/*
 * Reads a worker token from an NFC card and starts a floor task for the identified worker.
 * readCard exchanges one SELECT command with the card and passes the decoded token, or null, to
 * loadWorker on the main thread. start relies on worker already being set. It writes a new work
 * session, the updated operation and possibly its parent order through saveAll. The shared
 * MutableStates carry the busy flag, the user message, the latest snapshot and the current worker.
 */
private fun readCard(scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String?>, graph: AppGraph, snapshot: MutableState<NativeErpSnapshot?>, worker: MutableState<FloorWorker?>, tag: Tag) {
    // Tags without ISO-DEP support return here, so loadWorker is never called and no message is
    // set.
    val isoDep = IsoDep.get(tag) ?: return
    val payload = runCatching {
        val resp = try {
            // The timeout is in milliseconds, so each transceive waits up to three seconds.
            isoDep.connect(); isoDep.timeout = 3000
            // SELECT by AID; a good answer is the ASCII token followed by status 90 00.
            isoDep.transceive(byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, CardAid.size.toByte()) + CardAid + byteArrayOf(0x00))
        } finally {
            runCatching { isoDep.close() }
        }
        // With a 10-byte answer ending 90 00, the first 8 bytes become the token. A 2-byte
        // status-only answer or any other status word gives null, as does any exception in
        // runCatching.
        if (resp.size > 2 && resp[resp.size - 2] == 0x90.toByte() && resp[resp.size - 1] == 0x00.toByte()) resp.copyOfRange(0, resp.size - 2).toString(Charsets.US_ASCII) else null
    }.getOrNull()
    scope.launch(Dispatchers.Main) { loadWorker(payload, scope, busy, message, graph, snapshot, worker) }
}

/**
 * Saves one record at a time and keeps the snapshot each save returns, so the last save wins. A
 * throwing save stops the loop, but earlier records stay saved.
 */
private suspend fun saveAll(graph: AppGraph, tenant: String, snapshot: MutableState<NativeErpSnapshot?>, records: List<SyncedRecord>) {
    records.forEach { snapshot.value = graph.nativeSyncRepository.saveRecord(tenant, it) }
}

private fun start(scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String?>, graph: AppGraph, tenant: String, snapshot: MutableState<NativeErpSnapshot?>, data: RecordData, worker: MutableState<FloorWorker?>, task: FloorTask) {
    val w = worker.value ?: run {
        message.value = "عرّف العامل أولًا: بطاقته أو رقمه."
        return
    }
    // A session with a blank EndedAt is open, and any open session blocks this worker. The message
    // names that session's operation, or an empty name if the operation is not found.
    data.rows("MfgWorkSessions").firstOrNull { it.get("EndedAt").isBlank() && it.get("EmployeeNo") == w.number }?.let { active ->
        val activeOp = data.find("MfgWorkOrders", active.get("workOrderKey"))
        message.value = "${w.name} يعمل الآن على «${activeOp?.get("OperationName").orEmpty()}»؛ أوقفه هناك أولًا."
        return
    }
    // busy is set only after both checks pass, and it is cleared after either success or failure.
    busy.value = true
    scope.launch {
        runCatching {
            val now = nowStamp()
            val session = SyncedRecord.create("MfgWorkSessions")
                .with("workOrderKey", task.op.key).with("EmployeeNo", w.number).with("EmployeeName", w.name)
                .with("StartedAt", now).with("Source", "أندرويد").with("CreatedAt", now)
            // An existing StartedAt is kept, so restarting a paused operation keeps its first
            // start time.
            val op = task.op.with("Status", "قيد التشغيل").with("PausedAt", "").with("EmployeeName", w.name).let { if (it.get("StartedAt").isBlank()) it.with("StartedAt", now) else it }
            val updates = mutableListOf(session, op)
            data.find("MfgOrders", task.op.get("orderKey"))?.let { order ->
                if (order.get("Status") !in setOf("مكتمل", "ملغي", "قيد التصنيع")) updates.add(order.with("Status", "قيد التصنيع").with("UpdatedAt", now))
            }
            saveAll(graph, tenant, snapshot, updates)
        }.onSuccess { message.value = if (!w.checkedIn) "بدأ ${w.name} — تنبيه: لا يوجد تسجيل حضور له اليوم." else "بدأ ${w.name} العمل على «${task.op.get("OperationName")}»." }
            .onFailure { message.value = it.message ?: "تعذر الحفظ." }
        busy.value = false
    }
}

/*
 * Records a stop or finish of one manufacturing operation from the factory floor screen. It closes
 * the operation's open work sessions, updates the operation's quantities, minutes and status,
 * rolls totals into its production order, and saves every changed record in one call. The work
 * runs in a coroutine; `busy` is set before it starts and cleared after it ends, and `message` is
 * set from the outcome.
 */
/**
 * Record type names used as keys for `data.rows` and `data.find`.
 */
private const val F_ORDER = "MfgOrders"

private const val F_OP = "MfgWorkOrders"

private const val F_SESSION = "MfgWorkSessions"

private const val F_QC = "MfgQualityChecks"

// ── Screen ───────────────────────────────────────────────────────────

private fun factoryFloorScreenStop(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    data: RecordData,
    worker: MutableState<FloorWorker?>,
    graph: AppGraph,
    tenant: String,
    snapshot: MutableState<NativeErpSnapshot?>,
    message: MutableState<String?>,
    task: FloorTask,
    onlyMine: Boolean,
    finish: Boolean,
    produced: Double,
    scrap: Double,
) {
    // Set before launching so the screen sees it at once; it is cleared at the end whether saving
    // succeeds or fails, because `runCatching` captures the exception.
    busy.value = true
    scope.launch {
        runCatching {
            val stamp = nowStamp()
            val now = LocalDateTime.now()
            // Close the open session(s) of this operation.
            val sessions = data.rows(F_SESSION).filter { it["workOrderKey"] == task.op.key }
            // Finishing closes every open session. A pause with `onlyMine` closes only sessions
            // whose employee number matches the current worker, so with no worker none match.
            val open = sessions.filter {
                it["EndedAt"].isBlank() &&
                    (finish || !onlyMine || it["EmployeeNo"] == worker.value?.number)
            }
            val closed = open.mapIndexed { index, session ->
                val started = parseFloorStamp(session["StartedAt"])
                // A start at 09:00 stopped at 09:45 gives 45.00 minutes; an unparseable start
                // gives 0, and a negative span is clamped to 0.
                val minutes = if (started != null) {
                    java.time.Duration.between(started, now).seconds.coerceAtLeast(0).toDouble() / 60.0
                } else {
                    0.0
                }
                // Reported quantities go to the last closed session so
                // nothing is counted twice.
                val lastClosed = index == open.lastIndex
                session
                    .with("EndedAt", stamp)
                    .with("Minutes", "%.2f".format(java.util.Locale.US, minutes))
                    .with("ProducedQty", (session.number("ProducedQty") + if (lastClosed) produced else 0.0).toString())
                    .with("ScrapQty", (session.number("ScrapQty") + if (lastClosed) scrap else 0.0).toString())
            }
            val closedByKey = closed.associateBy { it.key }
            // Merges the closed rows into the full session list so the totals below see the new
            // end stamps before anything is saved.
            val merged = sessions.map { old -> closedByKey[old.key] ?: old }
            // Update the operation.
            val newProduced = task.op.number("ProducedQty") + produced
            val newScrap = task.op.number("ScrapQty") + scrap
            // A pause limited to the current worker can leave other workers' sessions open.
            val stillOpen = merged.any { it["EndedAt"].isBlank() }
            // ActualMinutes is recomputed over all closed sessions rather than incremented, so
            // repeated stops do not double count.
            val totalMinutes = merged.filter { it["EndedAt"].isNotBlank() }.sumOf { it.number("Minutes") }
            val updated = task.op
                .with("ProducedQty", newProduced.toString())
                .with("ScrapQty", newScrap.toString())
                .let { if (merged.isNotEmpty()) it.with("ActualMinutes", "%.2f".format(java.util.Locale.US, totalMinutes)) else it }
            // Finishing lists the distinct worker names from all sessions, falling back to the
            // existing name. A pause sets the paused status only when no session is still open;
            // otherwise the status is left unchanged.
            val closedOp = if (finish) {
                val team = merged.map { it["EmployeeName"] }.filter { it.isNotBlank() }.distinct().joinToString("، ")
                updated
                    .with("Status", "مكتمل")
                    .with("FinishedAt", stamp)
                    .with("EmployeeName", team.ifBlank { updated["EmployeeName"] })
            } else if (!stillOpen) {
                updated.with("Status", "متوقف").with("PausedAt", stamp)
            } else {
                updated
            }
            val records = closed.toMutableList()
            records += closedOp
            // Roll up the production order.
            var orderStatus: String? = null
            val order = data.find(F_ORDER, task.op["orderKey"])
            if (order != null) {
                val allOps = data.rows(F_OP)
                    .filter { it["orderKey"] == order.key }
                    .map { if (it.key == closedOp.key) closedOp else it }
                // Produced is the maximum over operations while scrap is summed: produced 10 and 8
                // gives 10; scrap 2 and 1 gives 3.
                val produced2 = allOps.maxOfOrNull { it.number("ProducedQty") } ?: 0.0
                val scrap2 = allOps.sumOf { it.number("ScrapQty") }
                var updatedOrder = order
                    .with("ProducedQty", produced2.toString())
                    .with("ScrapQty", scrap2.toString())
                    .with("UpdatedAt", stamp)
                // The roll-up of status happens only on finish, and only when every operation,
                // including this one, carries the same completed status written above.
                if (finish && allOps.all { it["Status"] == "مكتمل" }) {
                    // Once every operation is done the order is ready, or
                    // complete when a quality check accepted it and none rejected it.
                    val qc = data.rows(F_QC).filter { it["orderKey"] == order.key }
                    val accepted = qc.any { it["Decision"] == "قبول" }
                    val rejected = qc.any { it["Decision"] == "رفض" }
                    orderStatus = when {
                        accepted && !rejected -> "مكتمل"
                        else -> "جاهز"
                    }
                    updatedOrder = updatedOrder.with("Status", orderStatus!!)
                }
                records += updatedOrder
            }
            saveAll(graph, tenant, snapshot, records)
            // Returned so the message can tell an order completion from an operation completion.
            orderStatus
        }.onSuccess { orderStatus ->
            message.value = when {
                orderStatus == "مكتمل" -> "اكتملت العملية واكتمل أمر التصنيع؛ يتحرك المخزون عند وصوله إلى ويندوز."
                orderStatus == "جاهز" -> "اكتملت العملية. أمر التصنيع ينتظر فحص جودة مقبولًا قبل إكماله."
                finish -> "اكتملت العملية."
                else -> "سُجّل الإيقاف."
            }
        }.onFailure { message.value = it.message ?: "تعذر الحفظ." }
        busy.value = false
    }
}

/*
 * Draws the factory floor screen's top bar.
 */
// Top bar of the factory floor screen.
@Composable
fun FactoryFloorBar(onBack: () -> Unit) {
    // Reuses the purchases page bar with a fixed title string, passing the back callback through
    // unchanged.
    PurchasePageBar("\u0623\u0631\u0636 \u0627\u0644\u0645\u0635\u0646\u0639", onBack)
}


/*
 * Draws one card per factory-floor operation and handles the confirm step of its stop/finish
 * dialog. FloorCard picks an accent colour from the operation's status, works out whether the
 * given worker is on the task, and hands the layout to floorCardContent along with the start and
 * stop callbacks. confirmStop reads the two quantity text states and validates them. It then
 * clears the pending-stop state before passing the parsed numbers to stopFloorTask.
 */
/**
 * Plain read/write accessors for the dialog's produced and scrap text fields.
 */
private fun producedText(m: MutableState<String>) = m.value
private fun setProduced(m: MutableState<String>, v: String) { m.value = v }
private fun scrapText(m: MutableState<String>) = m.value
private fun setScrap(m: MutableState<String>, v: String) { m.value = v }

// Title of the stop/finish dialog for the given operation.
@Composable
private fun StopDialogTitle(finish: Boolean, task: FloorTask) {
    val name = task.op["OperationName"]
    Text((if (finish) "إنهاء «" else "إيقاف «") + name + "»")
}

// Confirm action of the stop/finish dialog: parses the entered quantities
// (blank counts as zero, comma accepted as decimal separator) and stops the task.
private fun confirmStop(
    task: FloorTask, onlyMine: Boolean, finish: Boolean,
    produced: MutableState<String>, scrap: MutableState<String>, message: MutableState<String?>,
    stopping: MutableState<Triple<FloorTask, Boolean, Boolean>?>, scope: CoroutineScope,
    busy: MutableState<Boolean>, data: RecordData, worker: MutableState<FloorWorker?>,
    graph: AppGraph, tenant: String, snapshot: MutableState<NativeErpSnapshot?>,
) {
    // Example: " 12,5 " becomes "12.5" and parses to 12.5, an empty field becomes 0.0, and "abc"
    // gives null.
    val p = producedText(produced).trim().replace(',', '.').ifBlank { "0" }.toDoubleOrNull()
    val s = scrapText(scrap).trim().replace(',', '.').ifBlank { "0" }.toDoubleOrNull()
    // On unparsable or negative input only the message is set, so stopping keeps its value and
    // stopFloorTask is not called.
    if (p == null || s == null || p < 0.0 || s < 0.0) {
        message.value = "الكميات أرقام موجبة أو صفر."
        return
    }
    // Pending-stop state is cleared before the stop call starts, not after it finishes.
    stopping.value = null
    factoryFloorScreenStop(scope, busy, data, worker, graph, tenant, snapshot, message, task, onlyMine, finish, p, s)
}

@Composable
internal fun FloorCard(
    task: FloorTask, now: LocalDateTime, worker: FloorWorker?, busy: Boolean,
    onStart: () -> Unit, onStop: (Boolean, Boolean) -> Unit,
) {
    val status = task.op["Status"]
    // Running is green, stopped is amber, and any other status, including a missing one, is blue.
    val color = when (status) {
        "قيد التشغيل" -> RecordPalette.green
        "متوقف" -> RecordPalette.amber
        else -> RecordPalette.blue
    }
    // The worker is on this task only while it is running.
    val mine = worker != null && task.since != null && task.workers.contains(worker.name)
    // A 2dp border in the status colour appears only while task.since is set; otherwise the card
    // gets a 1dp outline.
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(
            if (task.since != null) 2.dp else 1.dp,
            if (task.since != null) color else MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        floorCardContent(task, now, color, status, mine, onStart, busy, worker, onStop)
    }
}

/*
 * Draws the body of one factory-floor task card inside a Compose column, reading the order line,
 * sequence, operation name, machine and quantities from the task's op record by key. The caller
 * supplies the status text, its color, the clock reference time, the mine and busy flags, the
 * selected worker and the callbacks. Button presses go back to the caller only through onStart and
 * onStop, and busy disables every control.
 */
// Card body for one floor task: the order line, operation and machine, the clock,
// the produced quantity with its progress bar, the workers, and the start and stop controls.
@Composable
private fun ColumnScope.floorCardContent(
    task: FloorTask,
    now: LocalDateTime,
    color: Color,
    status: String,
    mine: Boolean,
    onStart: () -> Unit,
    busy: Boolean,
    worker: FloorWorker?,
    onStop: (activity: Boolean, operation: Boolean) -> Unit,
) {
    // الأوردر • المنتج ثم رقم ثم اسم العملية
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${task.orderNo} • ${task.product}",
                Modifier.weight(1f),
                color = purchaseMuted,
                fontSize = 12.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The same caller-given color is reused for the running clock and the progress bar, so
            // all three match.
            Text(status, color = color, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(
            "${task.op.int("Sequence")}. ${task.op.get("OperationName")}",
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        // The machine line is left out entirely when the name is blank, rather than showing an
        // empty row.
        val machine = task.op.get("MachineName")
        if (machine.isNotBlank()) Text(machine, color = purchaseMuted, fontSize = 12.5.sp)

        // العدّاد الحي
        Text(
            clockText(task, now),
            color = if (task.since != null) color else purchaseMuted,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )

        // الكمية المنتجة / المخطّطة (شريط + تالف)
        val produced = task.op.number("ProducedQty")
        // The scrap part is added only when ScrapQty is above zero; for example, produced 30 of 40
        // with scrap 2 reads with "• تالف 2.00" appended.
        Text(
            "المنتَج ${num(produced, 2)} من ${num(task.plannedQty, 2)}" +
                (if (task.op.number("ScrapQty") > 0) " • تالف ${num(task.op.number("ScrapQty"), 2)}" else ""),
            color = purchaseMuted, fontSize = 12.5.sp,
        )
        // The progress value is kept as a remembered lambda keyed on the task and produced
        // quantity, and it is clamped to 0..1. For example, 30 of 40 gives 0.75, 50 of 40 gives
        // 1.0, and a planned quantity of 0 gives 0 instead of dividing by zero.
        val progress = remember(task, produced) {
            { if (task.plannedQty > 0) (produced / task.plannedQty).toFloat().coerceIn(0f, 1f) else 0f }
        }
        LinearProgressIndicator(
            progress = progress, Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
            color = color,
        )

        // The workers line appears only when the list has names, which are joined with an Arabic
        // comma.
        if (task.workers.isNotEmpty()) {
            Text("يعمل الآن: " + task.workers.joinToString("، "), fontSize = 13.sp)
        }

        // الأزرار
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Start is shown only when mine is false, and it stays disabled while busy or while no
            // worker is selected.
            if (!mine) {
                // للعامل: بدء/انضمام للعملية
                Button(onClick = onStart, enabled = !busy && worker != null) { Text("بدء") }
            }
            // The pause button exists only while the task has a since value; its label switches on
            // mine.
            if (task.since != null) {
                // أثناء التشغيل: أوقف عملي أو أوقف الكل
                val stopWork = remember(onStop, mine) { { stopWithoutFlag(onStop, mine) } }
                OutlinedButton(onClick = stopWork, enabled = !busy) {
                    Icon(Icons.Filled.Pause, contentDescription = null)
                    Spacer(Modifier.width(4.dp))
                    Text(if (mine) "أوقف عملي" else "أوقف الكل")
                }
            }
            // The end-operation handler is remembered on onStop and mine, so it is rebuilt when
            // either changes. The button is always shown and is disabled only while busy.
            val stopAll = remember(onStop, mine) { { stopWithFlag(onStop, mine) } }
            OutlinedButton(onClick = stopAll, enabled = !busy) { Text("إنهاء العملية") }
        }
    }
}

/*
 * Two helpers call onStop with mine as its user argument, differing only in the done value.
 */
// Wrap the stop callback for a floor card, passing a fixed second flag value.

private fun stopWithoutFlag(onStop: (user: Boolean, done: Boolean) -> Unit, mine: Boolean) {
    // Callers reach the done-false path here; stopWithFlag sends true instead.
    onStop(mine, false)
}

private fun stopWithFlag(onStop: (user: Boolean, done: Boolean) -> Unit, mine: Boolean) {
    onStop(mine, true)
}

/** Takes the token read from a worker's card (null when the card gave none) to the server check. */
private fun loadWorker(
    payload: String?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    graph: AppGraph,
    snapshot: MutableState<NativeErpSnapshot?>,
    worker: MutableState<FloorWorker?>,
) {
    if (payload.isNullOrBlank()) {
        writeMessage(message, "تعذرت قراءة البطاقة. قرّبها من الجهاز مرة أخرى.")
        return
    }
    identifyCard(scope, busy, message, graph, snapshot, worker, payload, "nfc")
}

/**
 * Body of the factory floor: who works (card, camera or typed number), the last message, then one
 * card per operation with its start and stop controls.
 */
@Composable
private fun FloorBody(
    adapter: NfcAdapter?,
    tasks: List<FloorTask>,
    data: RecordData,
    scope: CoroutineScope,
    graph: AppGraph,
    tenant: String,
    worker: MutableState<FloorWorker?>,
    scanning: MutableState<Boolean>,
    typed: MutableState<String>,
    snapshot: MutableState<NativeErpSnapshot?>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
    now: MutableState<LocalDateTime>,
    stopping: MutableState<Triple<FloorTask, Boolean, Boolean>?>,
    padding: PaddingValues,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(12.dp, 12.dp, 12.dp, 32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            PurchaseCard {
                val current = worker.value
                if (current == null) {
                    Text("عرّف العامل", color = purchaseInk, fontWeight = FontWeight.Bold)
                    if (adapter != null) Text("قرّب بطاقة العامل من الجهاز، أو امسح رمزها، أو اكتب رقمه.", color = purchaseMuted, fontSize = 12.5.sp)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = typed.value,
                            onValueChange = { typed.value = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("رقم العامل") },
                            singleLine = true,
                        )
                        Button(onClick = { identifyNumber(snapshot, message, worker, typed, typed.value) }, enabled = typed.value.isNotBlank() && !busy.value) { Text("تعريف") }
                    }
                    OutlinedButton(onClick = { scanning.value = true }, enabled = !busy.value) { Text("مسح بطاقة بالكاميرا") }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(current.name, color = purchaseInk, fontWeight = FontWeight.Bold)
                            Text(if (current.checkedIn) "رقم ${current.number} • حاضر اليوم" else "رقم ${current.number} • لا حضور اليوم", color = purchaseMuted, fontSize = 12.5.sp)
                        }
                        TextButton(onClick = { worker.value = null }) { Text("تغيير") }
                    }
                }
            }
        }
        message.value?.let { text -> item { Text(text, color = purchaseInk, fontSize = 13.sp) } }
        if (tasks.isEmpty()) item { Text("لا توجد عمليات جاهزة أو قيد التشغيل.", color = purchaseMuted) }
        items(tasks, key = { it.op.key }) { task ->
            FloorCard(
                task, now.value, worker.value, busy.value,
                onStart = { start(scope, busy, message, graph, tenant, snapshot, data, worker, task) },
                onStop = { mine, done -> stopping.value = Triple(task, mine, done) },
            )
        }
    }
}
