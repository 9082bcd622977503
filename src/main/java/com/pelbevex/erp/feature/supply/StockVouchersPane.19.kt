/*
 * Each accessor reads or writes the value of a MutableState<String> that the caller owns, so none
 * of them holds state; the title composable passes the voucher's kind to invoiceTitle and shows
 * the result as text.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.StockVoucher

// Helpers for the voucher convert dialog: state accessors for its text fields and the title showing the invoice kind.

private fun methodValue(methodState: MutableState<String>) = methodState.value
/**
 * Assigning the value makes Compose recompose whatever reads this state.
 */
private fun setMethodValue(methodState: MutableState<String>, value: String) {
    methodState.value = value
}

private fun paidValue(paidState: MutableState<String>) = paidState.value
private fun setPaidValue(paidState: MutableState<String>, value: String) {
    paidState.value = value
}

/**
 * Emits a single Text, so it can only be called from composable content.
 */
@Composable
private fun voucherConvertTitle(v: StockVoucher) {
    Text(invoiceTitle(v.kind))
}
