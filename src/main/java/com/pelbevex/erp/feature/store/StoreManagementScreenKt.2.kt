/*
 * Shows the store's orders as a list that can be searched and filtered. The rows come from
 * rememberStoreLoad, and the search text, status chip, period and opened order are kept in
 * remembered state. The visible list is derived from the loaded rows and all three filters.
 * Tapping a row stores that order in opened, which shows StoreOrderWindow. Closing the window
 * clears opened, and its other callback reloads the rows. canManage and act are passed through to
 * that window unchanged.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.hr.HrList
import com.pelbevex.erp.feature.hr.HrListHeader
import com.pelbevex.erp.feature.hr.HrRow
import com.pelbevex.erp.feature.hr.hrChipKey
import com.pelbevex.erp.feature.hr.hrChipLabel
import com.pelbevex.erp.feature.hr.hrChipMatches
import com.pelbevex.erp.feature.hr.hrChips
import com.pelbevex.erp.feature.hr.hrInt
import com.pelbevex.erp.feature.purchases.PurchaseChips
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseMuted
import java.time.LocalDate

// The orders page, with its search box, status chips, period filter and order list.
@Composable
private fun StoreOrdersPage(api: StoreAdminApi, canManage: Boolean, act: (suspend () -> Unit, String, () -> Unit) -> Unit) {
    val load = rememberStoreLoad("orders") { loadOrders(api) }
    var query by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("الكل") }
    var period by remember { mutableStateOf("كل الفترات") }
    var opened by remember { mutableStateOf<StoreOrder?>(null) }
    // Status chips are built from the bucket label of each loaded order, so they are rebuilt only
    // when the rows change.
    val chips = remember(load.rows) { hrChips(load.rows) { bucketLabel(orderBucket(it.status)) } }
    val today = LocalDate.now()
    // The filtered list is recomputed only when the rows, query, status or period change.
    val shown = remember(load.rows, query, status, period) {
        // The trimmed query is matched case-insensitively against order number, customer, phone
        // and city joined by spaces, so one query can span two fields. Orders whose date is null
        // pass only the catch-all period. The seven-day option keeps today and the six days before
        // it: with today the 10th, orders from the 4th onward stay.
        val q = query.trim()
        load.rows.filter { order ->
            val day = localDate(order.createdAt)
            (q.isBlank() || "${order.orderNo} ${order.customer} ${order.phone} ${order.city}".contains(q, true)) &&
                hrChipMatches(status, bucketLabel(orderBucket(order.status))) &&
                when (period) {
                    "اليوم" -> day == today
                    "آخر 7 أيام" -> day != null && !day.isBefore(today.minusDays(6))
                    "هذا الشهر" -> day != null && day.year == today.year && day.month == today.month
                    else -> true
                }
        }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        StoreLoadState(load)
        // Chip selections are turned back into a key with hrChipKey, so status holds the value
        // hrChipMatches compares against.
        HrListHeader(query, { query = it }, "ابحث برقم الطلب أو العميل أو الجوال", chips, hrChipLabel(chips, status), { status = hrChipKey(it) }, null)
        PurchaseChips(listOf("كل الفترات", "اليوم", "آخر 7 أيام", "هذا الشهر"), period, { period = it }, Modifier.padding(horizontal = 12.dp))
        HrList(
            rows = shown,
            key = { it.orderNo },
            emptyText = if (load.loading) "" else if (load.rows.isEmpty()) "لا توجد طلبات بعد." else "لا يوجد طلب بهذا البحث أو الفلتر.",
            summary = {
                if (shown.isNotEmpty()) {
                    item(key = "sum") {
                        // Cancelled orders count toward the number but not the money: shown orders
                        // of 100, 50 (cancelled) and 20 give 3 orders and 120.
                        val total = shown.filter { orderBucket(it.status) != "cancelled" }.sumOf { it.total }
                        Text("${hrInt(shown.size)} طلب • ${pMoney(total)}", Modifier.padding(horizontal = 4.dp, vertical = 4.dp), color = purchaseMuted, fontSize = 12.sp)
                    }
                }
            },
            row = { order ->
                HrRow(
                    title = order.customer.ifBlank { "عميل" },
                    secondary = "${order.orderNo} • ${storeWhen(order.createdAt)}",
                    meta = "${deliveryLabel(order.delivery)} • ${paymentLabel(order.payment)}" + if (order.city.isBlank()) "" else " • ${order.city}",
                    amount = pMoney(order.total),
                    amountLabel = bucketLabel(orderBucket(order.status)),
                    icon = Icons.Default.ShoppingBag,
                ) { opened = order }
            },
        )
    }
    // The reload callback lets the window refresh the list after it changes an order.
    opened?.let { StoreOrderWindow(api, it, canManage, act, { opened = null }, { load.reload() }) }
}
