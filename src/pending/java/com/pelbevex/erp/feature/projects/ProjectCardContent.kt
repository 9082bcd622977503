/*
 * Draws one project as a card: an icon, then name, number, customer, status, a progress bar and
 * costs, then optional edit and delete buttons. The card keeps no state; its buttons only write
 * the shown project into the two MutableState holders passed in, and whoever owns them decides
 * what follows.
 */
package com.pelbevex.erp.feature.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.ErpProject
import com.pelbevex.erp.feature.common.money

/**
 * 实际 is the actual cost shown next to the planned cost, and it is supplied by the caller.
 */
@Composable
@Suppress("DEPRECATION")
private fun ProjectCard(项目: ErpProject, 实际: Double, 可维护: Boolean, 编辑状态: MutableState<ErpProject?>, 删除状态: MutableState<ErpProject?>) {
    ElevatedCard {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Assignment, null, Modifier.size(36.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // Falls back to the project number when the name is blank, so the title is never
                // empty.
                Text(项目.projectName.ifBlank { 项目.projectNo }, style = MaterialTheme.typography.titleMedium)
                Text("${项目.projectNo} • عميل ${项目.customerCode.ifBlank { "غير محدد" }} • ${项目.status}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Scales a 0–100 percentage to the indicator's 0–1 range and clamps it, so 150
                // gives a full bar and -5 an empty one.
                LinearProgressIndicator({ (项目.progressPercent / 100.0).toFloat().coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
                // toInt truncates, so 42.9 reads as 42 while the bar shows 0.429.
                Text("إنجاز ${项目.progressPercent.toInt()}% • مخطط ${money(项目.plannedCost)} • فعلي ${money(实际)}", style = MaterialTheme.typography.bodySmall)
            }
            // Both buttons appear only when 可维护 is true.
            if (可维护) IconButton({ 编辑状态.value = 项目 }) { Icon(Icons.Default.Edit, null) }
            if (可维护) IconButton({ 删除状态.value = 项目 }) { Icon(Icons.Default.Delete, null) }
        }
    }
}
