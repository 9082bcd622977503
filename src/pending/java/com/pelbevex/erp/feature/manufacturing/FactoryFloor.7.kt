/*
 * Draws one card per factory-floor operation and handles the confirm step of its stop/finish
 * dialog. FloorCard picks an accent colour from the operation's status, works out whether the
 * given worker is on the task, and hands the layout to floorCardContent along with the start and
 * stop callbacks. confirmStop reads the two quantity text states and validates them. It then
 * clears the pending-stop state before passing the parsed numbers to stopFloorTask.
 */
package com.pelbevex.erp.feature.manufacturing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.feature.records.RecordPalette
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope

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
    produced: MutableState<String>, scrap: MutableState<String>, message: MutableState<String>,
    stopping: MutableState<Triple<FloorTask, Boolean, Boolean>?>, scope: CoroutineScope,
    busy: MutableState<Boolean>, data: RecordData?, worker: MutableState<FloorWorker?>,
    graph: AppGraph, tenant: String, snapshot: MutableState<RecordData?>,
) {
    // Example: " 12,5 " becomes "12.5" and parses to 12.5, an empty field becomes 0.0, and "abc"
    // gives null.
    val p = producedText(produced).trim().replace(',', '.').ifBlank { "0" }.toDoubleOrNull()
    val s = scrapText(scrap).trim().replace(',', '.').ifBlank { "0" }.toDoubleOrNull()
    // On unparsable or negative input only the message is set, so stopping keeps its value and
    // stopFloorTask is not called.
    if (p == null || s == null || p < 0.0 || s < 0.0) {
        setMessage(message, "الكميات أرقام موجبة أو صفر.")
        return
    }
    // Pending-stop state is cleared before the stop call starts, not after it finishes.
    setStopping(stopping, null)
    stopFloorTask(scope, busy, data, worker, graph, tenant, snapshot, message, task, onlyMine, finish, p, s)
}

@Composable
internal fun FloorCard(
    task: FloorTask, now: LocalDateTime, worker: FloorWorker?, busy: Boolean,
    onStart: () -> Unit, onStop: (Boolean, Boolean) -> Unit,
) {
    val status = task.op["Status"]
    // Running is green, stopped is amber, and any other status, including a missing one, is blue.
    val color = when (status) {
        "قيد التشغيل" -> RecordPalette.Green
        "متوقف" -> RecordPalette.Amber
        else -> RecordPalette.Blue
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
