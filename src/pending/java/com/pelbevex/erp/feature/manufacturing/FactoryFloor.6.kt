/*
 * Draws the factory floor screen as a top bar plus a scrollable list. The body passes every state
 * holder it receives on to buildFactoryFloorList, which adds the list's items. Because these are
 * MutableState objects passed in by the caller, writes made while building or using the list reach
 * the same state the caller holds.
 */
package com.pelbevex.erp.feature.manufacturing

import android.nfc.NfcAdapter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import kotlinx.coroutines.CoroutineScope

// Top bar of the factory floor screen.
@Composable
fun FactoryFloorBar(onBack: () -> Unit) {
    // Reuses the purchases page bar with a fixed title string, passing the back callback through
    // unchanged.
    PurchasePageBar("\u0623\u0631\u0636 \u0627\u0644\u0645\u0635\u0646\u0639", onBack)
}

// Body of the factory floor screen; the list items are built by buildFactoryFloorList.
@Composable
fun FactoryFloorContent(
    padding: PaddingValues, nfc: NfcAdapter?, tasks: List<OrderRoute>, data: RecordData,
    scope: CoroutineScope, graph: AppGraph, tenant: String,
    worker: MutableState<String?>, scanning: MutableState<Boolean>, typed: MutableState<Boolean>,
    snapshot: MutableState<PageSnapshot?>, message: MutableState<String>, busy: MutableState<Boolean>,
    now: MutableState<Long>, stopping: MutableState<Boolean>,
) {
    // Bottom content padding is 32dp against 12dp on the other sides, so the last item sits clear
    // of the screen edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(12.dp, 12.dp, 12.dp, 32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The LazyListScope receiver goes last as `this`, and the arguments come in a different
        // order from this function's own parameters, so positions must be checked when either
        // signature changes.
        buildFactoryFloorList(
            tasks, worker, nfc, scanning, typed, snapshot, message, busy,
            data, scope, graph, tenant, now, stopping, this,
        )
    }
}
