/*
 * Shows the store's lightning deals as a list and lets managers create or edit them. Rows come
 * from the deals endpoint and are matched to the product catalogue by upper-cased code for name
 * and regular price. The same composable hosts the editor window, which opens when `creating` is
 * true or `editing` holds a deal. Saving validates the form, converts local date and time fields
 * to UTC instants, then posts a new deal or puts changes to an existing one. After that it reloads
 * the list and closes the window.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.feature.accounting.AccountingWindow
import com.pelbevex.erp.feature.hr.HrList
import com.pelbevex.erp.feature.hr.HrListHeader
import com.pelbevex.erp.feature.hr.HrRow
import com.pelbevex.erp.feature.hr.hrChipKey
import com.pelbevex.erp.feature.hr.hrChipLabel
import com.pelbevex.erp.feature.hr.hrChipMatches
import com.pelbevex.erp.feature.hr.hrChips
import com.pelbevex.erp.feature.hr.hrNum
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.pQty
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

// Lightning deals page: loads the deals, filters them by state chip and
// opens the editor window for a new or an existing deal.
@Composable
private fun StoreDealsPage(
    api: StoreAdminApi,
    products: List<Product>,
    canManage: Boolean,
    act: (suspend () -> Unit, String, () -> Unit) -> Unit
) {
    // Missing numeric fields become 0 and a missing active flag becomes true, so a partial record
    // still yields a Deal rather than failing the whole load.
    val load = rememberStoreLoad("deals") {
        api.array("/lightning-deals").objects().map {
            Deal(it.str("dealId"), it.str("productCode"), it.optDouble("dealPrice", 0.0), it.optDouble("quantity", 0.0), it.optDouble("sold", 0.0), it.str("startsAt"), it.str("endsAt"), it.optBoolean("active", true))
        }
    }
    // Keys are upper-cased here and at every lookup, so "ab1" and "AB1" resolve to the same
    // product.
    val productByCode = remember(products) { products.associateBy { it.code.uppercase() } }
    var dealChip by remember { mutableStateOf("الكل") }
    var editing by remember { mutableStateOf<Deal?>(null) }
    var creating by remember { mutableStateOf(false) }
    // Chips are rebuilt only when the loaded rows change, while the filtered list below is
    // recomputed on every recomposition.
    val chips = remember(load.rows) { hrChips(load.rows) { it.state } }
    val shown = load.rows.filter { hrChipMatches(dealChip, it.state) }
    Column(Modifier.fillMaxSize()) {
        StoreLoadState(load)
        HrListHeader(
            title = "",
            onTitle = {},
            active = "",
            chips = chips,
            activeChip = hrChipLabel(chips, dealChip),
            onChip = { dealChip = hrChipKey(it) },
            onAdd = if (canManage) ({ creating = true }) else null,
            addLabel = "عرض برق"
        )
        HrList(
            rows = shown,
            key = { it.id },
            emptyText = when {
                // While loading, the empty text stays blank so no "no deals" message flashes
                // before data arrives.
                load.loading -> ""
                load.rows.isEmpty() -> "لا توجد عروض برق بعد."
                else -> "لا يوجد عرض بهذا الفلتر."
            }
        ) { deal ->
            val product = productByCode[deal.productCode.uppercase()]
            // A deal whose code matches no product shows its raw code and a regular price of 0.
            HrRow(
                primary = product?.arabicName?.ifBlank { deal.productCode } ?: deal.productCode,
                secondary = "${deal.price.pMoney()} بدل ${(product?.retailPrice ?: 0.0).pMoney()} • بِيع ${deal.sold.pQty()} من ${deal.quantity.pQty()}",
                amount = "${storeWhen(deal.startsAt)} ← ${storeWhen(deal.endsAt)}",
                state = deal.state,
                icon = Icons.Filled.Bolt,
                onClick = if (canManage) remember(deal) { { editing = deal } } else null
            )
        }
    }
    if (creating || editing != null) {
        val old = editing
        // Stored instants are shifted into the device zone, so the editor shows the deal's local
        // start and end times.
        val start = old?.let { parseWhen(it.startsAt)?.atZoneSameInstant(ZoneId.systemDefault()) }
        val end = old?.let { parseWhen(it.endsAt)?.atZoneSameInstant(ZoneId.systemDefault()) }
        // Keying on `old` resets every field when a different deal is opened. `error` below has no
        // key, so it survives switching deals.
        var productCode by remember(old) { mutableStateOf(old?.productCode ?: "") }
        var dealPrice by remember(old) { mutableStateOf(old?.price?.hrNum() ?: "") }
        var quantity by remember(old) { mutableStateOf(old?.quantity?.hrNum() ?: "10") }
        var startDate by remember(old) { mutableStateOf(start?.toLocalDate()?.toString() ?: LocalDate.now().toString()) }
        // With seconds and nanos zeroed, `LocalTime.toString` gives "HH:mm", e.g. 09:05.
        var startTime by remember(old) { mutableStateOf(start?.format(DateTimeFormatter.ofPattern("HH:mm", Locale.US)) ?: LocalTime.now().withSecond(0).withNano(0).toString().take(5)) }
        var endDate by remember(old) { mutableStateOf(end?.toLocalDate()?.toString() ?: LocalDate.now().plusDays(1).toString()) }
        // A new deal's end time starts as the initial start time, one day later by the default end
        // date.
        var endTime by remember(old) { mutableStateOf(end?.format(DateTimeFormatter.ofPattern("HH:mm", Locale.US)) ?: startTime) }
        var error by remember { mutableStateOf<String?>(null) }
        val product = productByCode[productCode.uppercase()]
        val regularPrice = product?.retailPrice ?: 0.0
        val parsedDealPrice = dealPrice.toDoubleOrNull() ?: 0.0
        // Uses the same 0.009 threshold as the save check, so the warning appears exactly when
        // saving would be refused for a missing regular price.
        val discountBadge = if (parsedDealPrice > 0 && regularPrice <= 0.009) "سعر السوق = 0.00" else ""
        AccountingWindow(
            title = if (old == null) "عرض برق جديد" else "تعديل عرض البرق",
            onClose = { editing = null; creating = false },
            saveLabel = "حفظ العرض",
            onSave = {
                val code = productCode.trim()
                val price = BigDecimal(dealPrice.trim())
                val qty = BigDecimal(quantity.trim())
                val starts = LocalDate.parse(startDate).atTime(LocalTime.parse(startTime)).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)
                val ends = LocalDate.parse(endDate).atTime(LocalTime.parse(endTime)).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)
                when {
                    // Checks run in order and only the first failure is shown. With a regular
                    // price of 100, a price of 100 fails here; with a regular price of 0 and a
                    // price of 50, the next line fails instead.
                    regularPrice > 0 && price.toDouble() >= regularPrice -> error = "سعر العرض يجب أن يكون أقل من سعر البيع"
                    price > BigDecimal.ZERO && regularPrice <= 0.009 -> error = "أدخل سعر البيع أولاً ثم أنشئ عرض البرق"
                    qty <= BigDecimal.ZERO -> error = "الكمية يجب أن تكون أكبر من صفر"
                    // Equal start and end are rejected, because the end must be strictly after the
                    // start.
                    !ends.isAfter(starts) -> error = "النهاية يجب أن تكون بعد البداية"
                    else -> {
                        error = null
                        // The request and the follow-up reload run inside one suspend block passed
                        // to `act`, along with the success message.
                        act({
                            if (old == null) api.post("/lightning-deals", JSONObject().apply {
                                put("productCode", code)
                                put("dealPrice", price.toDouble())
                                put("quantity", qty.toDouble())
                                // ISO_INSTANT writes UTC with a Z suffix. For example, 14:30 local
                                // in a UTC+3 zone is sent as 11:30Z.
                                put("startsAt", DateTimeFormatter.ISO_INSTANT.format(starts))
                                put("endsAt", DateTimeFormatter.ISO_INSTANT.format(ends))
                                put("active", true)
                            })
                            else api.put("/lightning-deals/" + old.id, JSONObject().apply {
                                put("dealPrice", price.toDouble())
                                put("remainingQuantity", qty.toDouble())
                                put("endsAt", DateTimeFormatter.ISO_INSTANT.format(ends))
                                put("active", old.active)
                            })
                            // These lines come after the request in the same block, so if the
                            // request throws, the window stays open and the list is not reloaded.
                            load.reload {}; editing = null; creating = false
                        }, "تم حفظ العرض") {}
                    }
                }
            },
        ) {
            // The combo lists catalogue codes but accepts free text, and `product` is looked up
            // again from whatever was typed.
            PurchCombo("المنتج", productCode, { productCode = it }, products.map { it.code }, placeholder = "اختر أو اكتب الرمز")
            if (product != null) {
                // The read-only regular price appears only once the typed code matches a catalogue
                // product.
                DarkText("سعر البيع", "${product.retailPrice.pMoney()} — سعر العرض يجب أن يكون أقل منه", readOnly = true)
            }
            if (discountBadge.isNotBlank()) {
                Text(
                    "لا يمكن إنشاء عرض البرق قبل إدخال سعر البيع",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)
                )
            }
            // Prices and quantities are kept as raw text, and are only parsed into BigDecimal at
            // save time.
            DarkText("سعر العرض", dealPrice, { dealPrice = it }, keyboardType = KeyboardType.Decimal)
            DarkText("الكمية المخصصة", quantity, { quantity = it }, keyboardType = KeyboardType.Decimal)
            // Dates and times are parsed with `LocalDate.parse` and `LocalTime.parse`, which
            // expect the formats given in these hints.
            DarkText("تاريخ البداية", startDate, { startDate = it }, "YYYY-MM-DD")
            DarkText("وقت البداية", startTime, { startTime = it }, "HH:mm")
            DarkText("تاريخ النهاية", endDate, { endDate = it }, "YYYY-MM-DD")
            DarkText("وقت النهاية", endTime, { endTime = it }, "HH:mm")
            // Only validation messages set here are shown inline.
            error?.let { DarkInlineError(it) }
        }
    }
}
