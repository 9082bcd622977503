/*
 * Reads a worker token from an NFC card and starts a floor task for the identified worker.
 * readCard exchanges one SELECT command with the card and passes the decoded token, or null, to
 * loadWorker on the main thread. start relies on worker already being set. It writes a new work
 * session, the updated operation and possibly its parent order through saveAll. The shared
 * MutableStates carry the busy flag, the user message, the latest snapshot and the current worker.
 */
package com.pelbevex.erp.feature.manufacturing

import android.nfc.Tag
import android.nfc.tech.IsoDep
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.employeesapp.cardAid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun readCard(scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, graph: AppGraph, snapshot: MutableState<NativeErpSnapshot>, worker: MutableState<FloorWorker?>, tag: Tag) {
    // Tags without ISO-DEP support return here, so loadWorker is never called and no message is
    // set.
    val isoDep = IsoDep.get(tag) ?: return
    val payload = runCatching {
        // The timeout is in milliseconds, so each transceive waits up to three seconds.
        isoDep.connect(); isoDep.timeout = 3000
        // SELECT by AID; a good answer is the ASCII token followed by status 90 00.
        val resp = isoDep.transceive(byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, cardAid.size.toByte()) + cardAid + byteArrayOf(0x00))
        isoDep.close()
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
private suspend fun saveAll(graph: AppGraph, tenant: String, snapshot: MutableState<NativeErpSnapshot>, records: List<SyncedRecord>) {
    records.forEach { snapshot.value = graph.nativeSyncRepository.saveRecord(tenant, it) }
}

private fun start(scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, graph: AppGraph, tenant: String, snapshot: MutableState<NativeErpSnapshot>, data: RecordData, worker: MutableState<FloorWorker?>, task: FloorTask) {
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
