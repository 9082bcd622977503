/*
 * Runs a factory-floor screen for one tenant: it shows a cached ERP snapshot at once, refreshes it
 * once and then follows live snapshot updates, and derives the floor tasks from the records. A
 * worker is identified by an NFC tag or a camera-scanned card code, and both paths write into the
 * same shared states (busy, message, snapshot, worker). Picking a task to stop fills the stopping
 * state, which opens a dialog that collects the produced quantity and waste and hands them to
 * confirmTask. A once-per-second clock state is passed to the body for time displays.
 */
package com.pelbevex.erp.feature.manufacturing

import android.nfc.NfcAdapter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.FactoryLookup
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.ErpSheetDialog
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import com.pelbevex.erp.feature.supply.BarcodeCameraDialog
import java.time.LocalDateTime
import kotlinx.coroutines.delay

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
    val worker = remember { mutableStateOf<String?>(null) }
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
                handleNfcTag(scope, busy, message, graph, snapshot, worker, tag)
            }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null)
        }
        onDispose {
            if (adapter != null && current != null) adapter.disableReaderMode(current)
        }
    }

    Scaffold(
        topBar = { FloorHeader(onBack) },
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
            onDismiss = { stopping.value = null },
            title = { Text(if (paused) "إنهاء" else "إيقاف") },
            confirm = {
                TextButton(onClick = {
                    confirmTask(task, running, paused, quantity, weight, message, stopping, scope, busy, data, worker, graph, tenant, snapshot)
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
