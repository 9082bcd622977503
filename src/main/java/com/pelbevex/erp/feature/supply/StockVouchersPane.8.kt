/*
 * Lays out the voucher editor's two bottom buttons and wires them to state owned by the caller.
 * The draft button passes vState, byCode and snapshot through voucherEditorFinalized and hands the
 * result to onSave. The primary button only sets confirmState to true, so whatever observes that
 * flag does the rest.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.sync.NativeErpSnapshot

// Bottom action row of the voucher editor: save the voucher as a draft, or open the
// confirmation dialog for the primary action.
@Composable
internal fun voucherEditorActionRow(
    onSave: (StockVoucher) -> Unit,
    vState: MutableState<StockVoucher>,
    byCode: Map<String, Product>,
    snapshot: NativeErpSnapshot,
    problems: List<String>,
    confirmState: MutableState<Boolean>,
    primaryText: String,
) {
    Row(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Keyed on all four inputs so the click lambda is rebuilt whenever any of them changes.
        val saveDraftAction = remember(onSave, vState, byCode, snapshot) {
            { voucherEditorSaveClick(onSave, vState, byCode, snapshot) }
        }
        // Weights 1f against 1.4f give the primary button 1.4/2.4, about 58%, of the width left
        // after the 8dp gap. This button stays disabled while the voucher has no lines.
        OutlinedButton(onClick = saveDraftAction, Modifier.weight(1f).height(46.dp), enabled = vState.value.lines.isNotEmpty(), shape = RoundedCornerShape(12.dp)) { Text("حفظ كمسودة", maxLines = 1) }
        val openConfirmAction = remember { { confirmState.value = true } }
        // Enabled only when the caller's problems list is empty, so an empty list is what allows
        // confirmation.
        Button(onClick = openConfirmAction, Modifier.weight(1.4f).height(46.dp), enabled = problems.isEmpty(), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.surface)) { Text(primaryText, fontWeight = FontWeight.SemiBold) }
    }
}

/**
 * Receives the MutableState itself rather than its value, so the finalizer works from whatever the
 * state holds at click time.
 */
private fun voucherEditorSaveClick(
    onSave: (StockVoucher) -> Unit,
    vState: MutableState<StockVoucher>,
    byCode: Map<String, Product>,
    snapshot: NativeErpSnapshot,
) { onSave(voucherEditorFinalized(vState, byCode, snapshot)) }
