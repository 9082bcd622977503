/*
 * Draws the body of one factory-floor task card inside a Compose column, reading the order line,
 * sequence, operation name, machine and quantities from the task's op record by key. The caller
 * supplies the status text, its color, the clock reference time, the mine and busy flags, the
 * selected worker and the callbacks. Button presses go back to the caller only through onStart and
 * onStop, and busy disables every control.
 */
package com.pelbevex.erp.feature.manufacturing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.records.num
import java.time.LocalDateTime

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
                val stopWork = remember(onStop, mine) { { floorCardStopWork(onStop, mine) } }
                OutlinedButton(onClick = stopWork, enabled = !busy) {
                    Icon(Icons.Filled.Pause, contentDescription = null)
                    Spacer(Modifier.width(4.dp))
                    Text(if (mine) "أوقف عملي" else "أوقف الكل")
                }
            }
            // The end-operation handler is remembered on onStop and mine, so it is rebuilt when
            // either changes. The button is always shown and is disabled only while busy.
            val stopAll = remember(onStop, mine) { { floorCardStopAll(onStop, mine) } }
            OutlinedButton(onClick = stopAll, enabled = !busy) { Text("إنهاء العملية") }
        }
    }
}
