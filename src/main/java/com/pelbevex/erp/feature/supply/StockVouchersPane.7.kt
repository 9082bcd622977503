/*
 * Renders the action controls of a stock voucher editor, and changes only state that the caller
 * owns. Scanning, importing and converting just set flags in the MutableState holders passed in,
 * so the work they start happens wherever those holders are read. The opposite and delete actions
 * run at once through the callbacks passed in.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.sync.NativeErpSnapshot

// Action buttons of the voucher editor bar: the scan button and the overflow menu with its items.
@Composable
private fun RowScope.EditorTopBarActions(
        scanStatusState: MutableState<String>,
        scanningState: MutableState<Boolean>,
        menuOpenState: MutableState<Boolean>,
        onOpposite: (StockVoucher) -> Unit,
        vState: MutableState<StockVoucher>,
        byCode: Map<String, Product>,
        snapshot: NativeErpSnapshot,
        saved: Boolean,
        onDelete: (StockVoucher) -> Unit,
        initial: StockVoucher,
        importingState: MutableState<Boolean>,
        convertingState: MutableState<Boolean>,
) {
    // These delegated vars write straight through to the caller's holders, so assigning them here
    // changes shared state and recomposes wherever it is read.
    var scanStatus by scanStatusState
    var scanning by scanningState
    var menuOpen by menuOpenState
    var importing by importingState
    var converting by convertingState
    // The current voucher decides which menu items appear and whether they are enabled.
    val v by vState

    // Clearing scanStatus before scanning starts means no earlier status is left showing when the
    // new scan begins.
    IconButton(onClick = { scanStatus = ""; scanning = true }) {
        Text("󰐲", style = ErpIconSize.LARGE)
    }

    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { menuOpen = true }) {
            Text("󰇙", style = ErpIconSize.LARGE)
        }
        // Every item closes the menu before it acts.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(
                    text = { },
                    onClick = { menuOpen = false; importing = true },
                    leadingIcon = { })
            // Transfer vouchers get no invoice item. For example, a Transfer voucher with three
            // lines shows only import, opposite and, when saved, delete.
            if (v.kind != "Transfer") {
                DropdownMenuItem(
                        text = { Text(invoiceTitle(v.kind)) },
                        enabled = v.lines.isNotEmpty(),
                        onClick = { menuOpen = false; converting = true },
                        leadingIcon = { })
            }
            // The opposite callback receives finalized(vState, byCode, snapshot), which is
            // computed from the holder when the item is tapped.
            DropdownMenuItem(
                    text = { Text(oppositeTitle(v.kind)) },
                    enabled = v.lines.isNotEmpty(),
                    onClick = { menuOpen = false; onOpposite(finalized(vState, byCode, snapshot)) },
                    leadingIcon = { })
            // Delete is offered only for saved vouchers, and it passes initial, the voucher as
            // given, not the edited v.
            if (saved) {
                DropdownMenuItem(
                        text = { },
                        onClick = { menuOpen = false; onDelete(initial) },
                        leadingIcon = { })
            }
        }
    }
}
