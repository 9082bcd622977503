/*
 * Renders one row of a baseline comparison. It shows the task's WBS and name, the baseline and
 * current dates, and the start, finish and cost deltas, and it tags tasks that are absent from the
 * baseline.
 */
package com.pelbevex.erp.feature.projects

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.PmScheduled
import com.pelbevex.erp.feature.common.money

/** x holds the baseline start/finish; null means the task is new since the baseline. */
@Composable
internal fun CompareTabItem(
    x: Pair<String, String>?,
    r: PmScheduled,
    ds: Int?,
    df: Int?,
    dc: Double?
) {
    Column(Modifier.padding(10.dp)) {
        Row {
            Text(
                r.wbs + "  " + r.task.taskName,
                modifier = Modifier.weight(1f),
                fontSize = 13.sp,
                fontWeight = if (r.summary) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1
            )
            // When the baseline pair is null, the row shows the new-task tag and no delta line.
            if (x == null) Text("جديدة", color = Color(0xFF7C3AED), fontSize = 11.sp)
        }
        // When a baseline exists, both baseline and current start→finish are shown; otherwise only
        // the current dates appear.
        Text(
            if (x != null) "الأساس ${x.first} ← ${x.second} • الآن ${r.start} ← ${r.finish}" else "${r.start} ← ${r.finish}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.5.sp
        )
        if (x != null) {
            val parts = buildList {
                // A null start or finish delta prints as 0, while a null cost delta is left out
                // entirely.
                add("Δ البداية ${ds ?: 0}")
                add("Δ النهاية ${df ?: 0}")
                if (dc != null) add("Δ التكلفة ${money(dc)}")
            }.joinToString(" • ")
            Text(
                parts,
                color = if ((df ?: 0) > 0) Color(0xFFB91C1C) else MaterialTheme.colorScheme.onSurface,
                fontSize = 12.sp
            )
        }
    }
}
