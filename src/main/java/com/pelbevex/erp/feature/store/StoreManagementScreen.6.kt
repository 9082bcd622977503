/*
 * Shows one store order in a detail window: customer and status, quick contact buttons, line items
 * with totals, courier details and a cancel action. StoreOrderWindow only reads the StoreOrder it
 * is given. Status changes go out through onMove and closing goes out through onClose. Its only
 * local state is the cancel-confirmation flag, which is keyed to the order id so it starts false
 * again whenever a different order is shown. The cancel button does not change the status itself.
 * It opens a YesNoDialog, and onMove is called only after the user confirms.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.accounting.AccountingWindow
import com.pelbevex.erp.feature.purchases.PurchaseAction
import com.pelbevex.erp.feature.purchases.PurchaseStatusPill
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.pQty
import com.pelbevex.erp.feature.purchases.purchaseHairline
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted

@Composable
private fun StoreOrderWindow(
  o: StoreOrder,
  canManage: Boolean,
  onClose: () -> Unit,
  onMove: (String) -> Unit,
) {
  // steps holds the statuses nextOrderSteps offers after the current one. Here it is used only to
  // decide whether the cancelled status "ملغي" can be offered.
  val steps = nextOrderSteps(o.status)
  val context = LocalContext.current

  // حوار تأكيد إلغاء الطلب (يُشغَّل بزر الإلغاء).
  var cancelAsk by remember(o.id) { mutableStateOf(false) }

  AccountingWindow(
    title = "تفاصيل الطلب",
    onClose = onClose,
  ) {
    // العميل + الحالة
    AccountingSection {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
          Text(
            text = o.customer.ifBlank { "عميل" },
            color = purchaseInk,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
          )
          Text(text = storeWhen(o.createdAt), color = purchaseMuted, fontSize = 12.sp)
        }
        // When the status text is blank, the pill shows the label of the bucket that orderBucket
        // derives from it instead.
        PurchaseStatusPill(o.status.ifBlank { bucketLabel(orderBucket(o.status)) })
      }
      if (o.phone.isNotBlank()) {
        Text(text = o.phone, color = purchaseInk, fontSize = 13.sp)
      }
      // City comes before address, and blank parts are filtered out before joining. A city-only
      // order therefore shows just the city, with no dangling separator.
      if (o.address.isNotBlank() || o.city.isNotBlank()) {
        Text(
          text = listOf(o.city, o.address).filter { it.isNotBlank() }.joinToString(" — "),
          color = purchaseMuted,
          fontSize = 13.sp,
        )
      }
      // The customer note is shown only when it has text, prefixed with a fixed label.
      if (o.notes.isNotBlank()) {
        Text(text = "ملاحظة العميل: ${o.notes}", color = purchaseInk, fontSize = 13.sp)
      }
      // إجراءات تواصل سريعة: اتصال + واتساب + خريطة العميل.
      Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // The call and WhatsApp buttons both depend on the phone number. With no phone and no
        // coordinates, the contact row renders nothing.
        if (o.phone.isNotBlank()) {
          // launcher ثابت ومُذاكَر بمفتاح السياق والطلب.
          val callCustomer = remember(context, o) {
            { callCustomerAction(context, o) }
          }
          PurchaseAction(
            "اتصال",
            Icons.Default.Call,
            Modifier.weight(1f),
            callCustomer,
          )
          val chatCustomer = remember(context, o) {
            { chatCustomerAction(context, o) }
          }
          PurchaseAction(
            "واتساب",
            Icons.Default.Chat,
            Modifier.weight(1f),
            chatCustomer,
          )
        }
        // The map button needs both coordinates; if either one is null, the button is hidden.
        if (o.lat != null && o.lng != null) {
          val openMap = remember(context, o) {
            { openMapAction(context, o) }
          }
          PurchaseAction(
            "الخريطة",
            Icons.Default.Map,
            Modifier.weight(1f),
            openMap,
          )
        }
      }
    }

    // الأصناف
    AccountingSection("الأصناف") {
      o.lines.forEach { l ->
        Row(
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Column(Modifier.weight(1f)) {
            Text(
              text = l.name.ifBlank { l.code },
              color = purchaseInk,
              fontSize = 13.5.sp,
              maxLines = 2,
              overflow = TextOverflow.Ellipsis,
            )
            // The quantity, unit and unit price are always shown. The discount part is appended
            // only when the line discount is positive.
            Text(
              text = "${pQty(l.quantity)} ${l.unit} × ${pMoney(l.unitPrice)}" +
                if (l.discount > 0) " • خصم ${pMoney(l.discount)}" else "",
              color = purchaseMuted,
              fontSize = 11.5.sp,
            )
          }
          // The line total is computed here rather than read from the order: quantity × unit price
          // − discount. For example, 3 × 2.50 − 1.00 shows 6.50.
          Text(
            text = pMoney(l.quantity * l.unitPrice - l.discount),
            color = purchaseInk,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.SemiBold,
          )
        }
      }
      HorizontalDivider(thickness = 0.6f.dp, color = purchaseHairline)
      // Discount and VAT rows are dropped when their value is exactly 0.0. The subtotal row is
      // always kept, because the filter also passes it by its label.
      listOf(
        "المجموع" to o.subtotal,
        "الخصم" to o.discount,
        "الضريبة" to o.vat,
      ).filter { it.second != 0.0 || it.first == "المجموع" }.forEach { (k, v) ->
        Row(verticalAlignment = Alignment.Top) {
          Text(
            text = k,
            modifier = Modifier.weight(1f),
            color = purchaseMuted,
            fontSize = 13.sp,
          )
          Text(text = pMoney(v), color = purchaseInk, fontSize = 13.sp)
        }
      }
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
          text = "الإجمالي",
          modifier = Modifier.weight(1f),
          color = purchaseInk,
          fontSize = 14.sp,
          fontWeight = FontWeight.Bold,
        )
        // The grand total comes from o.total as stored. It is not summed from the rows above.
        Text(text = pMoney(o.total), color = purchaseInk, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
      }
      // The delivery and payment labels are always shown together, joined by a bullet.
      Text(
        text = "${deliveryLabel(o.delivery)} • ${paymentLabel(o.payment)}",
        color = purchaseMuted,
        fontSize = 12.sp,
      )
    }

    // المندوب (عند التعيين)
    if (o.courier.isNotBlank()) {
      AccountingSection("المندوب") {
        // The ETA suffix is appended only when eta is non-null, and its value is shown as minutes.
        Text(
          text = o.courier + if (o.eta != null) " • يصل خلال ${o.eta} دقيقة" else "",
          color = purchaseInk,
          fontSize = 13.5.sp,
        )
        // اتصال سريع بالمندوب.
        if (o.courierPhone.isNotBlank()) {
          // Like the customer actions, the courier call lambda is remembered per context and
          // order. It only appears when a courier phone exists.
          val callCourier = remember(context, o) {
            { callCourierAction(context, o) }
          }
          PurchaseAction(
            "اتصال بالمندوب",
            Icons.Default.Call,
            Modifier.fillMaxWidth(),
            callCourier,
          )
        }
      }
    }

    // زر إلغاء الطلب
    if (canManage && "ملغي" in steps) {
      AccountingSection {
        OutlinedButton(
          onClick = remember { { cancelAsk = true } },
          modifier = Modifier.fillMaxWidth().height(44.dp),
          shape = RoundedCornerShape(12.dp),
        ) { Text("إلغاء الطلب", fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
      }
    }
  }

  // تأكيد إلغاء الطلب
  if (cancelAsk) {
    // Confirming clears the flag first and then moves the order to the cancelled status.
    // Dismissing only clears the flag, so the order is left unchanged.
    YesNoDialog(
      title = "إلغاء الطلب",
      message = "هل تريد إلغاء هذا الطلب نهائياً؟",
      confirmLabel = "إلغاء الطلب",
      cancelLabel = "تراجع",
      destructive = true,
      onConfirm = {
        cancelAsk = false
        onMove("ملغي")
      },
      onDismiss = { cancelAsk = false },
    )
  }
}
