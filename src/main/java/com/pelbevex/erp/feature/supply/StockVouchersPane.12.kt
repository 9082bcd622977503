/*
 * Draws the voucher editor's add-item row, where typed text or a scan request feeds the caller's
 * voucher state. Pressing Done passes the query, products, snapshot, drafts and voucher to
 * scanVoucher, and the field is emptied only when that call returns true. The query, scanStatus
 * and scanning states all belong to the caller: this row only reads and writes them.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.purchases.getPurchaseInk
import com.pelbevex.erp.feature.purchases.getPurchaseMuted

// Search-and-scan row of the voucher editor, with its text field, clear button and scan button.
@Composable
private fun voucherSearchRow(products: List<Product>, v: MutableState<StockVoucher>, snapshot: NativeErpSnapshot, drafts: SnapshotStateMap<String, String>, query: MutableState<String>, scanStatus: MutableState<String>, scanning: MutableState<Boolean>) {
    // The fixed 48dp height keeps the row the same size whether or not the clear button is shown.
    Row(Modifier.padding(start = 14.dp, end = 4.dp).height(48.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Search, null, Modifier.size(19.dp), tint = getPurchaseMuted())
        Spacer(Modifier.width(8.dp))
        // A false result from scanVoucher on Done leaves the typed text in place so it can be
        // edited and retried. The hint is drawn in the same Box as the inner field and only while
        // the query is empty.
        BasicTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.weight(1f),
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = getPurchaseInk()),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { if (scanVoucher(products, scanStatus, snapshot, drafts, v, query.value)) query.value = "" }),
            decorationBox = { inner -> Box { if (query.value.isEmpty()) Text("أضف صنفًا: ابحث أو امسح الباركود", color = getPurchaseMuted(), fontSize = 13.sp, maxLines = 1); inner() } }
        )
        // Clearing resets only the query and leaves scanStatus as it was.
        if (query.value.isNotEmpty()) IconButton(onClick = { query.value = "" }) { clearIcon() }
        // scanStatus is emptied before scanning is set, so no earlier message stays on screen
        // during a new scan.
        IconButton(onClick = { scanStatus.value = ""; scanning.value = true }) { scanIcon() }
    }
}
