/*
 * Builds the store customers page as a Compose screen. The loader fetches the customers array,
 * turns each object into a StoreShopper, and hands the list to rememberStoreLoad, whose rows feed
 * both the filtered list and the segment chip counts. Three pieces of remembered state drive the
 * UI: the search query, the chosen segment, and the opened shopper. Tapping a row stores that
 * shopper in opened, which shows the details window. Dismissing the window, or the callback given
 * to customerWindowAction, writes opened again.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.accounting.AccountingWindow
import com.pelbevex.erp.feature.hr.HrFigure
import com.pelbevex.erp.feature.hr.HrList
import com.pelbevex.erp.feature.hr.HrListHeader
import com.pelbevex.erp.feature.hr.HrRow
import com.pelbevex.erp.feature.hr.hrChipKey
import com.pelbevex.erp.feature.hr.hrChipLabel
import com.pelbevex.erp.feature.hr.hrInt
import com.pelbevex.erp.feature.purchases.PurchaseAction
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted

// This file shows part of the store management screen: the customers page. It loads the shoppers,
// filters them by search text and segment, lists them, and opens a details window for one shopper.
@Composable
private fun StoreCustomersPage(
    api: StoreAdminApi,
    act: (suspend () -> Unit, String, () -> Unit) -> Unit,
) {
    // The loader is keyed on api, so a new api instance rebuilds it. A missing active flag counts
    // as true, and a missing ordersTotal counts as 0.0. Sorting compares the createdAt text, so
    // the order is lexical, newest first only when that text sorts that way.
    val loader = remember(api) {
        suspend {
            api.array("/customers").objects().map { o ->
                StoreShopper(
                    id = o.str("customerId"),
                    name = o.str("fullName"),
                    email = o.str("email"),
                    phone = o.str("phone"),
                    whatsApp = o.str("whatsApp"),
                    city = o.str("city"),
                    createdAt = o.str("createdAt"),
                    active = o.optBoolean("active", true),
                    orders = o.optInt("orders"),
                    total = o.optDouble("ordersTotal", 0.0),
                    lastOrderAt = o.str("lastOrderAt"),
                    verified = o.optBoolean("phoneVerified"),
                    allowOffers = o.optBoolean("allowOffers"),
                )
            }.sortedByDescending { it.createdAt }
        }
    }
    val load = rememberStoreLoad("customers", loader)
    val rows = load.rows
    var query by remember { mutableStateOf("") }
    // The segment starts at the first entry of segments. inSegment decides which rows that key
    // keeps.
    var segment by remember { mutableStateOf("الكل") }
    var opened by remember { mutableStateOf<StoreShopper?>(null) }
    val context = LocalContext.current
    val segments = listOf("الكل", "موثّقون", "غير موثّقين", "لديهم طلبات", "بلا طلبات")
    // This list is recomputed only when rows, query or segment change. A blank trimmed query keeps
    // every row. Otherwise the query must appear, ignoring case, in the name, email, phone,
    // WhatsApp and city joined by spaces, so a match can span two fields: name "Sara" and email
    // "s@x" give "Sara s@x", which contains "ra s@".
    val shown = remember(rows, query, segment) {
        val q = query.trim()
        rows.filter { c ->
            (q.isBlank() || (c.name + " " + c.email + " " + c.phone + " " +
                c.whatsApp + " " + c.city).contains(q, true)) && inSegment(segment, c)
        }
    }
    Column(Modifier.fillMaxSize()) {
        StoreLoadState(load)
        // Each chip is the segment label plus its count over all loaded rows, so the counts ignore
        // the search text. Selecting a chip stores hrChipKey of its label as the segment, and
        // hrChipLabel maps that key back to the chip to highlight.
        val chips = segments.map { s -> s + " " + rows.count { inSegment(s, it) } }
        HrListHeader(
            value = query,
            onValueChange = { query = it },
            placeholder = "ابحث بالاسم أو الجوال أو البريد",
            chipLabels = chips,
            selectedChip = hrChipLabel(chips, segment),
            onChipSelected = { segment = it.hrChipKey() },
            onAdd = null,
        )
        HrList(
            rows = shown,
            keyOf = { it.id },
            emptyText = if (load.loading) "" else if (rows.isEmpty()) "لا يوجد عملاء مسجّلون في المتجر بعد." else "لا يوجد عميل بهذا البحث أو الفلتر.",
        ) { c ->
            val who = c.name.ifBlank { c.phone.ifBlank { c.email } }
            // WhatsApp is preferred over phone, blank parts are dropped, and the rest are joined
            // with a bullet: a blank WhatsApp with phone "0500" and city "Jeddah" gives "0500 •
            // Jeddah".
            val meta = listOf(c.whatsApp.ifBlank { c.phone }, c.city)
                .filter { it.isNotBlank() }.joinToString(" • ")
            val detail = if (c.orders > 0) "${hrInt(c.orders)} طلب • آخر طلب ${storeWhen(c.lastOrderAt)}"
                         else "بلا طلبات • سجّل ${storeWhen(c.createdAt)}"
            // The badge shows verified first, so a shopper who is both verified and inactive shows
            // only the verified badge.
            HrRow(
                title = who,
                subtitle = meta,
                detail = detail,
                amount = pMoney(c.total),
                badge = if (c.verified) "موثّق" else if (!c.active) "موقوف" else "",
                initial = c.name,
                onClick = remember(c) { { opened = c } },
            )
        }
    }
    // The window exists only while opened is non-null. Dismissing it sets opened back to null.
    opened?.let { c ->
        val wa = c.whatsApp.ifBlank { c.phone }
        // The action is enabled only when there is a WhatsApp number, or a phone number to fall
        // back on. Its label depends on whether the shopper is verified.
        AccountingWindow(
            title = c.name.ifBlank { "عميل المتجر" },
            onDismiss = { opened = null },
            actionLabel = if (c.verified) "مراسلة واتساب" else "إرسال رمز توثيق عبر واتساب",
            actionEnabled = wa.isNotBlank(),
            onAction = remember(c, context, wa, act, api) {
                {
                    // customerWindowAction gets a setter for opened, so it can swap or clear the
                    // shopper this window shows. The enclosing remember rebuilds the lambda when
                    // any captured value changes.
                    customerWindowAction(c, context, wa, act, api) { opened = it }
                }
            },
        ) {
            AccountingSection {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (c.verified) "رقم الواتساب موثّق برمز التحقق" else "الرقم غير موثّق بعد",
                        modifier = Modifier.weight(1f),
                        color = purchaseInk,
                        fontSize = 13.sp,
                    )
                    if (c.verified) {
                        Icon(Icons.Default.Verified, null, tint = Color(0xFF0EA5E9))
                    }
                }
                // Only non-blank contact fields get a row. The fixed 70.dp label column keeps the
                // values aligned.
                listOf("الجوال" to c.phone, "واتساب" to c.whatsApp,
                       "البريد" to c.email, "المدينة" to c.city)
                    .filter { it.second.isNotBlank() }
                    .forEach { (k, v) ->
                        Row(verticalAlignment = Alignment.Top) {
                            Text(k, modifier = Modifier.width(70.dp),
                                 color = purchaseMuted, fontSize = 12.5.sp)
                            Text(v, color = purchaseInk, fontSize = 13.5.sp)
                        }
                    }
                Text(
                    if (c.allowOffers) "يقبل استقبال العروض" else "لا يرغب في العروض",
                    color = purchaseMuted, fontSize = 12.sp,
                )
                // The call button depends on the phone alone, even when a WhatsApp number exists.
                if (c.phone.isNotBlank()) {
                    PurchaseAction("اتصال", Icons.Default.Call, Modifier.fillMaxWidth(),
                         onClick = remember(context, c) { { callCustomer(context, c) } })
                }
            }
            AccountingSection("الطلبات") {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    HrFigure("عدد الطلبات", hrInt(c.orders), Modifier.weight(1f))
                    HrFigure("إجمالي المشتريات", pMoney(c.total), Modifier.weight(1f))
                    // The average is guarded against zero orders. A total of 300 over 4 orders
                    // gives 75.
                    val avg = if (c.orders == 0) 0.0 else c.total / c.orders
                    HrFigure("متوسط الطلب", pMoney(avg), Modifier.weight(1f))
                }
                // The last-order line is left out when lastOrderAt is blank.
                if (c.lastOrderAt.isNotBlank()) {
                    Text("آخر طلب ${storeWhen(c.lastOrderAt)}", color = purchaseMuted, fontSize = 12.sp)
                }
            }
        }
    }
}
