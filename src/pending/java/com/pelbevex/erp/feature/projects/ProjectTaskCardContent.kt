/*
 * Renders one project task as a card row: a status icon, a column of three text lines and, for
 * managers only, a delete button. The row never deletes anything itself. Tapping delete only
 * writes the task into the caller-owned `deleting` state, leaving the actual removal to whoever
 * reads that state.
 */
package com.pelbevex.erp.feature.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelbevex.erp.data.model.ErpProjectTask

@Composable
private fun ColumnScope.ProjectTaskCardContent(
    task: ErpProjectTask,
    canManage: Boolean,
    deleting: MutableState<ErpProjectTask?>
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            if (task.isOverdue()) Icons.Filled.WarningAmber else Icons.Filled.TaskAlt,
            null,
            tint = if (task.isOverdue()) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(10.dp))
        // `weight(1f)` gives the text column all width left after the icon, spacer and optional
        // button, so long text never pushes the button off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Falls back to the task number when the name is empty or whitespace only.
            Text(task.taskName.ifBlank { task.taskNo }, style = MaterialTheme.typography.titleMedium)
            Text(
                "${task.taskNo} • ${task.projectNo} • ${task.assignedTo.ifBlank { "غير مسند" }}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                "استحقاق ${task.dueDate.substringBefore('T')} • ${task.status} • ${task.progressPercent.toInt()}%",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // With `canManage` false, no button is composed at all.
        if (canManage) IconButton(onClick = { deleting.value = task }) {
            Icon(Icons.Filled.Delete, null)
        }
    }
}
