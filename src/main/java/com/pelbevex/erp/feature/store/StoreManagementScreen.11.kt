/*
 * Draws a coupon's edit fields and writes every change straight into the caller's MutableState
 * holders, so the caller reads the edited values when it saves. Deleting passes the coupon list,
 * minus the edited code, to saveAll.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.accounting.AmountField
import com.pelbevex.erp.feature.hr.HrChoice
import com.pelbevex.erp.feature.hr.HrDeleteButton
import com.pelbevex.erp.feature.hr.HrError
import com.pelbevex.erp.feature.hr.hrInt
import com.pelbevex.erp.feature.purchases.PurchaseDateField
import com.pelbevex.erp.feature.purchases.purchaseMuted

// Coupon form fields, plus the usage note and delete button when an existing coupon is edited.
@Composable
private fun couponRowContent(limit: MutableState<String>, starts: MutableState<String>, ends: MutableState<String>, active: MutableState<Boolean>, source: Coupon?, act: (StoreLoad, String, Coupon) -> Unit, api: StoreAdminApi, load: StoreLoad, minimum: MutableState<String>, maximum: MutableState<String>, error: MutableState<String>, document: MutableState<StoreDocument?>, editing: MutableState<EditTarget?>, creating: MutableState<CreateKind?>, @Suppress("UNUSED_PARAMETER") scope: ColumnScope) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both fields have weight 1f, so they split the row's width equally.
        AmountField("حد أدنى للطلب", minimum.value, { minimum.value = it }, Modifier.weight(1f))
        AmountField("أقصى خصم (0 = بلا حد)", maximum.value, { maximum.value = it }, Modifier.weight(1f))
    }
    // Only the usage limit drops non-digit characters, so typing "1a2" stores "12". The minimum
    // and maximum fields keep their raw text.
    AmountField("عدد مرات الاستخدام (0 = بلا حد)", limit.value, { limit.value = it.filter { c -> c.isDigit() } }, Modifier.fillMaxWidth())
    PurchaseDateField("يبدأ", starts.value, { starts.value = it })
    PurchaseDateField("ينتهي", ends.value, { ends.value = it })
    val statusOptions = listOf("فعّال", "موقوف")
    // The flag maps to one of the two labels. A pick counts as active only when it equals the
    // first label, so any other pick sets the flag to false.
    val current = if (active.value) "فعّال" else "موقوف"
    HrChoice("الحالة", statusOptions, current, { active.value = it == "فعّال" })
    // The usage count is shown only for an existing coupon and is never edited here.
    if (source != null) Text("استُخدم ${hrInt(source.used)} مرة (يحسبها الخادم).", color = purchaseMuted, fontSize = 12.sp)
    HrError(error.value)
    if (source != null) {
        // Every row whose code matches the edited coupon is dropped from the list, not just the
        // first one.
        HrDeleteButton { saveAll(act, api, document, load, editing, creating, load.rows.filter { it.code != source.code }, "حُذف الكوبون ${source.code}.") }
    }
}
