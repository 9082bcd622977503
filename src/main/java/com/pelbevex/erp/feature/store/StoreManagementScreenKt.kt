/*
 * Builds the lazy-list body of a store dashboard from inputs that are already computed. Metric
 * triples become tappable tiles, two per row. Order rows are counted into five fixed status
 * buckets. Up to five open orders are shown as cards, and top items are listed with their quantity
 * and amount. Every tap goes through onOpenPage with a page name, taken either from a metric's
 * third element or fixed as "Orders".
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.hr.HrFigure
import com.pelbevex.erp.feature.hr.HrSectionTitle
import com.pelbevex.erp.feature.hr.hrInt
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.pQty
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted

// Lazy list body of the store dashboard: metric rows, order buckets, open orders, top items
// and the empty notice.
private fun LazyListScope.storeDashboardContent(
    metrics: List<Triple<String, String, String>>,
    open: List<StoreOrder>,
    top: List<Triple<String, Double, Double>>,
    orders: StoreLoad<com.pelbevex.erp.core.model.PageData<StoreOrder>>,
    rows: List<StoreOrder>,
    onOpenPage: (String) -> Unit,
) {
    // chunked(2) pairs the metrics, so five metrics give rows of 2, 2 and 1. The lone tile then
    // takes the full width, because weight(1f) shares the row only among the children that are
    // present. Item keys "m0", "m1" and so on follow the chunk index.
    metrics.chunked(2).forEachIndexed { idx, pair ->
        item(key = "m$idx") {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each triple is read as title, value and target page; tapping the tile sends that
                // page name to onOpenPage.
                pair.forEach { (t, v, page) ->
                    Surface(
                        onClick = { onOpenPage(page) },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.surface,
                    ) {
                        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                            Text(t, color = purchaseMuted, fontSize = 11.5.sp, maxLines = 1)
                            Text(
                                v,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.ExtraBold,
                                color = purchaseInk,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
    item(key = "buckets") {
        PurchaseCard(onClick = { onOpenPage("Orders") }) {
            Text(
                "الطلبات حسب الحالة",
                fontWeight = FontWeight.Bold,
                color = purchaseInk,
            )
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                // The bucket names are fixed. A row whose orderBucket result matches none of them
                // is counted nowhere, so the five figures can sum to less than rows.size. For
                // example, statuses mapping to new, new and delivered show 2, 0, 0, 1, 0.
                listOf("new", "preparing", "shipping", "delivered", "cancelled").forEach {
                    HrFigure(bucketLabel(it), hrInt(rows.count { o -> orderBucket(o.status) == it }), Modifier.weight(1f))
                }
            }
        }
    }
    if (open.isNotEmpty()) {
        // The header shows the full open count while only the first five cards follow, so eight
        // open orders show 8 above five cards.
        item(key = "ot") { HrSectionTitle("تحتاج إجراء", hrInt(open.size)) }
        // Lazy list keys must not repeat, so orderNo has to be unique among the cards shown.
        items(open.take(5), key = { "o-${it.orderNo}" }) { o ->
            StoreOrderCard(o) { onOpenPage("Orders") }
        }
    }
    if (top.isNotEmpty()) {
        item(key = "tt") { HrSectionTitle("الأكثر مبيعاً") }
        // All top items are drawn inside one list item, so the whole card is composed at once
        // rather than lazily.
        item(key = "top") {
            PurchaseCard {
                top.forEach { (n, q, m) ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the name whatever width the figures leave, and ellipsis
                        // truncates long names so the quantity and amount stay visible.
                        Text(
                            n,
                            color = purchaseInk,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            fontSize = 13.5.sp,
                        )
                        Text(
                            "${pQty(q)} • ${pMoney(m)}",
                            color = purchaseMuted,
                            fontSize = 12.5.sp,
                        )
                    }
                }
            }
        }
    }
    // The notice depends only on rows being empty after a load that finished without error. Metric
    // tiles and the bucket card above it still render in that case.
    if (!orders.loading && rows.isEmpty() && orders.error == null) item(key = "empty") {
        Text("لا يوجد طلبات", color = purchaseMuted, modifier = Modifier.padding(8.dp))
    }
}
