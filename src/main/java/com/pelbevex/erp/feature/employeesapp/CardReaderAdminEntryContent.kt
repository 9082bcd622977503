/*
 * Renders one entry's JSON fields, then two buttons whose handlers are accept and reject adapters
 * built for that same entry. Both adapters carry the shared message and reload state, so the
 * decision call can report back to the screen.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.purchases.purchaseMuted
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CardReaderAdminEntryContent(
    private val r: JSONObject,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val message: MutableState<String>,
    private val reload: MutableIntState,
) {
    // Body of one entry's PurchaseCard: name and number, reason, time, then accept / reject buttons.
    @Composable
    operator fun invoke(purchaseCard: ColumnScope) {
        // Falls back to the employee number when the name is blank, so the heading can then show
        // the number twice.
        val name = r.optString("name").ifBlank { r.optString("employeeNo") }
        Text("$name • ${r.optString("employeeNo")}", fontWeight = FontWeight.Bold, fontSize = 15.sp)
        Text(r.optString("reason"), fontSize = 13.5.sp)
        // Keeps the first 16 characters and swaps T for a space, so a value shaped
        // yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm.
        Text(r.optString("at").take(16).replace('T', ' '), color = purchaseMuted, fontSize = 11.5.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed on scope, graph and r, the same handler survives recompositions until one of
            // those changes; message and reload are not keys.
            val onAccept = remember(scope, graph, r) {
                CardReaderAdminAccept(r, scope, graph, message, reload)
            }
            TextButton(onAccept) { Text("قبول") }
            val onReject = remember(scope, graph, r) {
                CardReaderAdminReject(r, scope, graph, message, reload)
            }
            TextButton(onReject) { Text("رفض") }
        }
    }
}
