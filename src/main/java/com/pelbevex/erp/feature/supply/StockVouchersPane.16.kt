/*
 * Builds the top bar of a stock voucher view. The bar is titled, prints and shares the voucher,
 * and, for users who may manage it, opens an overflow menu of follow-up actions. The menu's open
 * flag and the convert flag are MutableState objects owned by the caller and passed down, so these
 * functions only flip their values and the caller reacts to the change. Every menu item closes the
 * menu before it acts.
 */
package com.pelbevex.erp.feature.supply

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.templates.TemplatePrintButton
import com.pelbevex.erp.feature.templates.printType
import com.pelbevex.erp.feature.templates.toPrintDoc

// Purchase bar of the voucher view, its action buttons and menu items, and small helpers
// that read and write the voucher's text and flag state.
@Composable
private fun PurchaseBar(
    v: StockVoucher, onClose: () -> Unit, snapshot: NativeErpSnapshot,
    context: Context, canManage: Boolean, menuOpen: MutableState<Boolean>,
    convertible: Boolean, onOpposite: () -> Unit, onCopy: () -> Unit,
    converting: MutableState<Boolean>,
) {
    // The title joins the voucher title and number with one space, so title "T" and number "12"
    // give "T 12".
    PurchasePageBar(title = "${v.title} ${v.voucherNo}", onClose = onClose) {
        BarActions(snapshot, v, context, canManage, menuOpen, convertible, onOpposite, onCopy, converting)
    }
}

@Composable
private fun RowScope.BarActions(
    snapshot: NativeErpSnapshot, v: StockVoucher, context: Context,
    canManage: Boolean, menuOpen: MutableState<Boolean>, convertible: Boolean,
    onOpposite: () -> Unit, onCopy: () -> Unit, converting: MutableState<Boolean>,
) {
    // The print button gets the company from TemplatePrintButton and only then builds the print
    // document from the voucher.
    TemplatePrintButton(snapshot, printType(v)) { company -> v.toPrintDoc(company) }
    IconButton(onClick = { share(v, context) }) { Icon(Icons.Default.Share, null) }
    // Without manage rights, only print and share show and no menu is built at all.
    if (canManage) {
        Box {
            IconButton(onClick = { setMenuOpen(menuOpen, true) }) { Icon(Icons.Default.MoreVert, null) }
            // The menu shows whenever menuOpen holds true, and tapping outside it sets the flag
            // back to false through onDismissRequest.
            DropdownMenu(expanded = isMenuOpen(menuOpen), onDismissRequest = { setMenuOpen(menuOpen, false) }) {
                MenuItems(convertible, v, onOpposite, onCopy, menuOpen, converting)
            }
        }
    }
}

@Composable
private fun ColumnScope.MenuItems(
    convertible: Boolean, v: StockVoucher, onOpposite: () -> Unit,
    onCopy: () -> Unit, menuOpen: MutableState<Boolean>, converting: MutableState<Boolean>,
) {
    // Conversion does not run here: the item only sets converting to true, which the caller
    // holding that state must act on.
    if (convertible) DropdownMenuItem(text = { Text(invoiceTitle(v.kind)) },
        onClick = { setMenuOpen(menuOpen, false); setConverting(converting, true) },
        leadingIcon = { Icon(Icons.Default.Receipt, null) })
    // The opposite-voucher item is hidden when the status equals this literal exactly, while the
    // copy item below always shows.
    if (v.status != "ملغى") DropdownMenuItem(text = { Text(oppositeTitle(v.kind)) },
        onClick = { setMenuOpen(menuOpen, false); onOpposite() },
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.Undo, null) })
    DropdownMenuItem(text = { Text("نقل لمستند آخر") },
        onClick = { setMenuOpen(menuOpen, false); onCopy() },
        leadingIcon = { Icon(Icons.Default.ContentCopy, null) })
}

// Closes the receive dialog before handing the entered quantities on.
private fun <K, V> receive(onReceive: (Map<K, V>) -> Unit, map: Map<K, V>, receiving: MutableState<Boolean>) {
    // The receiving flag is cleared before the callback, so the dialog state is already closed
    // when the map is handed on.
    setReceiving(receiving, false)
    onReceive(map)
}

/**
 * Each getter and setter pair only reads or assigns .value, and an assignment makes Compose
 * recompose whatever reads that state.
 */
private fun getNo(no: MutableState<String>): String = no.value

private fun setNo(no: MutableState<String>, value: String) {
    no.value = value
}

private fun getSubtotal(subtotal: MutableState<String>): String = subtotal.value

private fun setSubtotal(subtotal: MutableState<String>, value: String) {
    subtotal.value = value
}

private fun getVatRate(vatRate: MutableState<String>): String = vatRate.value

private fun setVatRate(vatRate: MutableState<String>, value: String) {
    vatRate.value = value
}

private fun getPaid(paid: MutableState<String>): String = paid.value

private fun setPaid(paid: MutableState<String>, value: String) {
    paid.value = value
}

/**
 * The label puts the voucher number at the end of a fixed text and calls the same material3 Text
 * by its full name.
 */
@Composable
private fun SupplierInvoiceLabel(v: StockVoucher) =
    androidx.compose.material3.Text("فاتورة المورد على ${v.voucherNo}")
