/*
 * Renders the body of the dialog that turns a stock voucher into an invoice. It only reads the
 * voucher, the precomputed amount and the missing-price flag. It writes the user's choices into
 * four MutableState holders that the caller creates and keeps. The sale flag picks the branch:
 * customer and payment method for a sale, or supplier and paid amount for a purchase. Both
 * branches show the pre-tax amount, and a closing note follows that depends on the voucher's
 * posting status.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.feature.purchases.PurchaseChips
import com.pelbevex.erp.feature.purchases.PurchasePicker
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage

// محتوى نافذة تحويل الإذن إلى فاتورة: ملخص الإذن، ثم العميل وطريقة الدفع للبيع
// أو المورد والمدفوع للشراء، ثم ملاحظة حسب حالة ترحيل الإذن.
@Composable
private fun VoucherConvertDialogContent(
    v: StockVoucher,
    sale: Boolean,
    customers: List<Customer>,
    amount: Double,
    missingPrice: Boolean,
    suppliers: List<Supplier>,
    customerDelegate: MutableState<Customer?>,
    methodDelegate: MutableState<String>,
    supplierDelegate: MutableState<Supplier?>,
    paidDelegate: MutableState<String>,
) {
    // Property delegation sends every assignment back to the caller's MutableState, so the choices
    // outlive this composable and trigger recomposition.
    var customer by customerDelegate
    var method by methodDelegate
    var supplier by supplierDelegate
    var paid by paidDelegate
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.verticalScrollCompat(),
    ) {
        // The summary counts distinct lines with lines.size, while quantity is the voucher's total
        // units.
        Text("${v.title} ${v.voucherNo} • ${v.lines.size} صنف • ${vNum(v.quantity)} وحدة",
            color = purchaseMuted, fontSize = 12.5.sp)
        if (sale) {
            // The cash-customer label comes first in the options and matches no customer name, so
            // choosing it sets customer to null. If two customers share a name, firstOrNull picks
            // the first one listed.
            PurchasePicker("العميل", customer?.let { cName(it) } ?: "عميل نقدي", listOf("عميل نقدي") + customers.map { cName(it) },
                { n -> customer = customers.firstOrNull { cName(it) == n } }, Modifier.fillMaxWidth(), purchasePage)
            Text("طريقة الدفع", color = purchaseMuted, fontSize = 12.sp)
            // The chosen chip's label text itself is stored as the payment method.
            PurchaseChips(listOf("نقدي", "بطاقة", "تحويل بنكي"), method, { method = it })
            Text("قيمة الفاتورة قبل الضريبة ${pMoney(amount)} (بسعر البيع في الإذن)", color = purchaseInk, fontWeight = FontWeight.Bold)
            // This note appears only in the sale branch, because the sale amount depends on
            // selling prices.
            if (missingPrice) Text("صنف بلا سعر بيع في الإذن؛ يُؤخذ سعره من بطاقة الصنف.", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        } else {
            // بلا موردين تظهر رسالة بدل منتقي المورد.
            if (suppliers.isEmpty()) {
                Text("لا يوجد موردون. أضف المورد أولًا من صفحة الموردين.",
                    color = MaterialTheme.colorScheme.error, fontSize = 12.5.sp)
            } else {
                // A null supplier shows the placeholder label. Duplicate names resolve to the
                // first matching supplier.
                PurchasePicker("المورد", supplier?.let { sName(it) } ?: "اختر المورد",
                    suppliers.map { sName(it) },
                    { n -> supplier = suppliers.firstOrNull { sName(it) == n } }, Modifier.fillMaxWidth(), purchasePage)
            }
            // يُقبل في المدفوع الأرقام والفاصلة العشرية فقط، بحد أقصى 12 خانة.
            OutlinedTextField(value = paid, onValueChange = { t -> paid = t.filter { it.isDigit() || it == '.' || it == '\u066B' }.take(12) },
                label = { Text("المبلغ المدفوع") },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                shape = RoundedCornerShape(12.dp))
            // The purchase branch shows the same amount value as the sale branch, and only its
            // caption differs.
            Text("قيمة الفاتورة قبل الضريبة ${pMoney(amount)} (بتكلفة الإذن)", color = purchaseInk, fontWeight = FontWeight.Bold)
        }
        // The status must equal this exact string. Any other value, including an empty one, shows
        // the not-posted note.
        Text(if (v.status == "مرحّل")
            "الإذن مرحّل: يُعكس أولًا ثم تُسجَّل الفاتورة، فتتحرك الكمية مرة واحدة فقط ويُسجَّل قيد الفاتورة مكان قيد الإذن."
        else "الإذن غير مرحّل: يُلغى وتحل الفاتورة محله وتحرّك المخزون.",
            color = purchaseMuted, fontSize = 11.5.sp)
    }
}
