/*
 * Builds the warehouse part of a stock voucher form. Every control reads the voucher from the
 * shared MutableState and writes back a modified copy through updateVoucher. The source picker and
 * the sale-price switch always appear. The destination picker, its held-stock note and the
 * two-step switch appear only when the voucher kind is "Transfer", and the cost switch appears
 * only when the caller passes isReceipt. Warnings are shown as text and never block an edit.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.VoucherReason
import com.pelbevex.erp.data.model.WarehouseDefinition
import com.pelbevex.erp.data.model.WarehouseKinds
import com.pelbevex.erp.feature.purchases.PurchasePicker
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage

/** يضبط سبب الأذن على السبب الذي يطابق عنوانه [t]. */
private fun selectReason(
    reasons: List<VoucherReason>, voucherState: MutableState<StockVoucher>, t: String,
) {
    val v = currentVoucher(voucherState)
    // first throws NoSuchElementException when no reason has title t. With duplicate titles the
    // earliest one wins, and its id, not its title, is stored.
    val reason = reasons.first { it.title == t }
    updateVoucher(voucherState, v.copy(reason = reason.id))
}

/** قسم المستودعات + تعريفات الأذن: من/إلى، تحذير بإلحاح، نقل ثنائي، تكلفة، إظهار سعر البيع. */
@Composable
private fun ColumnScope.warehouseSection(
    whNames: List<String>,
    voucherState: MutableState<StockVoucher>,
    source: WarehouseDefinition?,
    target: WarehouseDefinition?,
    isReceipt: Boolean,
) {
    val v = currentVoucher(voucherState)
    // Callbacks call currentVoucher again when they fire instead of reusing v, so each edit copies
    // the latest voucher rather than the one read at composition.
    PurchasePicker(
        if (v.kind == "Transfer") "من" else "المستودع",
        v.warehouse, whNames, { updateVoucher(voucherState, currentVoucher(voucherState).copy(warehouse = it)) },
        Modifier.fillMaxWidth(), purchasePage,
    )
    // تحذير دون منع: استلام مشتريات في مستودع لا يستلمها عادةً،
    // أو صرف من مستودع محتجز لغير الإتلاف أو الإرجاع لمورد.
    if (source != null) {
        // Only the first matching case yields a message. For example, an Issue with reason "sale"
        // from a held-stock warehouse gets the second warning.
        val warn = when {
            currentVoucher(voucherState).kind == "Receipt" && !source.allowsPurchases && currentVoucher(voucherState).reason == "purchase" ->
                "هذا المستودع (${WarehouseKinds.title(source.kind)}) لا يستلم مشتريات عادةً."
            currentVoucher(voucherState).kind == "Issue" && source.isHeldStock &&
                currentVoucher(voucherState).reason !in listOf("damaged", "expired", "supplier-return") ->
                "هذا مستودع ${WarehouseKinds.title(source.kind)}؛ الصرف منه عادةً إتلاف أو إرجاع لمورد."
            else -> null
        }
        if (warn != null) Text(warn, color = MaterialTheme.colorScheme.error, fontSize = 11.5.sp)
    }
    if (v.kind == "Transfer") {
        // A blank toWarehouse is shown as a placeholder label instead of an empty value.
        val destV = currentVoucher(voucherState).toWarehouse.ifBlank { "اختر" }
        PurchasePicker(
            "إلى", destV,
            whNames.filter { it != currentVoucher(voucherState).warehouse },
            { updateVoucher(voucherState, currentVoucher(voucherState).copy(toWarehouse = it)) },
            Modifier.fillMaxWidth(), purchasePage,
        )
        // الوجهة مستودع محتجز: ما يُنقل إليها يخرج من البيع.
        if (target?.isHeldStock == true) {
            Text(
                "الوجهة ${WarehouseKinds.title(target.kind)}: ما يُنقل إليها يخرج من البيع.",
                color = purchaseMuted, fontSize = 11.5.sp,
            )
        }
        VSwitch(
            "على خطوتين", "شحن الآن، ثم استلام بما وصل فعلًا؛ النقص يُقيَّد فقدًا أثناء النقل.",
            v.twoStep,
        ) { updateVoucher(voucherState, currentVoucher(voucherState).copy(twoStep = it)) }
    }
    if (isReceipt) VSwitch(
        "تحديث تكلفة الصنف", "تصبح تكلفة الصنف المتوسط المرجح بعد الاستلام.",
        v.updateCost,
    ) { updateVoucher(voucherState, currentVoucher(voucherState).copy(updateCost = it)) }
    VSwitch(
        "إظهار سعر البيع", "يُعرض سعر بيع كل صنف وقيمة الإذن بسعر البيع والربح المتوقع، ويُطبع ويُشارَك معه.",
        v.showSalePrice,
    ) { updateVoucher(voucherState, currentVoucher(voucherState).copy(showSalePrice = it)) }
}
