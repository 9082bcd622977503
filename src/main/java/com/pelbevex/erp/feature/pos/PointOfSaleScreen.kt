/*
 * The point of sale: pick products (search, code, barcode or a photo from the gallery), build the cart, choose the
 * customer and the payment, and complete the sale through the sync repository; hold a cart and
 * restore or delete held carts; and the sales returns page against an invoice.
 */
package com.pelbevex.erp.feature.pos

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.ImageSearch
import androidx.compose.material.icons.filled.KeyboardReturn
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PriceChange
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.PosHeldLine
import com.pelbevex.erp.data.model.PosHeldSale
import com.pelbevex.erp.data.model.PosPaymentSplit
import com.pelbevex.erp.data.model.PosSaleLineRequest
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PromotionRule
import com.pelbevex.erp.data.model.promotionDiscountForLine
import com.pelbevex.erp.feature.common.hasPermission
import com.pelbevex.erp.feature.products.asStoreProduct
import com.pelbevex.erp.feature.purchases.PurchaseAction
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseChips
import com.pelbevex.erp.feature.purchases.PurchaseFigure
import com.pelbevex.erp.feature.purchases.PurchaseNotice
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.PurchasePicker
import com.pelbevex.erp.feature.purchases.PurchaseSearchBox
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.pQty
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import com.pelbevex.erp.feature.purchases.rememberOpsSnapshot
import kotlinx.coroutines.launch
import java.time.LocalDateTime

/** One cart line of the point of sale. */
internal data class PosCartLine(val product: Product, val quantity: Double, val discount: Double = 0.0)

/** Adds one unit of [product], raising the line that already holds it. */
internal fun List<PosCartLine>.plusOne(product: Product): List<PosCartLine> =
    if (any { it.product.code == product.code }) map { if (it.product.code == product.code) it.copy(quantity = it.quantity + 1) else it }
    else this + PosCartLine(product, 1.0)

/** The cart with each line's discount raised to the best point-of-sale promotion's (PromotionModels). */
internal fun List<PosCartLine>.withPromotions(promotions: List<PromotionRule>): List<PosCartLine> = map { line ->
    line.copy(discount = maxOf(line.discount, promotionDiscountForLine(line.product, line.quantity, line.product.retailPrice, promotions, "pos").first))
}

/** The cart total as createPosSale charges it: the retail price less the line discount, plus 15% VAT. */
internal fun posCartTotal(lines: List<PosCartLine>): Double = lines.sumOf { line ->
    val net = line.product.retailPrice * line.quantity - line.discount
    // VAT is 15% of the net after discount. For example, price 10, quantity 2 and discount 5 give
    // net 15, plus 2.25 VAT, for 17.25.
    net + net * 0.15
}

/**
 * The sale and held tabs share one cart, customer and heldFrom state, so restoring a held cart
 * replaces whatever was being built.
 */
@Composable
fun PointOfSaleScreen(
    graph: AppGraph,
    user: AuthUser?,
    onBack: () -> Unit,
    onCustomers: () -> Unit,
    onCustomerGroups: () -> Unit,
    onCustomerGroupPrices: () -> Unit,
    onSalesReturns: () -> Unit,
) {
    val tenant = user?.tenantId.orEmpty()
    val snapshotState = rememberOpsSnapshot(graph, tenant)
    val scope = rememberCoroutineScope()
    // System owners and tenant owners may sell without the permission check; everyone else needs
    // CanCreateSalesInvoice.
    val canSell = user?.isSystemOwner == true || user?.isTenantOwner == true || hasPermission(user, "CanCreateSalesInvoice")
    // Kept as a state object, not only a delegate, so the gallery search can write the search text
    // directly.
    val searchState = remember { mutableStateOf("") }
    var search by searchState
    var cart by remember { mutableStateOf(listOf<PosCartLine>()) }
    val customer = remember { mutableStateOf<Customer?>(null) }
    var method by remember { mutableStateOf("نقدي") }
    var paid by remember { mutableStateOf("") }
    var paying by remember { mutableStateOf(false) }
    // The held sale that the current cart was restored from. Holding again reuses its number, and
    // the sale passes it to createPosSale.
    var heldFrom by remember { mutableStateOf<PosHeldSale?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var tab by remember { mutableStateOf("البيع") }
    val context = LocalContext.current
    // True while a photo search runs; it disables the photo button so only one search is started.
    val visualSearching = remember { mutableStateOf(false) }
    // Product codes found by the photo search. They are listed beside the text matches until a
    // product is picked.
    val visualMatchCodes = remember { mutableStateOf(emptySet<String>()) }
    val visualSearchSummary = remember { mutableStateOf("") }
    // GetContent hands back null when the user cancels, and then nothing runs. Otherwise the
    // products of the current snapshot are converted and searched for the picked image.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            val searchStoreProducts = snapshotState.value?.products.orEmpty().map { it.asStoreProduct() }
            gallerySearch({ message = it }, context, uri, scope, visualSearching, searchStoreProducts, visualMatchCodes, visualSearchSummary, searchState)
        }
    }
    Scaffold(containerColor = purchasePage, topBar = {
        PurchasePageBar("نقطة البيع", onBack) {
            IconButton(onClick = { gallery.launch("image/*") }, enabled = !visualSearching.value) { Icon(Icons.Default.ImageSearch, "البحث بالصورة") }
            IconButton(onClick = onCustomers) { Icon(Icons.Default.Group, "العملاء") }
            IconButton(onClick = onCustomerGroupPrices) { Icon(Icons.Default.PriceChange, "أسعار المجموعات") }
            IconButton(onClick = onSalesReturns) { Icon(Icons.Default.KeyboardReturn, "المرتجعات") }
        }
    }) { padding ->
        val snapshot = snapshotState.value
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            message?.let { item { PurchaseNotice(it) } }
            // Until the first snapshot arrives, only the notice and a loading line are shown.
            if (snapshot == null) { item { Text("جارٍ تحميل الأصناف…", color = purchaseMuted) }; return@LazyColumn }
            item { PurchaseChips(listOf("البيع", "المعلقة"), tab, { tab = it }) }
            if (tab == "المعلقة") {
                if (snapshot.posHeldSales.isEmpty()) item { Text("لا توجد سلال معلقة.", color = purchaseMuted) }
                // Keyed by hold number, so hold numbers must be unique in the list for LazyColumn.
                items(snapshot.posHeldSales, key = { it.holdNo }) { held ->
                    PurchaseCard {
                        Row {
                            Column(Modifier.weight(1f)) {
                                Text(held.holdNo, color = purchaseInk, fontWeight = FontWeight.Bold)
                                // heldAt is stored as LocalDateTime text, so the first 16
                                // characters give date, hour and minute.
                                Text("${held.customerName.ifBlank { "عميل نقدي" }} • ${held.lines.size} صنف • ${held.heldAt.take(16)}", color = purchaseMuted)
                            }
                            // Restoring replaces the cart. Lines whose product code is no longer
                            // in the snapshot are dropped, and a customer code that matches no
                            // customer leaves a cash sale.
                            IconButton(onClick = HeldSaleRestoreAction({ h ->
                                val byCode = snapshot.products.associateBy { it.code }
                                cart = h.lines.mapNotNull { l -> byCode[l.productCode]?.let { PosCartLine(it, l.quantity, l.discount) } }
                                customer.value = snapshot.customers.firstOrNull { it.code == h.customerCode }
                                heldFrom = h
                                tab = "البيع"
                            }, held)) { Icon(Icons.Default.Restore, "استعادة") }
                            // The delete action receives canSell along with the repository, and
                            // callbacks that replace the snapshot and show its message.
                            IconButton(onClick = HeldSaleDeleteAction(canSell, scope, graph, tenant, held, { snapshotState.value = it }, { message = it })) { Icon(Icons.Default.Delete, "حذف") }
                        }
                    }
                }
                // The held tab shows nothing of the sale page.
                return@LazyColumn
            }
            item { PurchaseSearchBox(search, { search = it }, "ابحث بالاسم أو الكود أو الباركود") }
            if (visualSearchSummary.value.isNotBlank()) item { Text(visualSearchSummary.value, color = purchaseMuted) }
            // Photo matches keep the order of the code set, and codes missing from the snapshot
            // are skipped.
            val pictured = visualMatchCodes.value.mapNotNull { code -> snapshot.products.firstOrNull { it.code == code } }
            // An exact hit needs the trimmed search to equal a barcode, or a code ignoring case.
            val exact = snapshot.products.firstOrNull { search.isNotBlank() && (it.barcode == search.trim() || it.code.equals(search.trim(), true)) }
            // Names and codes match ignoring case, but the barcode match is case-sensitive and not
            // trimmed. At most 20 text matches are shown.
            val matches = if (search.isBlank()) emptyList() else snapshot.products.filter {
                it.arabicName.contains(search, true) || it.englishName.contains(search, true) || it.code.contains(search, true) || it.barcode.contains(search)
            }.take(20)
            // The exact hit comes first, then photo matches, then text matches. distinctBy keeps
            // each product once, and the "p-" prefix keeps these keys apart from the cart's "c-"
            // keys.
            items((listOfNotNull(exact) + pictured + matches).distinctBy { it.code }, key = { "p-" + it.code }) { product ->
                PurchaseCard(onClick = {
                    cart = cart.plusOne(product); search = ""; visualMatchCodes.value = emptySet(); visualSearchSummary.value = ""
                }) { ProductCardContent(product) }
            }
            item { Text("السلة", color = purchaseInk, fontWeight = FontWeight.Bold) }
            // Keyed by product code, which plusOne keeps unique in the cart.
            items(cart, key = { "c-" + it.product.code }) { line ->
                PurchaseCard {
                    Row {
                        Text(line.product.arabicName.ifBlank { line.product.code }, Modifier.weight(1f), color = purchaseInk)
                        // Shows the retail price before discounts and promotions.
                        Text("${pQty(line.quantity)} × ${pMoney(line.product.retailPrice)}", color = purchaseMuted)
                        // Removes the whole line, whatever its quantity.
                        IconButton(onClick = { cart = cart.filterNot { it.product.code == line.product.code } }) { Icon(Icons.Default.Delete, "حذف") }
                    }
                }
            }
            // Promotions are applied when the cart is shown or sold, and are never stored in the
            // cart. Each line keeps the larger of its own discount and the best promotion.
            val priced = cart.withPromotions(snapshot.promotions)
            val total = posCartTotal(priced)
            item {
                // Customers are chosen by display name, so the first customer with a given name
                // wins. The cash entry matches no customer, which gives null.
                PurchasePicker("العميل", customer.value?.arabicName ?: "عميل نقدي", listOf("عميل نقدي") + snapshot.customers.map { it.arabicName.ifBlank { it.code } },
                    { n -> customer.value = snapshot.customers.firstOrNull { it.arabicName.ifBlank { it.code } == n } })
            }
            item { PurchaseChips(listOf("نقدي", "بطاقة", "آجل"), method, { method = it }) }
            item {
                Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    PurchaseFigure("الإجمالي", pMoney(total), Modifier.weight(1f), emphasize = true)
                    // Only digits and dots are kept, so "12a.5" becomes "12.5". A value with two
                    // dots fails to parse later.
                    OutlinedTextField(paid, { paid = it.filter { c -> c.isDigit() || c == '.' } }, Modifier.weight(1f), label = { Text("المدفوع") }, singleLine = true)
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PurchaseAction("تعليق", Icons.Default.Pause, Modifier.weight(1f)) {
                        // Ignored silently when the user cannot sell or the cart is empty.
                        if (!canSell || cart.isEmpty()) return@PurchaseAction
                        val held = PosHeldSale(
                            heldFrom?.holdNo ?: graph.nativeSyncRepository.nextPosHeldCode(snapshot.posHeldSales),
                            LocalDateTime.now().toString(), customer.value?.code.orEmpty(), customer.value?.arabicName.orEmpty(),
                            user?.fullName.orEmpty(), "", "", cart.map { PosHeldLine(it.product.code, it.quantity, it.product.retailPrice, it.discount, it.product.unit) },
                        )
                        scope.launch {
                            // Success clears the cart and heldFrom, so the next hold gets a new
                            // number.
                            runCatching { graph.nativeSyncRepository.savePosHeldSale(tenant, held) }
                                .onSuccess { snapshotState.value = it; cart = emptyList(); heldFrom = null; message = "عُلّقت السلة ${held.holdNo}." }
                                .onFailure { message = it.message ?: "تعذر تعليق السلة." }
                        }
                    }
                    // The paying flag blocks a second tap while a sale is still being saved.
                    Button(onClick = {
                        if (paying) return@Button
                        paying = true
                        val lines = priced.map { PosSaleLineRequest(it.product, it.quantity, it.discount, it.product.unit) }
                        val amount = if (method == "آجل") (paid.toDoubleOrNull() ?: 0.0) else (paid.toDoubleOrNull() ?: total)
                        scope.launch {
                            runCatching {
                                // The repository receives the customer, the lines, the single
                                // payment split, the cashier's name and the held sale. It returns
                                // the invoice and the new snapshot.
                                graph.nativeSyncRepository.createPosSale(tenant, customer.value, lines, listOf(PosPaymentSplit(if (method == "آجل") "نقدي" else method, amount)), user?.fullName.orEmpty(), "", heldFrom, 0.0)
                            }.onSuccess { (invoice, next) ->
                                snapshotState.value = next; cart = emptyList(); heldFrom = null; paid = ""
                                message = "تم البيع: ${invoice.invoiceNo} بقيمة ${pMoney(invoice.total)}."
                            }.onFailure { message = it.message ?: "تعذر إتمام البيع." }
                            // Reset after both success and failure, so the button becomes usable
                            // again.
                            paying = false
                        }
                    }, enabled = canSell && cart.isNotEmpty() && !paying, modifier = Modifier.weight(1f)) {
                        Icon(Icons.Default.Payments, null); Text(" دفع")
                    }
                }
            }
        }
    }
}

/**
 * Looks up an invoice by number and takes a returned quantity per product line. It also lists the
 * 20 latest returns.
 */
@Composable
fun PosSalesReturnsScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    val tenant = user?.tenantId.orEmpty()
    val snapshotState = rememberOpsSnapshot(graph, tenant)
    val scope = rememberCoroutineScope()
    var invoiceNo by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    // Entered quantities are text keyed by product code, so each invoice line has one field.
    val quantities = remember { androidx.compose.runtime.mutableStateMapOf<String, String>() }
    var message by remember { mutableStateOf<String?>(null) }
    Scaffold(containerColor = purchasePage, topBar = { PurchasePageBar("مرتجعات المبيعات", onBack) }) { padding ->
        val snapshot = snapshotState.value
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            message?.let { item { PurchaseNotice(it) } }
            // Changing the invoice number trims it and clears the quantities typed for the
            // previous invoice.
            item { PurchaseSearchBox(invoiceNo, { invoiceNo = it.trim(); quantities.clear() }, "رقم الفاتورة الأصلية") }
            // Invoice numbers match ignoring case.
            val invoice = snapshot?.salesInvoices?.firstOrNull { it.invoiceNo.equals(invoiceNo, true) }
            if (invoice != null) {
                // Keyed by product code, so an invoice's lines need distinct codes for LazyColumn.
                items(invoice.lines, key = { it.productCode }) { line ->
                    PurchaseCard {
                        Text(line.productName.ifBlank { line.productCode }, color = purchaseInk)
                        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                            Text("المباع ${pQty(line.quantity)}", Modifier.weight(1f), color = purchaseMuted)
                            OutlinedTextField(quantities[line.productCode].orEmpty(), { quantities[line.productCode] = it.filter { c -> c.isDigit() || c == '.' } },
                                Modifier.weight(1f), label = { Text("المرتجع") }, singleLine = true)
                        }
                    }
                }
                item { OutlinedTextField(reason, { reason = it }, Modifier.fillMaxWidth(), label = { Text("السبب") }) }
                item {
                    // Only quantities that parse to a positive value are sent; the button is
                    // enabled only when at least one exists.
                    Button(onClick = {
                        val map = quantities.mapValues { it.value.toDoubleOrNull() ?: 0.0 }.filterValues { it > 0 }
                        scope.launch {
                            // A blank reason is sent as "مرتجع". Success replaces the snapshot and
                            // clears the quantities, while the invoice number stays.
                            runCatching { graph.nativeSyncRepository.createPosSalesReturn(tenant, invoice.invoiceNo, map, reason.ifBlank { "مرتجع" }) }
                                .onSuccess { (_, next) -> snapshotState.value = next; quantities.clear(); message = "تم تسجيل المرتجع." }
                                .onFailure { message = it.message ?: "تعذر تسجيل المرتجع." }
                        }
                    }, enabled = quantities.values.any { (it.toDoubleOrNull() ?: 0.0) > 0 }) { Text("تسجيل المرتجع") }
                }
            } else if (invoiceNo.isNotBlank()) item { Text("لا توجد فاتورة بهذا الرقم.", color = purchaseMuted) }
            item { Text("آخر المرتجعات", color = purchaseInk, fontWeight = FontWeight.Bold) }
            // returnDate is compared as text, newest first, and only 20 returns are listed.
            items(snapshot?.salesReturns.orEmpty().sortedByDescending { it.returnDate }.take(20), key = { "r-" + it.returnNo }) { r ->
                PurchaseCard {
                    Row {
                        // Each row pairs the return number with its original invoice.
                        Text("${r.returnNo} ← ${r.originalInvoiceNo}", Modifier.weight(1f), color = purchaseInk)
                        Text(pMoney(r.total), color = purchaseInk, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
