/*
 * Builds pieces of the stock voucher screen: an auto-calculated amount with an optional edit hint,
 * pill badges, kind-dependent titles and partner captions, and a draft counter-voucher derived
 * from an existing voucher. The kind strings Issue, Receipt and Transfer drive every branch, so
 * the title, partner and reversal helpers must agree on those values. oppositeVoucher relies on
 * VoucherReasons.opposite for the reason and takes the new number and preparer from its caller.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine
import com.pelbevex.erp.data.model.VoucherReasons
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchaseSand
import java.time.Instant

// Body of an automatically calculated amount: caption, formatted value and an edit hint when editable.
@Composable
private fun AutoAmountContent(label: String, value: Double, enabled: Boolean) {
    Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp)) {
        Text(
            text = "$label • تلقائي",
            color = purchaseMuted,
            fontSize = 10.5.sp,
            maxLines = 1
        )
        // The value takes the remaining width through weight(1f), so the edit icon stays at the
        // row's end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = pMoney(value),
                modifier = Modifier.weight(1f),
                color = purchaseInk,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            if (enabled) {
                Icon(
                    Icons.Default.Edit,
                    contentDescription = "تعديل يدوي",
                    modifier = Modifier.size(15.dp),
                    tint = purchaseMuted
                )
            }
        }
    }
}

/**
 * Builds a draft that reverses v. Approval, posting, total and invoice link are cleared so the
 * copy starts unposted and unapproved.
 */
private fun oppositeVoucher(
    v: StockVoucher,
    no: String,
    userName: String,
): StockVoucher {
    // Any kind other than Issue or Receipt, Transfer included, yields a Transfer.
    val oppositeKind = when (v.kind) {
        "Issue" -> "Receipt"
        "Receipt" -> "Issue"
        else -> "Transfer"
    }
    // For a Transfer the warehouses swap: the copy sends goods from the old destination, or from
    // the old source when that is blank, back to the old source. The external reference keeps the
    // source's value or falls back to its voucher number.
    return v.copy(
        no = no,
        kind = oppositeKind,
        date = Instant.now().toString(),
        status = "مسودة",
        reason = VoucherReasons.opposite(v.kind, v.reason),
        warehouse = if (oppositeKind == "Transfer") v.toWarehouse.ifBlank { v.warehouse } else v.warehouse,
        toWarehouse = if (oppositeKind == "Transfer") v.warehouse else "",
        externalRef = v.externalRef.ifBlank { v.voucherNo },
        note = "معاكس لـ ${v.title} ${v.voucherNo}",
        preparedBy = userName,
        approvedBy = "",
        approvedAt = "",
        // A transfer receives what was actually sent; other kinds reverse the full quantity.
        lines = v.lines.map { line ->
            val q = if (v.kind == "Transfer" && line.receivedQuantity >= 0) line.receivedQuantity else line.quantity
            // Example: a transfer line of 10 with 8 received reverses 8, while a negative received
            // value falls back to the full 10. Resetting receivedQuantity to -1 marks the line as
            // not yet received. Lines left at zero or below are dropped.
            line.copy(quantity = q, receivedQuantity = -1.0)
        }.filter { it.quantity > 0.0 },
        postedRef = "",
        totalValue = 0.0,
        // Link the counter-document to its source.
        sourceVoucherNo = v.voucherNo,
        linkedInvoiceNo = "",
    )
}


/**
 * Title of the reverse action, keyed by the source voucher's kind.
 */
private fun oppositeTitle(kind: String) = when (kind) {
    "Issue" -> "تحويل إلى إذن إضافة"
    "Receipt" -> "تحويل إلى إذن صرف"
    else -> "تحويل عكسي"
}

/**
 * Only Issue gets the sales-invoice title; Receipt, Transfer and unknown kinds get the purchase
 * one.
 */
private fun invoiceTitle(kind: String) = if (kind == "Issue") "تحويل إلى فاتورة مبيعات" else "تحويل إلى فاتورة مشتريات"

/**
 * Order matters: Transfer wins over any reason. Next, the purchase and supplier-return reasons
 * pick the supplier caption and customer-return picks the customer caption, before the fallback by
 * kind. For example, a Receipt with reason customer-return shows the customer caption.
 */
private fun partnerLabel(kind: String, reason: String) = when {
    kind == "Transfer" -> "المسؤول عن النقل"
    reason == "purchase" || reason == "supplier-return" -> "المورد"
    reason == "customer-return" -> "العميل"
    kind == "Issue" -> "الجهة أو الشخص المستلم"
    else -> "الجهة المسل\u0650\u0651مة"
}


@Composable
private fun VPill(text: String, strong: Boolean = false, danger: Boolean = false, tint: Color? = null) {
    val shape = RoundedCornerShape(50)
    // An explicit tint overrides danger, and danger overrides strong.
    val container = when {
        tint != null -> tint
        danger -> MaterialTheme.colorScheme.errorContainer
        strong -> purchaseInk
        else -> purchaseSand
    }
    Surface(shape = shape, color = container) {
        // Text is white only for a strong pill with no tint and no danger, so it reads on the dark
        // ink container; tinted pills always use ink text.
        Text(
            text = text,
            color = if (strong && tint == null && !danger) Color.White else if (tint != null)
                purchaseInk
            else if (danger) MaterialTheme.colorScheme.onErrorContainer else purchaseInk,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
        )
    }
}
