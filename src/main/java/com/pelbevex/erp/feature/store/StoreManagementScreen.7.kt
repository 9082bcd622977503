/*
 * Helpers for an order details sheet hand a StoreOrder's phone numbers, customer name, order
 * number and coordinates to dial, openWhatsApp and openMap. They also build the cancel
 * confirmation dialog pieces, which share one MutableState<Boolean> flag that shows or hides the
 * confirmation. Confirming clears that flag and then calls move with the cancelled status.
 * Dismissing only clears it.
 */
package com.pelbevex.erp.feature.store

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// ════════════════════════════════════════════════════════════════════════════════
// قسم II — مبادئ التفاعل داخل ورقة التفاصيل
// ════════════════════════════════════════════════════════════════════════════════

private fun callCustomer(context: Context, o: StoreOrder) = dial(context, o.phone)
/**
 * The message is prefilled with a greeting naming the customer and the order number, ending in a
 * space so typed text follows it.
 */
private fun messageCustomer(context: Context, o: StoreOrder) =
    openWhatsApp(context, o.phone, "مرحبًا ${o.customer}، بخصوص طلبك ${o.orderNo}: ")
/**
 * The customer name is passed as the map label alongside the order's lat and lng.
 */
private fun showCustomerOnMap(context: Context, o: StoreOrder) =
    openMap(context, o.lat, o.lng, o.customer)
/**
 * Uses the courier's number, not the customer's phone.
 */
private fun callCourier(context: Context, o: StoreOrder) = dial(context, o.courierPhone)

/** يؤكّد الإلغاء: يغلق سؤال التأكيد ثم ينقل الطلب إلى حالة «ملغي». */
private fun confirmCancel(
    cancelAsk: MutableState<Boolean>,
    move: (String) -> Unit,
) {
    // The flag is cleared before move, so one click both closes the dialog and changes the status.
    cancelAsk.value = false
    move("ملغي")
}

/** عنوان نافذة تأكيد الإلغاء. */
@Composable
private fun CancelOrderTitle(o: StoreOrder) {
    Text("إلغاء الطلب ${o.orderNo}")
}

/** زر تأكيد الإلغاء. */
@Composable
private fun CancelConfirmButton(
    cancelAsk: MutableState<Boolean>,
    move: (String) -> Unit,
) {
    // Confirming goes through confirmCancel, so the flag reset and the status change happen
    // together.
    TextButton(onClick = { confirmCancel(cancelAsk, move) }) {
        Text("نعم، ألغِ الطلب")
    }
}

/** زر التراجع: يغلق سؤال التأكيد دون تغيير الطلب. */
@Composable
private fun CancelDismissButton(cancelAsk: MutableState<Boolean>) {
    // Only the shared flag is reset and move is never called, so the order keeps its current
    // status.
    TextButton(onClick = { cancelAsk.value = false }) {
        Text("تراجع")
    }
}


// ════════════════════════════════════════════════════════════════════════════════
// قسم IV — مرشّح المتسوّقين (Segment)
// ════════════════════════════════════════════════════════════════════════════════

private fun inSegment(segment: String, c: StoreShopper): Boolean = when (segment) {
    "موثّقون"      -> c.verified
    "غير موثّقين"  -> !c.verified
    "لديهم طلبات"  -> c.orders > 0
    "بلا طلبات"    -> c.orders == 0
    else           -> true
}
