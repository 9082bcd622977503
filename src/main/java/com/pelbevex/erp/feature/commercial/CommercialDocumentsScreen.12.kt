/*
 * Two helpers drive the state of a purchase-return dialog. Choosing an invoice clears the
 * quantities entered for the previous one. Submitting parses the entered quantities and checks
 * them against the lines of the selected invoice. It then either sets an error message or passes
 * the invoice number, the quantities and the reason to onSave.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelbevex.erp.data.model.PurchaseInvoice

// Picks an invoice in the purchase-return dialog, resets the entered quantities and closes the menu.
private fun selectInvoice(
    invoice: PurchaseInvoice,
    quantities: SnapshotStateMap<String, String>,
    selected: MutableState<PurchaseInvoice?>,
    invoiceMenu: MutableState<Boolean>
) {
    selected.value = invoice
    // Quantities are keyed by product code, so entries made for a previously selected invoice must
    // not carry over.
    quantities.clear()
    invoiceMenu.value = false
}

// Validates the entered return quantities against the selected invoice before saving.
private fun submitReturn(
    quantities: SnapshotStateMap<String, String>,
    onSave: (String, Map<String, Double>, String) -> Unit,
    selected: MutableState<PurchaseInvoice?>,
    error: MutableState<String>,
    reason: MutableState<String>
) {
    val invoice = selected.value
    // Blank, unparsable, zero or negative entries are dropped, e.g. {"A":"2","B":"","C":"0"}
    // becomes {A=2.0}.
    val selectedLines = quantities.mapNotNull { (code, value) ->
        value.toDoubleOrNull()?.takeIf { it > 0.0 }?.let { code to it }
    }.toMap()
    // The checks run in order, and the first failure sets the error and returns without saving.
    if (invoice == null) {
        error.value = "\u0627\u062e\u062a\u0631 \u0641\u0627\u062a\u0648\u0631\u0629 \u0627\u0644\u0634\u0631\u0627\u0621."
        return
    }
    if (selectedLines.isEmpty()) {
        error.value = "\u0623\u062f\u062e\u0644 \u0643\u0645\u064a\u0629 \u0645\u0631\u062a\u062c\u0639 \u0648\u0627\u062d\u062f\u0629 \u0639\u0644\u0649 \u0627\u0644\u0623\u0642\u0644."
        return
    }
    // The comparison is strictly greater-than, so entering 3 for a line bought at quantity 3
    // passes, while 5 sets the error.
    val exceeds = invoice.lines.any { line ->
        (selectedLines[line.productCode] ?: 0.0) > line.quantity
    }
    if (exceeds) {
        error.value = "\u0643\u0645\u064a\u0629 \u0627\u0644\u0645\u0631\u062a\u062c\u0639 \u0623\u0643\u0628\u0631 \u0645\u0646 \u0627\u0644\u0643\u0645\u064a\u0629 \u0627\u0644\u0645\u0634\u062a\u0631\u0627\u0629."
        return
    }
    // onSave is reached only after every check passes, and error is left unchanged here.
    onSave(invoice.invoiceNo, selectedLines, reason.value)
}
