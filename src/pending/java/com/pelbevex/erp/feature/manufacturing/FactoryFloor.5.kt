/*
 * Records a stop or finish of one manufacturing operation from the factory floor screen. It closes
 * the operation's open work sessions, updates the operation's quantities, minutes and status,
 * rolls totals into its production order, and saves every changed record in one call. The work
 * runs in a coroutine; `busy` is set before it starts and cleared after it ends, and `message` is
 * set from the outcome.
 */
package com.pelbevex.erp.feature.manufacturing

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    snapshot: MutableState<NativeErpSnapshot>,
    message: MutableState<String>,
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
            factoryFloorScreenSaveAll(graph, tenant, snapshot, records)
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
