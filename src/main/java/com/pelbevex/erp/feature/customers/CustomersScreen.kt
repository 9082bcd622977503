/*
 * Customers: the list with add, edit and delete (the deleted customer goes to the trash), the
 * customer report and the balances tab; and the customer groups and group prices pages, kept as
 * generic synced records (tables CustomerGroups and CustomerGroupPrices).
 */
package com.pelbevex.erp.feature.customers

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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.PriceChange
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.hasPermission
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseChips
import com.pelbevex.erp.feature.purchases.PurchaseFigure
import com.pelbevex.erp.feature.purchases.PurchaseNotice
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.PurchaseSearchBox
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import com.pelbevex.erp.feature.records.RecordModule
import com.pelbevex.erp.feature.records.RecordModulePage
import com.pelbevex.erp.feature.records.RecordTab
import kotlinx.coroutines.launch

/**
 * A user may manage customers as system owner, as tenant owner, or with either the
 * CanManageCustomers or the CanCreateSalesInvoice permission; the groups and group prices pages
 * reuse this same rule.
 */
private fun canManageCustomers(user: AuthUser?) =
    user?.isSystemOwner == true || user?.isTenantOwner == true || hasPermission(user, "CanManageCustomers") || hasPermission(user, "CanCreateSalesInvoice")

/**
 * Shows the customers from a local snapshot at once when one exists, then replaces it with the one
 * fetched for the tenant; until some snapshot is available only the loading text is drawn.
 */
@Composable
fun CustomersScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    // With no user the tenant is blank, so the fetch below is skipped and the screen shows
    // whatever the peek returns for a blank tenant.
    val tenant = user?.tenantId.orEmpty()
    // The peek is remembered per tenant, so it runs once per tenant rather than on every
    // recomposition.
    val peeked = remember(tenant) { graph.nativeSyncRepository.peekSnapshot(tenant) }
    var loaded by remember(tenant) { mutableStateOf(peeked) }
    // A failed fetch is dropped silently: the peeked snapshot stays, or the loading text stays if
    // there was none.
    androidx.compose.runtime.LaunchedEffect(tenant) {
        if (tenant.isNotBlank()) runCatching { graph.nativeSyncRepository.snapshot(tenant, false) }.onSuccess { loaded = it }
    }
    // Copying the delegated var into a local val lets the null check smart-cast it for the call
    // below.
    val first = loaded
    if (first == null) {
        Scaffold(containerColor = purchasePage, topBar = { PurchasePageBar("العملاء", onBack) }) { padding ->
            Text("جارٍ تحميل العملاء…", Modifier.padding(padding).padding(16.dp), color = purchaseMuted)
        }
    } else {
        // Keyed on the snapshot object, so each newly loaded snapshot gets a fresh state holder;
        // saves and deletes below write into that holder.
        CustomersContent(graph, user, tenant, remember(first) { mutableStateOf(first) }, onBack)
    }
}

@Composable
private fun CustomersContent(graph: AppGraph, user: AuthUser?, tenant: String, snapshot: MutableState<NativeErpSnapshot>, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val message = remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<Customer?>(null) }
    // The page state (tab, search text, dialog flags, message) is kept only for this composition
    // and is not keyed on the tenant.
    var tab by remember { mutableStateOf(CustomerPageTab.Customers) }
    var query by remember { mutableStateOf("") }
    val canManage = canManageCustomers(user)
    Scaffold(
        containerColor = purchasePage,
        topBar = { PurchasePageBar("العملاء", onBack) },
        floatingActionButton = {
            if (canManage && tab == CustomerPageTab.Customers) ExtendedFloatingActionButton(
                text = { Text("عميل جديد") }, icon = { Icon(Icons.Default.Add, null) },
                onClick = { creating.value = true; editing.value = null },
            )
        },
    ) { padding ->
        val customers = snapshot.value.customers
        // A blank query shows every customer; code and both names match case-insensitively, the
        // phone only case-sensitively.
        val shown = customers.filter {
            query.isBlank() || it.code.contains(query, true) || it.arabicName.contains(query, true) ||
                it.englishName.contains(query, true) || it.phone.contains(query)
        }
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip reports its title, which is mapped back to the tab with the first entry of
            // that title.
            item { PurchaseChips(CustomerPageTab.entries.map { it.title }, tab.title, { t -> tab = CustomerPageTab.entries.first { it.title == t } }) }
            if (message.value.isNotBlank()) item { PurchaseNotice(message.value) }
            when (tab) {
                CustomerPageTab.Customers -> {
                    item { PurchaseSearchBox(query, { query = it }, "ابحث بالاسم أو الكود أو الجوال") }
                    // The customer code is the lazy-list key, so codes must be unique within the
                    // list.
                    items(shown, key = { it.code }) { customer ->
                        PurchaseCard(Modifier, onClick = if (canManage) ({ editing.value = customer }) else null) {
                            // The delete runs in the screen's coroutine scope and gets the
                            // snapshot and message holders, so its result shows in this list.
                            CustomerListItemContent(customer, canManage) { c -> scope.launch { deleteCustomerAction(graph, tenant, c, snapshot, message) } }
                        }
                    }
                }
                CustomerPageTab.Report -> {
                    val invoices = snapshot.value.salesInvoices
                    // Each customer is paired with the invoices carrying its code and sorted by
                    // their summed totals, largest first; for example, totals of 300 for A and 500
                    // for B list B first. Invoices whose code matches no customer are not counted.
                    val rows = customers.map { c -> c to invoices.filter { it.customerCode == c.code } }.sortedByDescending { (_, inv) -> inv.sumOf { it.total } }
                    item {
                        Row(Modifier.fillMaxWidth()) {
                            PurchaseFigure("العملاء", customers.size.toString(), Modifier.weight(1f))
                            // The header total adds up the per-customer sums, so it covers the
                            // same invoices as the rows below.
                            PurchaseFigure("المبيعات لهم", pMoney(rows.sumOf { (_, inv) -> inv.sumOf { it.total } }), Modifier.weight(1f), emphasize = true)
                        }
                    }
                    items(rows, key = { it.first.code }) { (c, inv) ->
                        PurchaseCard {
                            Text(c.arabicName.ifBlank { c.code }, color = purchaseInk, fontWeight = FontWeight.Bold)
                            Row {
                                PurchaseFigure("الفواتير", inv.size.toString(), Modifier.weight(1f))
                                PurchaseFigure("المشتريات", pMoney(inv.sumOf { it.total }), Modifier.weight(1f))
                                // The remaining column sums the invoices' remaining amounts, the
                                // same figure the balances tab lists.
                                PurchaseFigure("المتبقي", pMoney(inv.sumOf { it.remainingAmount }), Modifier.weight(1f))
                            }
                        }
                    }
                }
                CustomerPageTab.Balances -> {
                    // The balance is what the report reads: the remaining amounts of the customer's invoices.
                    val remaining = snapshot.value.salesInvoices.groupBy { it.customerCode }.mapValues { (_, inv) -> inv.sumOf { it.remainingAmount } }
                    // Customers with no invoices get 0.0, and exact zeros are dropped; negative
                    // balances stay and sort last. Balances of 120, -30 and 0 list 120 then -30,
                    // and the total reads 90.
                    val owing = customers.map { it to (remaining[it.code] ?: 0.0) }.filter { it.second != 0.0 }.sortedByDescending { it.second }
                    item { PurchaseFigure("إجمالي الأرصدة", pMoney(owing.sumOf { it.second }), emphasize = true) }
                    items(owing, key = { it.first.code }) { (c, balance) ->
                        PurchaseCard {
                            Row {
                                Text(c.arabicName.ifBlank { c.code }, Modifier.weight(1f), color = purchaseInk)
                                // Only a positive balance is drawn in the amber colour; negative
                                // ones use the normal ink.
                                Text(pMoney(balance), color = if (balance > 0) Color(0xFFB45309) else purchaseInk, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }
    // The dialog is open while either flag is set; the button clears editing when it sets
    // creating, so a new customer is never mixed with an edit.
    if (creating.value || editing.value != null) {
        // The next code is worked out from the current list on every recomposition but is used
        // only when no customer is being edited; both flags are passed on to the save so it can
        // close the dialog.
        CustomerEditor(editing.value, graph.nativeSyncRepository.nextCustomerCode(snapshot.value.customers), { creating.value = false; editing.value = null }) { value ->
            scope.launch { saveCustomerAction(graph, tenant, value, snapshot, message, creating, editing) }
        }
    }
}

@Composable
private fun CustomerEditor(source: Customer?, nextCode: String, onDismiss: () -> Unit, onSave: (Customer) -> Unit) {
    // Keyed on the source, so picking another customer reloads the fields instead of keeping the
    // last one's text.
    var name by remember(source) { mutableStateOf(source?.arabicName.orEmpty()) }
    var english by remember(source) { mutableStateOf(source?.englishName.orEmpty()) }
    var phone by remember(source) { mutableStateOf(source?.phone.orEmpty()) }
    var tax by remember(source) { mutableStateOf(source?.taxNumber.orEmpty()) }
    var city by remember(source) { mutableStateOf(source?.city.orEmpty()) }
    // Save stays disabled until the name is non-blank; every field is trimmed, and a new customer
    // starts from the next code with blank text fields and 0.0 in the last constructor value.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (source == null) "عميل جديد" else "تعديل ${source.code}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(name, { name = it }, label = { Text("الاسم") }, singleLine = true)
                OutlinedTextField(english, { english = it }, label = { Text("الاسم بالإنجليزية") }, singleLine = true)
                OutlinedTextField(phone, { phone = it }, label = { Text("الجوال") }, singleLine = true)
                OutlinedTextField(tax, { tax = it }, label = { Text("الرقم الضريبي") }, singleLine = true)
                OutlinedTextField(city, { city = it }, label = { Text("المدينة") }, singleLine = true)
            }
        },
        confirmButton = {
            Button(onClick = {
                val base = source ?: Customer(nextCode, "", "", "", "", 0.0)
                onSave(base.copy(arabicName = name.trim(), englishName = english.trim(), phone = phone.trim(), taxNumber = tax.trim(), city = city.trim()))
            }, enabled = name.isNotBlank()) { Text("حفظ") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
    )
}

/**
 * One module object supplies the accent colour and the empty-list hint for both record pages
 * below.
 */
internal object CustomerGroupsModule : RecordModule(accentColor = { Color(0xFF0F6E56) }, emptyHint = "لا توجد مجموعات عملاء بعد.")

@Composable
fun CustomerGroupsScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    // This page shows a single tab over the CustomerGroups table.
    RecordModulePage(
        graph = graph,
        user = user,
        title = "مجموعات العملاء",
        tabs = listOf(RecordTab("CustomerGroups", "مجموعات العملاء", Icons.Filled.Groups)),
        module = CustomerGroupsModule,
        canManage = canManageCustomers(user),
        onBack = onBack,
    )
}

@Composable
fun CustomerGroupPricesScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    // It reuses the groups module, so it has the same colour and empty hint, but its one tab reads
    // the CustomerGroupPrices table.
    RecordModulePage(
        graph = graph,
        user = user,
        title = "أسعار مجموعات العملاء",
        tabs = listOf(RecordTab("CustomerGroupPrices", "أسعار المجموعات", Icons.Filled.PriceChange)),
        module = CustomerGroupsModule,
        canManage = canManageCustomers(user),
        onBack = onBack,
    )
}
