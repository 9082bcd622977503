/*
 * Action bound to one product that passes that product's code to scan, as if the code had just
 * been scanned, and then empties the search query. It holds everything scan needs: drafts, the
 * visible lines, the product list and code lookup, the dirty, highlight and scan-status holders,
 * the list state and a coroutine scope. It passes all of these on unchanged.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelbevex.erp.data.model.InventoryCountLine
import com.pelbevex.erp.data.model.Product
import kotlinx.coroutines.CoroutineScope

/** Scans the product's code and clears the search query. */
private class CountScanAndClear(
    private val product: Product,
    private val editable: Boolean,
    private val drafts: SnapshotStateMap<String, String>,
    private val visible: List<InventoryCountLine>,
    private val scope: CoroutineScope,
    private val products: List<Product>,
    private val linesState: MutableState<List<InventoryCountLine>>,
    private val productByCode: Map<String, Product>,
    private val dirtyState: MutableState<Boolean>,
    private val highlightState: MutableState<String?>,
    private val scanStatusState: MutableState<String?>,
    private val listState: LazyListState,
    private val queryState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The arguments follow scan's parameter order, and the product's code goes last as the
        // scanned value.
        scan(
            editable,
            drafts,
            visible,
            scope,
            products,
            linesState,
            productByCode,
            dirtyState,
            highlightState,
            scanStatusState,
            listState,
            product.code
        )
        // The query is cleared only after scan has been called, and scan works from the visible
        // list captured at construction.
        queryState.value = ""
    }
}
