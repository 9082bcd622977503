/*
 * Builds a purchase requisition from the missing request items, saves it through the sync
 * repository, and then moves the review forward. The snapshot is used to work out the next
 * requisition code. Each missing item becomes a priced line by looking up its product code in
 * byCode. The saved snapshot is passed to onSnapshot. On success, items are marked ordered and
 * saveReview is called with the new code. Either outcome clears busyState.
 */
package com.pelbevex.erp.feature.inventory

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.ItemRequest
import com.pelbevex.erp.data.RequestItem
import com.pelbevex.erp.data.model.CommercialLine
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PurchaseRequisition
import com.pelbevex.erp.data.sync.NativeErpSnapshot

import java.time.Instant

import kotlinx.coroutines.CoroutineScope

internal suspend fun saveReviewRequisition(
    snapshot: NativeErpSnapshot?,
    graph: AppGraph,
    tenant: String,
    request: ItemRequest,
    missing: List<RequestItem>,
    onSnapshot: (NativeErpSnapshot) -> Unit,
    byCode: Map<String, Product>,
    list: List<RequestItem>,
    busyState: MutableState<Boolean>,
    itemsState: MutableState<List<RequestItem>>,
    messageState: MutableState<String>,
    scope: CoroutineScope,
    lines: List<Line>,
    onSaved: (ItemRequest) -> Unit,
    dirtyState: MutableState<Boolean>,
) {
    runCatching {
        // Reuse the caller's snapshot when given; otherwise load one, so the code is computed
        // against current requisitions.
        val loaded = snapshot ?: graph.nativeSyncRepository.snapshot(tenant, false)
        val prefix = "طلبات الأصناف"
        // This code is the block's result at the end, which is how onSuccess receives it as
        // requisitionCode.
        val code = graph.nativeSyncRepository.nextPurchaseRequisitionCode(loaded.purchaseRequisitions)
        val newRequisition = PurchaseRequisition(
            requestNo = code,
            requestDate = Instant.now().toString().take(10),
            requestedBy = request.employeeName.takeIf { it.isNotBlank() } ?: prefix,
            department = "المبيعات",
            requiredDate = Instant.now().toString().take(10),
            status = "مسودة",
            notes = "من طلب أصناف ${request.employeeName} ${dateText(request.at)}",
            lines = missing.map { item ->
                val product = byCode[item.productCode]
                // An unknown product code gives an empty productCode, the item's own name and
                // unit, and price 0.0. A null qty becomes 1.0, so a line with neither match nor
                // qty reads quantity 1.0 at 0.0.
                CommercialLine(
                    productCode = product?.code.orEmpty(), productName = product?.arabicName ?: item.name,
                    unit = product?.unit ?: item.unit, quantity = item.qty ?: 1.0, unitPrice = product?.cost ?: 0.0
                )
            }
        )
        val nextSnapshot = graph.nativeSyncRepository.savePurchaseRequisition(tenant, newRequisition)
        onSnapshot(nextSnapshot)
        code
    }.onSuccess { requisitionCode ->
        busyState.value = false
        // This scans the whole list, not only the missing items. Only "unavailable" and "new"
        // become "ordered", and every other decision is kept as is.
        val updatedItems = list.map {
            when (it.decision) { "unavailable", "new" -> it.copy(decision = "ordered"); else -> it }
        }
        itemsState.value = updatedItems
        // The transform stamps the updated items and the requisition code onto the request. The
        // success message is set in the callback instead of here.
        saveReview(scope, busyState, graph, request, lines, onSaved, dirtyState, messageState, "reviewing", { it.copy(items = updatedItems, requisitionNo = requisitionCode) }, {
            messageState.value = "أُنشئ طلب الشراء $requisitionCode."
        })
    }.onFailure {
        busyState.value = false
        // Any throw above, including from the save, lands here. The fixed text is shown when the
        // exception carries no message.
        messageState.value = it.message ?: "تعذر إنشاء طلب الشراء."
    }
}
