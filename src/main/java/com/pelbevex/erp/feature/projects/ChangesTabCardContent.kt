/*
 * Renders one change-request card: a title row with a coloured status pill, an author and decision
 * line, an optional description and a task, duration and cost summary. For pending changes seen by
 * a manager, it also shows two action buttons. The status text and colour arrive precomputed in
 * status, and the task label is looked up in schedule by change.task. Both button handlers receive
 * onSave, workspace, schedule, change and userName.
 */
package com.pelbevex.erp.feature.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.pmNow

import com.pelbevex.erp.data.model.PmChange
import com.pelbevex.erp.data.model.PmSchedule
import com.pelbevex.erp.data.model.PmWorkspace
import com.pelbevex.erp.feature.common.money

@Composable
internal fun ColumnScope.ChangesTabCardContent(
    change: PmChange,
    schedule: PmSchedule,
    role: String,
    status: Pair<String, Color>,
    onSave: (PmWorkspace, String) -> Unit,
    workspace: PmWorkspace,
    userName: String,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(change.title, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // RoundedCornerShape(50) is a percentage, so the badge becomes a pill with half-circle
            // ends.
            Surface(shape = RoundedCornerShape(50), color = status.second) { ChangesTabStatusLabel(status) }
        }
        // The decision suffix appears only when decidedBy is non-blank, and any status other than
        // approved gets the rejected wording.
        Text(
            change.by + " \u2022 " + change.at + if (change.decidedBy.isBlank()) "" else
                " \u2022 " + (if (change.status == "approved") "اعتمده" else "رفضه") + " " +
                change.decidedBy,
            fontSize = 11.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (change.desc.isNotBlank()) Text(change.desc, fontSize = 13.sp)
        // Falls back to a dash when the schedule has no row for the task.
        val tnm = schedule.row(change.task)?.let { w -> "${w.wbs} ${w.task.taskName}" } ?: "—"
        // A plus sign is added only for positive days: 3 shows +3, -2 shows -2 and 0 shows 0.
        Text(
            "المهمة: $tnm • المدة ${if (change.days > 0) "+" else ""}${change.days} • التكلفة " +
                money(change.cost) + if (change.impact.isBlank()) "" else " • ${change.impact}",
            fontSize = 12.sp,
        )
        if (change.status == "pending" && role == "manager") {
            Row { Spacer(Modifier.weight(1f))
                // remember keys the click lambda on all five inputs, so it is rebuilt only when
                // one of them changes.
                TextButton(onClick = remember(onSave, workspace, schedule, change, userName) { ChangesTabTextButtonAction(onSave, workspace, schedule, change, userName) }) { ChangesTabTextButtonLabel() }
                Button(onClick = remember(onSave, workspace, schedule, change, userName) { ChangesTabButtonAction(onSave, workspace, schedule, change, userName) }) { ChangesTabButtonLabel() }
            }
        }
    }
}

@Composable
private fun ChangesTabStatusLabel(status: Pair<String, Color>) {
    Text(status.first, Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = Color.White, fontSize = 11.sp)
}

/** Records the decision on [change] (approved or rejected) with who and when, and logs it. */
private fun decideChange(workspace: PmWorkspace, change: PmChange, status: String, userName: String): PmWorkspace =
    workspace.copy(changes = workspace.changes.map {
        if (it.id == change.id) it.copy(status = status, decidedBy = userName, decidedAt = pmNow()) else it
    })

/**
 * Approving applies the change: the linked task's plan gets the extra days on its duration and the
 * extra cost on its budget, then the decision is logged and saved.
 */
private fun ChangesTabButtonAction(onSave: (PmWorkspace, String) -> Unit, workspace: PmWorkspace, schedule: PmSchedule, change: PmChange, userName: String): () -> Unit = {
    val task = schedule.row(change.task)?.task?.taskNo ?: change.task
    val plan = workspace.plan(task)
    val applied = if (task.isBlank()) workspace else workspace.withPlan(task, plan.copy(duration = (plan.duration + change.days).coerceAtLeast(0), budget = plan.budget + change.cost))
    val text = "اعتُمد طلب التغيير «${change.title}»"
    onSave(decideChange(applied, change, "approved", userName).logged(userName, text), text)
}

/** Rejecting only records the decision. */
private fun ChangesTabTextButtonAction(onSave: (PmWorkspace, String) -> Unit, workspace: PmWorkspace, @Suppress("UNUSED_PARAMETER") schedule: PmSchedule, change: PmChange, userName: String): () -> Unit = {
    val text = "رُفض طلب التغيير «${change.title}»"
    onSave(decideChange(workspace, change, "rejected", userName).logged(userName, text), text)
}

@Composable
private fun ChangesTabButtonLabel() = Text("اعتماد")

@Composable
private fun ChangesTabTextButtonLabel() = Text("رفض")
