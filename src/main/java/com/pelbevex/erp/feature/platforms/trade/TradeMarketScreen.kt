/*
 * The trade market: products of the listed suppliers (search, price tiers, trust, save, add to
 * cart, ask for a quotation), supplier pages, the AI studio, my orders with their payment
 * milestones and disputes, message threads, the cart grouped by supplier and the saved items.
 * Market data are the Gtl* record tables of the sync snapshot; the user's own lists stay in
 * TradePrefs on the device.
 */
package com.pelbevex.erp.feature.platforms.trade

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.purchases.purchaseMuted
import kotlinx.coroutines.launch

/** [section]: a TradeTab name ("Home", "Suppliers", "Ai", "Orders", "Messages", "Cart", "Account"). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TradeMarketScreen(graph: AppGraph, user: AuthUser?, section: String, onBack: () -> Unit, onOpenRoute: (String) -> Unit) {
    // An empty tenant id is used when there is no signed-in user, so every repository call below
    // still gets a string.
    val tenant = user?.tenantId.orEmpty()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from the snapshot the repository can return at once, so the first frame can show data
    // before the cached load and the stream below deliver theirs.
    var snapshot by remember { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    // Keyed on section, so a new section from the caller resets the tab. The match ignores case
    // ("orders" selects Orders), and an unknown name falls back to Home.
    var tab by remember(section) { mutableStateOf(TradeTab.entries.firstOrNull { it.name.equals(section, true) } ?: TradeTab.Home) }
    var view by remember { mutableStateOf<TradeView?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    // Rebuilt only when the tenant changes; the lists kept there are not Compose state, so the
    // screen learns of changes only through prefsVersion.
    val prefs = remember(tenant) { TradePrefs(context, tenant) }
    // Bumped after every write to prefs. Composables that read it are recomposed and then read the
    // new prefs values.
    var prefsVersion by remember { mutableStateOf(0) }
    // Restarts when the tenant changes. It loads the cached snapshot first, and a failure there is
    // ignored. It then collects the repository's snapshot stream for as long as the effect lives,
    // and each emission replaces the snapshot.
    LaunchedEffect(tenant) {
        runCatching { graph.nativeSyncRepository.cachedSnapshot(tenant) }.onSuccess { snapshot = it }
        graph.nativeSyncRepository.observeSnapshots(tenant).collect { snapshot = it }
    }
    // With no snapshot yet, an empty RecordData is used, so the code below sees empty tables
    // instead of null.
    val data = snapshot?.records ?: RecordData()
    // Recomputed only when a different data instance arrives. Typing a query or switching tabs
    // does not rebuild the item list.
    val items = remember(data) { tradeItems(data) }
    // Reading the counter here subscribes the whole screen to it, so prefsVersion++ recomposes it
    // and me, the cart and the favourites are read again.
    prefsVersion.hashCode()
    // The user's company is the first GtlCompanies row whose key matches the stored choice or
    // whose OwnerId is the user's id. With no user, only the stored choice can match.
    val me = data.rows("GtlCompanies").firstOrNull { it.key == prefs.myCompany || it.get("OwnerId") == user?.id }
    // Rebuilt on every recomposition. Its callbacks write straight into this screen's state (view,
    // notice, tab, snapshot), and it is the one handle the child pages get.
    val ctx = TradeContext(
        data = data, items = items, prefs = prefs, me = me, userName = user?.fullName.orEmpty(),
        open = { view = it },
        save = { record, done -> scope.launch {
            // A successful save replaces the snapshot with the one the repository returns and
            // shows the done message. A failure shows the exception message after a fixed prefix.
            runCatching { graph.nativeSyncRepository.saveRecord(tenant, record) }.onSuccess { snapshot = it; notice = done }.onFailure { notice = "تعذر الحفظ: ${it.message.orEmpty()}" }
        } },
        saveAll = { records, done -> scope.launch {
            // Records are saved one at a time in list order, and the snapshot from the last save
            // becomes the screen's. An empty list keeps the current snapshot. If a save throws,
            // the records after it are not attempted and the error notice is shown.
            runCatching { var last = snapshot; records.forEach { last = graph.nativeSyncRepository.saveRecord(tenant, it) }; last }
                .onSuccess { snapshot = it; notice = done }.onFailure { notice = "تعذر الحفظ: ${it.message.orEmpty()}" }
        } },
        askCompany = { next -> if (me != null) next() else { notice = "سجّل شركتك في السوق أولًا من «خدمات السوق»."; tab = TradeTab.Account } },
        notify = { notice = it },
        config = tradeConfig(data),
        stock = snapshot?.products.orEmpty(),
    )
    // The back icon first closes an open product or supplier view, and only leaves the screen when
    // no view is open.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(tab.title) },
            navigationIcon = { IconButton(onClick = { if (view != null) view = null else onBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع") } },
        )
    }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(horizontal = 12.dp)) {
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Choosing a tab also clears any open view, so the tab's own list shows.
                TradeTab.entries.forEach { t -> FilterChip(selected = t == tab, onClick = { tab = t; view = null }, label = { Text(t.title) }, leadingIcon = { Icon(t.icon, null, Modifier.size(16.dp)) }) }
            }
            // Tapping the notice dismisses it. The next save or notify call sets a new one.
            notice?.let { Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.clickable { notice = null }.padding(4.dp)) }
            // A closed market stops the column here. The tab chips and the notice above stay
            // visible, but no tab content is drawn.
            if (!ctx.config.marketOpen) { Text(ctx.config.closedMessage); return@Column }
            // The AI tab gets its own page outside the scrolling column below, which is why the AI
            // branch further down is empty.
            if (tab == TradeTab.Ai) { TradeAiModePage(ctx, graph, tenant); return@Column }
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Read again inside this scope so that this content recomposes on its own when
                // prefs change.
                prefsVersion.hashCode()
                // An open view takes precedence over the tab. If its key no longer resolves to an
                // item or company, nothing is shown until the user goes back.
                when (val v = view) {
                    is TradeView.Product -> ctx.item(v.key)?.let { ProductPage(it, ctx) { prefsVersion++ } }
                    is TradeView.Supplier -> ctx.company(v.key)?.let { c ->
                        Card { TradeCompanyCard(c, ctx, ctx.config, trustScore(c, data)) }
                        // Lists the supplier's products by matching each item's company key;
                        // tapping one opens its product view.
                        items.filter { it.company?.key == c.key }.forEach { ItemRow(it) { view = TradeView.Product(it.key) } }
                    }
                    else -> when (tab) {
                        TradeTab.Home -> {
                            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("ابحث عن منتج أو مورد") })
                            // A blank query shows every item. Otherwise the name and supplier name
                            // are joined and searched case-insensitively, so "acme" matches a
                            // supplier named "ACME". The result is ordered by the
                            // TradeItemTrustDescending comparator.
                            val shown = items.filter { query.isBlank() || "${it.name} ${it.supplierName}".contains(query, true) }.sortedWith(TradeItemTrustDescending())
                            if (shown.isEmpty()) Text("لا منتجات مطابقة.", color = purchaseMuted)
                            // Opening a product also stores the current query and marks the item
                            // as viewed in prefs, before the view switches.
                            shown.forEach { ItemRow(it) { prefs.rememberSearch(query); prefs.markViewed(it.key); view = TradeView.Product(it.key) } }
                        }
                        // Every company is listed except those whose Status is "suspended" or
                        // "rejected"; a blank status is kept.
                        TradeTab.Suppliers -> data.rows("GtlCompanies").filter { it.get("Status") !in setOf("suspended", "rejected") }.forEach { c ->
                            Card(Modifier.fillMaxWidth().clickable { view = TradeView.Supplier(c.key) }) { TradeCompanyCard(c, ctx, ctx.config, trustScore(c, data)) }
                        }
                        TradeTab.Orders -> {
                            // Remembered inside the Orders branch, so it is dropped when another
                            // tab is shown. The one state object is shared by every milestone card
                            // of every order.
                            val disputeOn = remember { mutableStateOf<SyncedRecord?>(null) }
                            // Without a registered company no order can match, and the empty
                            // message shows. Otherwise the orders where the company is either
                            // buyer or seller are kept.
                            val orders = data.rows("GtlOrders").filter { me != null && (it.get("buyerKey") == me.key || it.get("sellerKey") == me.key) }
                            if (orders.isEmpty()) Text("لا طلبيات بعد.", color = purchaseMuted)
                            // CreatedAt is compared as text, newest first.
                            orders.sortedByDescending { it.get("CreatedAt") }.forEach { order ->
                                Card(Modifier.fillMaxWidth()) {
                                    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                        Text("${order.get("Number")} — ${order.get("Title")}", fontWeight = FontWeight.Bold)
                                        // Only this order's milestones are shown, ordered by the
                                        // numeric Seq field rather than by text.
                                        data.rows("GtlMilestones").filter { it.get("orderKey") == order.key }.sortedBy { it.int("Seq") }.forEach { m ->
                                            TradeOrderCardBody(m, ctx, order, disputeOn)
                                        }
                                    }
                                }
                            }
                        }
                        // Messages are threaded by the pair of RefType and RefNo, so the same
                        // number under two reference types makes two threads.
                        TradeTab.Messages -> data.rows("GtlMessages").groupBy { it.get("RefType") to it.get("RefNo") }.forEach { (ref, msgs) ->
                            Card(Modifier.fillMaxWidth()) {
                                Column(Modifier.padding(10.dp)) {
                                    Text("${ref.first} ${ref.second}", fontWeight = FontWeight.Bold)
                                    // Only the last three messages of each thread are shown,
                                    // ordered by CreatedAt as text.
                                    msgs.sortedBy { it.get("CreatedAt") }.takeLast(3).forEach { Text("${it.get("SenderName")}: ${it.get("Body")}", style = MaterialTheme.typography.bodySmall) }
                                }
                            }
                        }
                        TradeTab.Cart -> {
                            // Read through prefsVersion's recomposition, since the cart is stored
                            // in prefs and is not Compose state.
                            val cart = prefs.cart
                            if (cart.isEmpty()) Text("العربة فارغة.", color = purchaseMuted)
                            // Lines are grouped by supplier name. Lines whose item has left the
                            // market fall under the blank name here and are skipped below.
                            cart.groupBy { ctx.item(it.key)?.supplierName.orEmpty() }.forEach { (supplier, lines) ->
                                Text(supplier.ifBlank { "مورد" }, fontWeight = FontWeight.Bold)
                                lines.forEach { line ->
                                    val item = ctx.item(line.key) ?: return@forEach
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text("${item.name} × ${tradeQty(line.quantity)}", Modifier.weight(1f))
                                        // The line total uses the tier price for the line's own
                                        // quantity, not the minimum-order price shown on product
                                        // rows.
                                        Text(tradeMoney(item.unitPriceFor(line.quantity) * line.quantity, item.currency))
                                        // Removes the exact line. The counter bump makes the cart
                                        // list read prefs again.
                                        IconButton(onClick = { prefs.cart = prefs.cart - line; prefsVersion++ }) { Text("×") }
                                    }
                                }
                            }
                        }
                        TradeTab.Account -> {
                            Text("شركتي: ${me?.get("Name") ?: "غير مسجلة"}", fontWeight = FontWeight.Bold)
                            // Only shown before a company is chosen. It offers at most five
                            // companies that are unowned or already owned by this user.
                            if (me == null) data.rows("GtlCompanies").filter { it.get("OwnerId").isBlank() || it.get("OwnerId") == user?.id }.take(5).forEach { c ->
                                OutlinedButton(onClick = { prefs.myCompany = c.key; prefsVersion++ }) { Text("هذه شركتي: ${c.get("Name")}") }
                            }
                            Text("المحفوظات", fontWeight = FontWeight.Bold)
                            // Saved keys whose item is no longer in the market are dropped from
                            // the list but not from prefs.
                            prefs.favorites.mapNotNull { ctx.item(it) }.forEach { item ->
                                Card(Modifier.fillMaxWidth().clickable { view = TradeView.Product(item.key) }) {
                                    // Passes the price stored when the item was saved next to
                                    // today's minimum-order price, for the saved item card to
                                    // compare.
                                    Column(Modifier.padding(10.dp)) { TradeSavedItemContent(item, prefs.favoritePrice(item.key), item.unitPriceFor(item.minOrder)) }
                                }
                            }
                        }
                        // The AI tab returns earlier, so this branch only completes the when.
                        TradeTab.Ai -> {}
                    }
                }
            }
        }
    }
    onOpenRoute.hashCode()
}

/**
 * A product row: its first photo, or the category tile when it has none, then name, supplier,
 * price and a short trust pill without rating.
 */
@Composable
private fun ItemRow(item: TradeItem, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (item.thumbs.isNotEmpty()) TradeThumb(item.thumbs.first(), Modifier.size(56.dp), cover = true) else TradeProductTile(item, 56.dp)
            Column(Modifier.weight(1f)) {
                Text(item.name, fontWeight = FontWeight.SemiBold, maxLines = 2)
                Text(item.supplierName, color = purchaseMuted, style = MaterialTheme.typography.bodySmall)
                TradePrice(item, 13)
            }
            TradeTrustPill(item.trust, false)
        }
    }
}

/**
 * The product page. It writes cart, favourites and quotation requests, and calls onPrefs after
 * each prefs write so the screen recomposes.
 */
@Composable
private fun ProductPage(item: TradeItem, ctx: TradeContext, onPrefs: () -> Unit) {
    // Reset when a different product opens. It starts at the minimum order as text and stays text
    // so the field can hold partial input.
    var qty by remember(item.key) { mutableStateOf(tradeQty(item.minOrder)) }
    Text(item.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    // Only the first photo is shown, fitted rather than cropped.
    if (item.thumbs.isNotEmpty()) TradeThumb(item.thumbs.first(), Modifier.fillMaxWidth().size(220.dp))
    TradePrice(item)
    // Lists each price tier with its starting quantity.
    item.tiers.forEach { t -> Text("من ${tradeQty(t.fromQuantity)}: ${tradeMoney(t.unitPrice, item.currency)}", style = MaterialTheme.typography.bodySmall) }
    Text(item.record.get("Description"), style = MaterialTheme.typography.bodyMedium)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Tapping the supplier name opens its page, unless the item has no company.
        Text(item.supplierName, Modifier.weight(1f).clickable { item.company?.let { ctx.open(TradeView.Supplier(it.key)) } }, fontWeight = FontWeight.SemiBold)
        TradeVerified(item.verified)
        TradeTrustPill(item.trust)
    }
    OutlinedTextField(qty, { qty = it }, Modifier.fillMaxWidth(), label = { Text("الكمية") }, singleLine = true)
    // Unparsable or empty input counts as zero, which hides the total and disables adding to the
    // cart.
    val q = qty.toDoubleOrNull() ?: 0.0
    // The total uses the tier price for the typed quantity. For example, 250 units costs 250 times
    // the price of the tier that covers 250.
    if (q > 0) Text("الإجمالي ${tradeMoney(item.unitPriceFor(q) * q, item.currency)}", fontWeight = FontWeight.Bold)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Enabled only for a quantity at or above the minimum order while the market config allows
        // a cart; with a minimum of 100, typing 50 disables it. Adding replaces any earlier line
        // for the same item, so each item has one cart line.
        Button(enabled = q >= item.minOrder && ctx.config.cartEnabled, onClick = {
            ctx.prefs.cart = ctx.prefs.cart.filter { it.key != item.key } + TradeCartLine(item.key, q, false); onPrefs(); ctx.notify("أُضيف إلى العربة.")
        }) { Text("إلى العربة") }
        // Toggles the item in favourites. The minimum-order price is recorded on both save and
        // removal, and is later shown as the saved price.
        OutlinedButton(onClick = {
            val fav = ctx.prefs.favorites
            ctx.prefs.favorites = if (item.key in fav) fav - item.key else fav + item.key
            ctx.prefs.setFavoritePrice(item.key, item.unitPriceFor(item.minOrder)); onPrefs()
        }) { Text(if (item.key in ctx.prefs.favorites) "إزالة من المحفوظات" else "حفظ") }
        // Goes through askCompany, so a user without a company is sent to the Account tab instead.
        // The request is a new GtlRfqs record with status "open", and the quantity is stored
        // exactly as typed.
        OutlinedButton(onClick = {
            ctx.askCompany {
                ctx.save(SyncedRecord.create("GtlRfqs").with("Title", item.name).with("ProductName", item.name).with("Quantity", qty)
                    .with("buyerKey", ctx.me?.key.orEmpty()).with("Status", "open"), "أُرسل طلب التسعير.")
            }
        }) { Text("طلب تسعير") }
    }
}
