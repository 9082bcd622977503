/*
 * Renders the patient summary card inside an existing column. The header's refresh button reloads
 * every record on a background coroutine in the caller's scope and recomputes the summary for the
 * current patient. Sections and alerts come from the given Summary, and tapping a row passes its
 * record to the shared actions.
 */
package com.pelbevex.erp.feature.medical

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.purchases.PurchaseHairline
import com.pelbevex.erp.feature.purchases.PurchaseInk
import com.pelbevex.erp.feature.purchases.PurchaseMuted
import com.pelbevex.erp.feature.records.RecordActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Card content of the patient summary: a refreshable header, the alerts line and
// up to eight rows per section; rows backed by a record open it on click.
@Composable
fun ColumnScope.PatientSummaryContent(s: Summary, sc: CoroutineScope, ctx: Context, patientRec: SyncedRecord?, data: RecordData, actions: RecordActions) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("الملخص الطبي", color = PurchaseInk, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // runCatching keeps a failed load or computation from propagating out of the launched
        // coroutine, so the button does nothing visible on error.
        IconButton(onClick = refresh@{ sc.launch { runCatching {
            val all = Repo().loadRecords(ctx)
            // With no patient record the id passed is null.
            computeSummary(patientRec?.id, all, data)
        } } }) { Icon(Icons.Filled.Refresh, null, tint = PurchaseInk) }
    }
    // Alerts are joined into one line, so ["a", "b"] shows as "a • b".
    if (s.alerts.isNotEmpty()) Text(s.alerts.joinToString(" • "), color = Red, fontSize = 12.5.sp)
    s.sections.forEach { (title, rows) ->
        if (rows.isNotEmpty()) {
            Text(title, color = PurchaseMuted, fontWeight = FontWeight.Bold, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            // Only the first eight rows show, so a section with 12 rows displays 8.
            rows.take(8).forEach { (line, rec) ->
                val m = if (rec == null) Modifier else Modifier.clickable { actions.open(rec) }
                // Because the click modifier sits before the padding, the padded area is clickable
                // too.
                Text(line, color = PurchaseInk, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth().then(m).padding(vertical = 2.dp))
            }
            HorizontalDivider(thickness = 0.5.dp, color = PurchaseHairline)
        }
    }
}
