/*
 * Builds the store admin dashboard from three independent loads: orders, returns and questions.
 * Order rows are split into non-cancelled ones, which feed the daily and monthly sales and the
 * top-seller ranking, and open ones in the new, preparing or shipping buckets. The figures are
 * packed into labelled metric triples and handed, with the lists, to storeDashboardContent inside
 * a lazy column.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.feature.hr.hrInt
import com.pelbevex.erp.feature.purchases.pMoney
import java.time.LocalDate

// Dashboard page of the store admin screen: loads orders, returns and questions, derives
// today's, this month's and open figures, and lays out the metrics and lists.
@Composable
private fun StoreDashboardPage(api: StoreAdminApi, onOpenPage: (String) -> Unit) {
    val orders = rememberStoreLoad("dash-orders") { loadOrders(api) }
    // Any failure fetching returns or questions becomes an empty list, so those metrics show zero
    // instead of an error.
    val returns = rememberStoreLoad("dash-returns") { runCatching { api.array("/returns").objects() }.getOrDefault(emptyList()) }
    val questions = rememberStoreLoad("dash-questions") { runCatching { api.array("/questions").objects() }.getOrDefault(emptyList()) }
    val today = LocalDate.now()
    val rows = orders.rows
    val active = rows.filter { orderBucket(it.status) != "cancelled" }
    val todayOrders = active.filter { localDate(it.createdAt) == today }
    // Orders whose creation date cannot be parsed give null here and are left out, because only an
    // exact true passes.
    val monthOrders = active.filter { localDate(it.createdAt)?.let { date -> date.year == today.year && date.month == today.month } == true }
    val open = rows.filter { orderBucket(it.status) in setOf("new", "preparing", "shipping") }
    // Five best-selling items by quantity, grouped by name (or code when the name is blank).
    val top = remember(rows) {
        // Revenue per line is quantity times unit price minus discount, for example 2 × 10 − 3 =
        // 17; the ranking sorts by quantity, not revenue.
        active
            .flatMap { it.lines }
            .groupBy { line -> line.name.ifBlank { line.code } }
            .map { (name, lines) -> Triple(name, lines.sumOf { it.quantity }, lines.sumOf { it.quantity * it.unitPrice - it.discount }) }
            .sortedByDescending { it.second }
            .take(5)
    }
    val metrics = listOf(
        Triple("طلبات اليوم", hrInt(todayOrders.size), "Orders"),
        Triple("مبيعات اليوم", pMoney(todayOrders.sumOf { it.total }), "Orders"),
        Triple("مبيعات الشهر", pMoney(monthOrders.sumOf { it.total }), "Orders"),
        Triple("طلبات مفتوحة", hrInt(open.size), "Orders"),
        Triple("إرجاع قيد المراجعة", hrInt(returns.rows.count { it.str("status") == "pending" }), "Returns"),
        Triple("أسئلة بلا رد", hrInt(questions.rows.count { it.str("answer").isBlank() }), "Questions")
    )
    Column(Modifier.fillMaxSize()) {
        // Only the orders load reports its state here; returns and questions have no load
        // indicator.
        StoreLoadState(orders)
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
                storeDashboardContent(metrics, open, top, orders, rows, onOpenPage, this)
        }
    }
}
