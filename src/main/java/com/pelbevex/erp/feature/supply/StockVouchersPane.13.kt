/*
 * Compose pieces for a stock voucher's confirmation step. They show the voucher's totals and a
 * preview of its journal entry, a sentence saying what posting will do, confirm and back buttons,
 * and a convert action. The confirm button and the convert action both run the voucher through
 * finalizedVoucher before calling their callbacks. Each of them first clears its own dialog flag
 * (confirm or converting).
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.AccountRole
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.model.reasonAccount
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseInk

/**
 * Renders counts, the cost total and an optional sale and profit line. The caller computes
 * costTotal and saleTotal; this block only formats them.
 */
@Composable
private fun voucherTotalsBlock(v: StockVoucher, snapshot: NativeErpSnapshot, costTotal: Double, saleTotal: Double, isReceipt: Boolean) {
    Column(
        Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The item count is the number of lines and the unit count is the sum of their quantities,
        // so lines of 3 and 5 show 2 items and 8 units.
        val qty = v.lines.sumOf { it.quantity }
        Text(
            "${v.lines.size} صنف • ${vNum(qty)} وحدة",
            color = purchaseInk.copy(.8f),
            fontSize = 12.5.sp
        )
        Text(
            pMoney(costTotal),
            color = purchaseInk,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold
        )
        // Expected profit is saleTotal minus costTotal, so a sale of 150 against a cost of 100
        // shows 50. It can be negative.
        if (v.showSalePrice && saleTotal > 0) {
            Text(
                "بسعر البيع ${pMoney(saleTotal)} • الربح المتوقع ${pMoney(saleTotal - costTotal)}",
                color = purchaseInk.copy(.85f),
                fontSize = 12.5.sp
            )
        }
        // The contra account depends on the accounting setup, the voucher kind and the reason.
        val contra = reasonAccount(
            snapshot.inventoryAccounting,
            v.kind,
            v.reason
        )
        val inventCode = snapshot.inventoryAccounting.account(AccountRole.INVENTORY).code
        // Journal entry preview, shown only under perpetual inventory and not for transfers
        if (v.kind != "Transfer" && costTotal > 0 && snapshot.inventoryAccounting.perpetual) {
            // A receipt debits inventory and credits the contra account. Every other non-transfer
            // kind reverses the two sides.
            Text(
                if (isReceipt)
                    "مدين المخزون $inventCode • دائن ${contra.name} ${contra.code}"
                else
                    "مدين ${contra.name} ${contra.code} • دائن المخزون $inventCode",
                color = purchaseInk.copy(.8f),
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Clears the converting flag before finalizing. Customer, supplier, payment mode and amount are
 * passed to onConvert unchanged.
 */
private fun voucherConvertAction(v: MutableState<StockVoucher>, byCode: Map<String, Product>, snapshot: NativeErpSnapshot, onConvert: (StockVoucher, Customer?, Supplier?, String, Double) -> Unit, converting: MutableState<Boolean>, sup: Supplier?, cust: Customer?, payMode: String, payAmt: Double) {
    converting.value = false
    val finalized = finalizedVoucher(v, byCode, snapshot)
    onConvert(finalized, cust, sup, payMode, payAmt)
}

@Composable
fun voucherPrimaryLabel(primaryText: String) {
    Text(primaryText)
}

@Composable
fun voucherStatusText(v: MutableState<StockVoucher>, needsApproval: Boolean, canApprove: Boolean) {
    Text(
        when {
            // This branch is checked first, so a draft the user cannot approve shows the approval
            // message whatever its kind.
            needsApproval && v.value.status == "مسودة" && !canApprove ->
                "يُرسل الإذن إلى المسؤول للموافقة، ولا يتغير الرصيد قبل ذلك."
            v.value.kind == "Receipt" ->
                "يُضاف ${vNum(v.value.quantity)} وحدة إلى «${v.value.warehouse}» ويُسجَّل قيد ${v.value.reasonInfo.title}."
            v.value.kind == "Issue" ->
                "يُصرف ${vNum(v.value.quantity)} وحدة من «${v.value.warehouse}» ويُسجَّل قيد ${v.value.reasonInfo.title}."
            // Only kinds other than Receipt and Issue reach this point, and twoStep splits them
            // into ship-then-receive or an immediate move.
            v.value.twoStep ->
                "تُشحن البضاعة من «${v.value.warehouse}»، وتصل إلى «${v.value.toWarehouse}» عند الاستلام."
            else ->
                "تُنقل ${vNum(v.value.quantity)} وحدة من «${v.value.warehouse}» إلى «${v.value.toWarehouse}» الآن."
        }
    )
}

@Composable
fun voucherPostButton(v: MutableState<StockVoucher>, needsApproval: Boolean, canApprove: Boolean, snapshot: NativeErpSnapshot, byCode: Map<String, Product>, onSave: (StockVoucher) -> Unit, onPost: (StockVoucher) -> Unit, userName: String, confirm: MutableState<Boolean>) {
    TextButton(
        onClick = {
            confirm.value = false
            // A draft that needs approval is saved as pending instead of being posted
            val needs = needsApproval && v.value.status == "مسودة" &&
                    !canApprove
            if (needs) onSave(
                finalizedVoucher(v, byCode, snapshot)
                    .copy(status = "بانتظار الموافقة")
            )
            else onPost(
                finalizedVoucher(v, byCode, snapshot)
                    .copy(approvedBy = if (needsApproval) userName else v.value.approvedBy)
            )
        }
    ) {
        Text("تأكيد الإذن المخزني")
    }
}

@Composable
fun voucherDismissButton(confirm: MutableState<Boolean>) {
    // Only closes the dialog and leaves the voucher untouched.
    TextButton(
        onClick = { confirm.value = false }
    ) {
        Text("رجوع")
    }
}
