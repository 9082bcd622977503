/*
 * Item requests: the requests that employees send (or text shared into the app) are matched to
 * products; each item can be tied to a product, marked new or ignored, and the missing ones
 * become one purchase requisition. Reviews are saved back to the company server.
 */
package com.pelbevex.erp.feature.inventory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.ItemMatch
import com.pelbevex.erp.data.ItemMatcher
import com.pelbevex.erp.data.ItemRequest
import com.pelbevex.erp.data.ItemRequestStore
import com.pelbevex.erp.data.ItemText
import com.pelbevex.erp.data.RequestItem
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseChips
import com.pelbevex.erp.feature.purchases.PurchaseNotice
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.PurchaseStatusPill
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import com.pelbevex.erp.feature.purchases.rememberOpsSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The first 16 characters are kept and 'T' becomes a space, so an ISO date-time loses its seconds.
 * Shorter text is returned as is.
 */
internal fun dateText(at: String): String = at.take(16).replace('T', ' ')

/** Replaces the item at [index] by [update] of it and marks the review changed. */
internal fun changeReviewItem(
    itemsState: MutableState<List<RequestItem>>,
    dirtyState: MutableState<Boolean>,
    index: Int,
    update: (RequestItem) -> RequestItem,
) {
    // A new list is assigned so that Compose sees the change. An index out of range leaves the
    // items as they were but still marks the review changed.
    itemsState.value = itemsState.value.mapIndexed { i, item -> if (i == index) update(item) else item }
    dirtyState.value = true
}

/** Saves the request with [status] (after [transform]) on the server; [after] runs once it is saved. */
internal fun saveReview(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    graph: AppGraph,
    request: ItemRequest,
    lines: List<Line>,
    onSaved: (ItemRequest) -> Unit,
    dirtyState: MutableState<Boolean>,
    messageState: MutableState<String>,
    status: String,
    transform: (ItemRequest) -> ItemRequest,
    after: () -> Unit,
) {
    // Busy is set before launching, so the buttons that read it are disabled at once.
    busyState.value = true
    scope.launch {
        // The status and the edited items are copied in first, then [transform] runs on that copy.
        // Its result is what gets saved.
        runCatching { ItemRequestStore.save(graph, transform(request.copy(status = status, items = lines.map { it.item }))) }
            .onSuccess { onSaved(it); dirtyState.value = false; after() }
            .onFailure { messageState.value = it.message ?: "تعذر حفظ المراجعة." }
        // Busy is cleared after either outcome, because runCatching keeps the failure inside the
        // coroutine.
        busyState.value = false
    }
}

/**
 * A decision on the item outranks any match. "ignored" comes first, then "new" or "ordered". An
 * item already tied to a product code counts as found, even when the matcher only finds a similar
 * name. With no decision and no match the item is new.
 */
private fun lineKind(item: RequestItem, match: ItemMatch): LineKind = when {
    item.decision == "ignored" -> LineKind.Ignored
    item.decision == "new" || item.decision == "ordered" -> LineKind.New
    item.productCode.isNotBlank() || match.kind == ItemMatch.Kind.Found -> LineKind.Found
    match.kind == ItemMatch.Kind.Similar -> LineKind.Similar
    else -> LineKind.New
}

/**
 * The screen has two views: a list of requests and the review of one open request. It also turns
 * any shared text into a saved request.
 */
@Composable
fun ItemRequestsScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    val tenant = user?.tenantId.orEmpty()
    val snapshot = rememberOpsSnapshot(graph, tenant)
    val scope = rememberCoroutineScope()
    // Both flows come from the store and recompose the screen whenever it loads or saves.
    val requests by ItemRequestStore.requests.collectAsState()
    val aliases by ItemRequestStore.aliases.collectAsState()
    val message = remember { mutableStateOf("") }
    val open = remember { mutableStateOf<ItemRequest?>(null) }
    // These states are keyed on the open request, so opening another one, or the saved copy,
    // resets the edited items and the changed flag.
    val itemsState = remember(open.value) { mutableStateOf(open.value?.items.orEmpty()) }
    val dirty = remember(open.value) { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // The requests load once per entry to the screen; a failure only shows a message.
    LaunchedEffect(Unit) { runCatching { ItemRequestStore.load(graph) }.onFailure { message.value = it.message ?: "تعذر تحميل الطلبات." } }
    // Text shared into the app becomes a new request of the items ItemText reads from it; the text is let go once saved.
    val shared by ItemRequestStore.shared.collectAsState()
    // The effect restarts whenever the shared text changes, and a null value ends it at once.
    LaunchedEffect(shared) {
        val text = shared ?: return@LaunchedEffect
        // Parsing runs on the default dispatcher, off the main thread. The senders are joined into
        // one field, and the request starts with status "new".
        runCatching { withContext(Dispatchers.Default) { ItemText.parse(text) }.let { ItemRequestStore.save(graph, ItemRequest("", "", "مشاركة نص", "", it.senders.joinToString("، "), text, "new", it.items)) } }
            .onSuccess { ItemRequestStore.shared.value = null }
            .onFailure { message.value = it.message ?: "تعذر حفظ النص المشارك." }
    }
    Scaffold(containerColor = purchasePage, topBar = { PurchasePageBar("طلبات الأصناف", onBack) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (message.value.isNotBlank()) item { PurchaseNotice(message.value) }
            val current = open.value
            if (current == null) {
                if (requests.isEmpty()) item { Text("لا توجد طلبات أصناف.", color = purchaseMuted) }
                // Request ids are the list keys and must be unique.
                items(requests, key = { it.id }) { r ->
                    PurchaseCard(onClick = { open.value = r }) {
                        Row {
                            Column(Modifier.weight(1f)) {
                                Text(r.employeeName.ifBlank { r.source }, color = purchaseInk, fontWeight = FontWeight.Bold)
                                Text("${r.items.size} صنف • ${dateText(r.at)}", color = purchaseMuted)
                            }
                            PurchaseStatusPill(r.status)
                        }
                    }
                }
            } else {
                // Until the snapshot loads, matching runs against an empty product list.
                val products = snapshot.value?.products.orEmpty()
                val byCode = products.associateBy { it.code }
                // Only the first part of each alias entry is passed to the matcher, keyed by the
                // alias.
                val codes = aliases.mapValues { it.value.first }
                val lines = itemsState.value.mapIndexed { i, item ->
                    val match = ItemMatcher.match(item.name, products, codes)
                    // A product tied by code takes precedence over the matcher's suggestion.
                    Line(i, item, lineKind(item, match), byCode[item.productCode] ?: match.product, match)
                }
                item { TextButton(onClick = { open.value = null }) { Text("رجوع إلى الطلبات") } }
                item { Text(current.text, color = purchaseMuted) }
                items(lines, key = { "l-" + it.index }) { line ->
                    PurchaseCard {
                        Row {
                            Text("${line.item.name} ${line.item.qtyText}", Modifier.weight(1f), color = purchaseInk)
                            PurchaseStatusPill(line.kind.title)
                        }
                        line.product?.let { Text("← ${it.arabicName.ifBlank { it.code }}", color = purchaseMuted) }
                        Row {
                            // The accept button appears only when there is a suggested product and
                            // the item is not yet tied to one.
                            line.product?.takeIf { line.item.productCode.isBlank() }?.let { p -> TextButton(onClick = { ProductPickedHandler(line, scope, itemsState, dirty, graph).invoke(p) }) { Text("اعتماد المطابقة") } }
                            TextButton(onClick = MarkNewItemAction(line, itemsState, dirty)) { Text("جديد") }
                            TextButton(onClick = MarkIgnoredItemAction(line, itemsState, dirty)) { Text("استبعاد") }
                        }
                    }
                }
                // Missing items are every line of kind New. That covers items decided "new" or
                // "ordered" and items with no match at all.
                val missing = lines.filter { it.kind == LineKind.New }.map { it.item }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Saving sets the status to "reviewing" with no further change. The saved
                        // copy replaces the open request, which also resets the item state keyed
                        // on it.
                        Button(onClick = {
                            saveReview(scope, busy, graph, current, lines, { open.value = it }, dirty, message, "reviewing", { it }, { message.value = "حُفظت المراجعة." })
                        }, enabled = !busy.value, modifier = Modifier.weight(1f)) { Text("حفظ المراجعة") }
                        Button(onClick = {
                            busy.value = true
                            scope.launch {
                                saveReviewRequisition(snapshot.value, graph, tenant, current, missing, { snapshot.value = it }, byCode,
                                    itemsState.value, busy, itemsState, message, scope, lines, { open.value = it }, dirty)
                            }
                        }, enabled = missing.isNotEmpty() && !busy.value, modifier = Modifier.weight(1f)) { Text("طلب شراء للناقص") }
                    }
                }
            }
        }
    }
}
