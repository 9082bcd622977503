/*
 * Builds a dialog that converts a stock voucher into a sale for "Issue" vouchers or into a
 * purchase otherwise. The dialog preselects the customer or supplier whose name or code matches
 * the voucher's partner. It creates four pieces of remembered state (customer, supplier, payment
 * method and paid amount) once per dialog and hands them to the confirm button and the body. Those
 * read and write the state through small getter and setter helpers.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.ErpSheetDialog
import com.pelbevex.erp.feature.purchases.getPurchaseInk
import com.pelbevex.erp.feature.purchases.getPurchaseMuted

@Composable
private fun VSwitch(title: String, hint: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the text column take the remaining width, so the switch sits at the
        // row's end.
        Column(Modifier.weight(1f)) {
            Text(title, color = getPurchaseInk(), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Text(hint, color = getPurchaseMuted(), fontSize = 11.5.sp)
        }
        Switch(checked = checked, onCheckedChange = onChange, colors = SwitchDefaults.colors(checkedTrackColor = getPurchaseInk()))
    }
}

@Composable
private fun VoucherConvertDialog(
    v: StockVoucher,
    snapshot: NativeErpSnapshot,
    onDismiss: () -> Unit,
    onConfirm: (Customer?, Supplier?, String, Double) -> Unit
) {
    // Only the exact kind "Issue" counts as a sale; any other kind takes the purchase path.
    val sale = v.kind == "Issue"
    val customers = snapshot.customers
    val suppliers = snapshot.suppliers
    // Preselect the partner whose display name or code matches the voucher's partner.
    val customer = remember { mutableStateOf(customers.firstOrNull { !v.partner.isBlank() && (customerDisplayName(it).equals(v.partner, true) || it.code.equals(v.partner, true)) }) }
    // A blank partner preselects no one, case is ignored, and the first match wins when several
    // suppliers match.
    val supplier = remember { mutableStateOf(suppliers.firstOrNull { !v.partner.isBlank() && (supplierDisplayName(it).equals(v.partner, true) || it.code.equals(v.partner, true)) }) }
    val paymentMethod = remember { mutableStateOf("نقدي") }
    val paidAmount = remember { mutableStateOf("") }
    // A sale's amount is rebuilt from sale prices, for example 3 × 2.5 + 1 × 4 = 11.5; a purchase
    // uses the stored total, and a voucher with no lines gives 0.
    val amount = if (sale) v.lines.sumOf { it.quantity * it.salePrice } else v.total
    // This is true only for sales, when any line has a zero or negative sale price.
    val missingPrice = sale && v.lines.any { it.salePrice <= 0.0 }
    ErpSheetDialog(onDismiss, confirmButton = { ConvertConfirmButton(voucher = v, sale = sale, onConfirm = onConfirm, supplierState = supplier, customerState = customer, methodState = paymentMethod, paidState = paidAmount) }, dismissButton = { ConvertDismissButton(onDismiss = onDismiss) }, title = { ConvertDialogTitle(voucher = v) }, text = { ConvertDialogBody(voucher = v, sale = sale, customers = customers, amount = amount, missingPrice = missingPrice, suppliers = suppliers, customerState = customer, methodState = paymentMethod, supplierState = supplier, paidState = paidAmount) })
}

/**
 * The name falls back from Arabic to English to the code, so a blank Arabic name and English
 * "North" gives "North".
 */
private fun customerDisplayName(c: Customer): String = c.arabicName.ifBlank { c.englishName }.ifBlank { c.code }
private fun supplierDisplayName(s: Supplier): String = s.arabicName.ifBlank { s.englishName }.ifBlank { s.code }

private fun selectedCustomer(customerState: MutableState<Customer?>): Customer? {
    return customerState.value
}

/**
 * Passing null clears the selection.
 */
private fun setSelectedCustomer(customerState: MutableState<Customer?>, customer: Customer?) {
    customerState.value = customer
}

private fun selectedSupplier(supplierState: MutableState<Supplier?>): Supplier? {
    return supplierState.value
}

private fun setSelectedSupplier(supplierState: MutableState<Supplier?>, supplier: Supplier?) {
    supplierState.value = supplier
}
