/*
 * Runs the factory-floor screen: it identifies a worker by NFC tag, camera scan or typed number,
 * loads a shop-floor snapshot through graph.shopFloor, and lists each operation with a live timer.
 * The worker, snapshot, busy flag and message are shared state. Every identify, refresh and stop
 * path writes to them, and the header card and task list read them back. NFC reader mode stays
 * armed only while no worker is selected. A ticking loop advances `now` so open timers move
 * between snapshot loads. factoryTaskItem turns each operation and its open line into elapsed,
 * remaining, overtime and progress values.
 */
package com.pelbevex.erp.feature.manufacturing

import android.nfc.NfcAdapter
import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Contactless
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.records.RecordPalette
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min
import kotlin.text.isBlank

/**
 * Screen entry point; `initialSnapshot` is shown until the first refresh finishes, and its
 * warnings are surfaced once per routeKey.
 */
@Composable
fun FactoryFloorScreen(
    data: RecordData,
    graph: AppGraph,
    tenant: String,
    routeKey: String? = null,
    initialSnapshot: NativeErpSnapshot? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the context so the activity lookup reruns only when the context changes; a null
    // activity also forces `nfc` to null below.
    val activity = remember(context) { context.findActivity() }
    // A null adapter makes every NFC branch fall back to the camera and typed-number hints, and
    // the reader-mode effect does nothing.
    val nfc = remember(activity) { if (activity == null) null else NfcAdapter.getDefaultAdapter(activity) }
    // Null means no worker is selected; this value keys the NFC effect and gates every task
    // button's enablement.
    val worker = remember { mutableStateOf<FloorWorker?>(null) }
    val scanning = remember { mutableStateOf(false) }
    val typed = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val snapshot = remember { mutableStateOf(initialSnapshot) }
    // Local wall-clock millis, advanced by the tick loop and passed to every task row for its
    // timer.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // When non-null, the stop dialog at the bottom is shown for this task and its open line.
    var stopping by remember { mutableStateOf<Pair<FloorTask, FloorLineSnapshot>?>(null) }

    // Replaces the whole snapshot, so `tasks` and every row recompute because `tasks` is
    // remembered on the snapshot object.
    suspend fun refresh() {
        busy.value = true
        snapshot.value = graph.shopFloor.snapshot(data)
        busy.value = false
    }

    fun identifyNumber(raw: String) {
        // Until a snapshot has loaded, a typed number is ignored with no message.
        val snap = snapshot.value ?: return
        // Resolved locally against the loaded snapshot, with no network call, unlike identifyTag.
        val employee = snap.employeeByNumber(raw)
        if (employee == null) {
            message.value = "لا يوجد موظف بهذا الرقم."
            return
        }
        worker.value = FloorWorker(
            employee.id,
            employee.displayName,
            employee.number,
            employee.checkedInToday,
        )
        // The field is cleared only on success, so an unknown number stays in place for
        // correction.
        typed.value = ""
        message.value = "تم تحديد العامل — يمكنك الآن التنفيذ."
    }

    fun identifyTag(tagId: String) {
        // Launched in the composition scope, so it is cancelled if the screen leaves composition
        // mid-request.
        scope.launch {
            busy.value = true
            message.value = null
            try {
                val info = graph.shopFloor.identifyTag(data, tagId)
                worker.value = FloorWorker(info.id, info.name, info.number, info.checkedInToday)
                message.value = "تم تحديد العامل — يمكنك الآن التنفيذ."
            } catch (e: IllegalArgumentException) {
                message.value = e.message
            } catch (_: Exception) {
                message.value = "تعذّر تحديد العامل."
            } finally {
                busy.value = false
            }
        }
    }

    // Keyed on the worker: selecting one disposes this effect and disables reader mode, and
    // pressing the change button re-arms it.
    DisposableEffect(activity, worker.value) {
        if (nfc != null && activity != null && worker.value == null) {
            try {
                // Reads NFC-A and NFC-B tags, skipping the NDEF check so only the tag id matters,
                // with a 200 ms presence-check delay.
                enableReaderMode(
                    activity, nfc,
                    intArrayOf(NfcAdapter.FLAG_READER_NFC_A, NfcAdapter.FLAG_READER_NFC_B,
                        NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK),
                    Bundle().apply { putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 200) },
                ) { tag ->
                    val id = nfcTagId(tag)
                    // Clears the camera-scan flag so a tag read ends any scan request before
                    // identification starts.
                    scanning.value = false
                    identifyTag(id)
                }
            } catch (ignored: Exception) {
                // If enabling fails, reader mode is switched off so the adapter is not left
                // half-configured.
                stopCatching { disableReaderMode(activity, nfc) }
            }
        }
        // Disables reader mode on every dispose whenever an adapter exists, even if enabling never
        // succeeded.
        onDispose { if (nfc != null && activity != null) stopCatching { disableReaderMode(activity, nfc) } }
    }

    // Restarts whenever the open lines or server time change. It ticks every second while any open
    // line has no fixed duration, for example a running task. When every line is closed it sleeps
    // 5 s per pass without touching `now`.
    LaunchedEffect(snapshot.value?.openLines.orEmpty(), snapshot.value?.serverNow) {
        while (true) {
            val anyOpen = snapshot.value?.openLines.orEmpty().any { it.durationSeconds == null }
            if (anyOpen) {
                now = System.currentTimeMillis()
                delay(1_000)
            } else {
                delay(5_000)
            }
        }
    }
    // Runs on first composition and on every routeKey change. The warnings come from the initial
    // snapshot, not from the one refresh just loaded.
    LaunchedEffect(routeKey) {
        refresh()
        if (!initialSnapshot?.erpWarnings.orEmpty().isNullOrEmpty()) {
            message.value = initialSnapshot!!.erpWarnings.joinToString("\n")
        }
    }

    // Recomputed only when a new snapshot object arrives, not on each timer tick.
    val tasks = remember(snapshot.value) { snapshot.value?.allTasks.orEmpty() }

    LazyColumn {
        item {
            PurchaseCard {
                val w = worker.value
                if (w == null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.Contactless,
                            contentDescription = null,
                            modifier = Modifier.size(32.dp),
                            tint = if (nfc != null && nfc.isEnabled) RecordPalette.green else purchaseMuted,
                        )
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text("من يعمل؟", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text(
                                when {
                                    nfc == null -> "امسح رمز بطاقة العامل بالكاميرا أو اكتب رقمه."
                                    !nfc.isEnabled -> "شغّل NFC ليقرأ بطاقة العامل، أو اكتب رقمه."
                                    else -> "قرّب جوال العامل (بطاقته) من هذا الجوال، أو اكتب رقمه."
                                },
                                color = purchaseMuted,
                                fontSize = 12.5.sp,
                            )
                        }
                        // Only raises the scanning flag; the NFC callback resets it.
                        IconButton(onClick = { scanning.value = true }) {
                            Icon(Icons.Default.QrCodeScanner, contentDescription = null)
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = typed.value,
                        onValueChange = { typed.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("رقم العامل") },
                        trailingIcon = {
                            TextButton(
                                onClick = { identifyNumber(typed.value) },
                                enabled = !typed.value.isBlank(),
                            ) { Text("تحديد") }
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { identifyNumber(typed.value) }),
                        singleLine = true,
                    )
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.Badge,
                            contentDescription = null,
                            modifier = Modifier.size(30.dp),
                            tint = purchaseInk,
                        )
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(w.name, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text(
                                "${w.number} • " + (if (w.checkedIn) "حاضر اليوم" else "لم يسجّل حضورًا اليوم"),
                                color = if (w.checkedIn) RecordPalette.green else RecordPalette.amber,
                                fontSize = 12.5.sp,
                            )
                        }
                        // Clearing the worker re-keys the NFC effect, so reader mode is enabled
                        // again for the next worker.
                        TextButton(onClick = { worker.value = null }) { Text("تغيير") }
                    }
                }
                if (busy.value) {
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                    )
                }
                message.value?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(top = 8.dp),
                        color = purchaseInk,
                        fontSize = 13.sp,
                    )
                }
            }
        }
        if (tasks.isEmpty()) {
            item {
                Text("لا توجد مهام حالياً.", color = purchaseMuted, fontSize = 13.sp)
            }
        }
        // Item keys come from op.key, so they must be unique across tasks; they keep row identity
        // stable across refreshes.
        items(tasks, key = { it.op.key }) { task ->
            factoryTaskItem(
                op = task.op,
                now = now,
                serverNow = snapshot.value?.serverNow ?: now,
                openLine = snapshot.value?.openLines.orEmpty().firstOrNull {
                    it.jobOrderId == task.op.jobOrderId && it.routingId == task.op.routingId
                },
                workerId = worker.value?.id,
                data = data,
            )
        }
    }

    // The pair is destructured so the stop call below can reach the task's job order and routing
    // ids.
    stopping?.let { (task, line) ->
        PurchaseActionDialog(
            title = "إيقاف مهمة",
            label = "سبب الإيقاف",
            actionLabel = "إيقاف",
            notesAlsoRequired = true,
            onDismiss = {
                stopping = null
            },
        ) { raw ->
            scope.launch {
                busy.value = true
                message.value = null
                try {
                    val warnings = graph.shopFloor.stop(
                        data = data,
                        jobOrderId = task.op.jobOrderId,
                        routingId = task.op.routingId,
                        workerId = worker.value?.id ?: throw IllegalArgumentException("حدّد العامل أولاً"),
                        reason = raw.reason,
                        notes = raw.notes,
                    )
                    // The dialog is closed only after a successful stop, then the list reloads so
                    // the stopped line disappears.
                    stopping = null
                    refresh()
                    // Server warnings are shown after the refresh, which leaves `message`
                    // untouched, so the warnings remain visible.
                    if (!warnings.isNullOrEmpty()) message.value = warnings.joinToString("\n")
                } catch (e: IllegalArgumentException) {
                    message.value = e.message
                } catch (_: Exception) {
                    message.value = "تعذّر إيقاف المهمة."
                } finally {
                    busy.value = false
                }
            }
        }
    }
}

/**
 * Renders one operation card; all timing values are derived on each recomposition from `now`,
 * `serverNow` and the matched open line.
 */
@Composable
private fun factoryTaskItem(
    op: FloorOperation,
    now: Long,
    serverNow: Long,
    openLine: FloorLineSnapshot?,
    workerId: Int?,
    data: RecordData,
) {
    // Allocated minutes converted to millis, for example 45 min gives 2,700,000 ms.
    val allocatedMillis = op.allocatedMinutes.toLong() * 60_000L
    val elapsed = if (openLine == null) {
        null
    } else {
        val fixedDuration = openLine.durationSeconds
        // A closed line uses its recorded seconds, so 90 s gives 90,000 ms; an open line uses
        // startedAtMillis, clamped so it never goes negative.
        if (fixedDuration != null) fixedDuration * 1_000L else max(0L, startedAtMillis(op, data, now, serverNow))
    }
    // Clamped at zero, so allocating 30 min with 35 min elapsed gives 0 remaining and sets
    // overtime.
    val remaining = if (elapsed == null) null else max(0L, allocatedMillis - elapsed)
    val overtime = elapsed != null && elapsed > allocatedMillis
    // Zero or negative allocation, or no open line, gives 0. Otherwise the value is elapsed over
    // allocated, capped at 1, so 24 of 30 min gives 0.8.
    val progress = when {
        allocatedMillis <= 0 -> 0f
        openLine == null -> 0f
        else -> min(1f, max(0L, elapsed ?: 0L).toFloat() / allocatedMillis.toFloat())
    }
    PurchaseCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(op.op.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    op.jobOrderName + if (op.product.isNotEmpty()) " — ${op.product}" else "",
                    color = purchaseMuted,
                    fontSize = 11.5.sp,
                )
                Text(
                    "الكمية: ${op.qty}  •  الوقت المسموح: ${formatMinutes(op.allocatedMinutes)}",
                    color = purchaseMuted,
                    fontSize = 11.sp,
                )
            }
            FloorStatusBadge(op.status)
        }
        // The worker's name is green only when the open line belongs to the currently selected
        // worker.
        if (openLine != null && openLine.worker != null) {
            val tint = if (openLine.worker.id == workerId) RecordPalette.green else purchaseMuted
            Text("● ${openLine.worker.name} عامل على المهمة", color = tint, fontSize = 12.sp)
        } else if (op.status == "waiting") {
            Text("جاهزة — حدّد العامل لبدء التنفيذ.", color = purchaseMuted, fontSize = 12.5.sp)
        } else if (op.status == "pending") {
            // Shows the blocker label when present, otherwise the default "waiting for a previous
            // task" text.
            Text("${op.blockerLabel ?: "بانتظار مهمة سابقة"}.", color = RecordPalette.amber, fontSize = 12.5.sp)
        } else if (op.status == "paused") {
            Text("${op.blockerLabel ?: "بانتظار العودة إلى المهمة"}.", color = RecordPalette.amber, fontSize = 12.5.sp)
        }
        if (openLine != null) {
            Spacer(Modifier.height(6.dp))
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp),
            )
            Row(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("المتبقي: ${formatClock(remaining)}", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // In overtime, the wording depends on whether a worker is selected on this
                    // device.
                    if (overtime && workerId != null) {
                        Text("ظهر عند انتهاء الوقت — اذهب للعمل اليدوي، سيتم تسجيله في الوقت الإضافي.", color = RecordPalette.amber, fontSize = 11.sp)
                    } else if (overtime) {
                        Text("ظهر عند انتهاء الوقت — الوقت الإضافي محسوب.", color = RecordPalette.amber, fontSize = 11.sp)
                    } else if (progress >= 0.8f) {
                        Text("يقترب من انتهاء الوقت المخصص.", color = RecordPalette.amber, fontSize = 11.sp)
                    } else {
                        // Shows elapsed clock time against op.allocated as given, not the minute
                        // value used for the maths.
                        Text("الوقت: ${formatClock(elapsed)} / ${op.allocated}", color = purchaseMuted, fontSize = 11.sp)
                    }
                }
                // Rounded to whole percent, so 0.8 shows "80%"; progress is capped at 1, so
                // overtime stays at 100%.
                Text(
                    "%.0f%%".format(progress * 100f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (overtime) RecordPalette.amber else MaterialTheme.colorScheme.onSurface,
                )
            }
        }
        Row {
            // Enablement by status: waiting needs a worker, paused needs a worker and no open
            // line, any other status needs a worker and an open line, and pending shows no button.
            when (op.status) {
                "waiting" -> {
                    Button(
                        onClick = {},
                        enabled = workerId != null,
                        modifier = Modifier.weight(1f),
                    ) { }
                }
                "pending" -> {}
                "paused" -> {
                    Button(
                        onClick = {},
                        enabled = workerId != null && openLine == null,
                        modifier = Modifier.weight(1f),
                    ) { }
                }
                else -> {
                    Button(
                        onClick = {},
                        enabled = workerId != null && openLine != null,
                        modifier = Modifier.weight(1f),
                    ) { }
                }
            }
        }
    }
}

/**
 * Maps a status to a soft background and a strong text colour; unknown statuses get the neutral
 * surface and muted colours.
 */
@Composable
private fun FloorStatusBadge(status: String) {
    val pair = when (status) {
        "in_progress" -> RecordPalette.greenSoft to RecordPalette.green
        "paused" -> RecordPalette.orangeSoft to RecordPalette.orange
        "overtime" -> RecordPalette.amberSoft to RecordPalette.amber
        "waiting" -> RecordPalette.blueSoft to RecordPalette.blue
        else -> MaterialTheme.colorScheme.surfaceVariant to purchaseMuted
    }
    // A 50 dp corner radius on a small padded box gives a pill shape.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50.dp))
            .background(pair.first)
            .padding(horizontal = 9.dp, vertical = 4.dp),
    ) {
        // The visible text comes from floorStatusLabel, while the colours are chosen from the raw
        // status string.
        Text(floorStatusLabel(status), color = pair.second, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
