/*
 * Identifies a factory-floor worker either from a typed employee number, matched against the
 * locally held ERP snapshot, or from a card token checked by the server. Results go into Compose
 * MutableState holders owned by the caller: the worker, a user-facing message, a busy flag and the
 * typed text, each reached through small read/write helpers. identifyCard uses the busy flag to
 * refuse overlapping requests and clears it once the request settles. A server-confirmed card
 * prefers the local record, so the attendance flag reflects today's HR check-in.
 */
package com.pelbevex.erp.feature.manufacturing

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.apps.serverMessage
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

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
fun identifyCard(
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
        }.onFailure { writeMessage(messageState, it.serverMessage()) }
        // Runs after either outcome, because runCatching captures the exception instead of letting
        // it skip this line.
        writeBusy(busyState, false)
    }
}

private fun readSnapshot(delegate: MutableState<NativeErpSnapshot?>): NativeErpSnapshot? = delegate.value
fun writeSnapshot(delegate: MutableState<NativeErpSnapshot?>, snapshot: NativeErpSnapshot?) { delegate.value = snapshot }
fun readWorker(delegate: MutableState<FloorWorker?>): FloorWorker? = delegate.value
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
fun writeStopping(delegate: MutableState<Triple<FloorTask, Boolean, Boolean>?>, value: Triple<FloorTask, Boolean, Boolean>?) { delegate.value = value }
fun readNow(delegate: MutableState<LocalDateTime>): LocalDateTime = delegate.value
private fun writeNow(delegate: MutableState<LocalDateTime>, value: LocalDateTime) { delegate.value = value }
