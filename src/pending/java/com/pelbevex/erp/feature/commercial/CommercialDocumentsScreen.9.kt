/*
 * A Compose dialog for editing a commercial document whose kind is given by EditorKind, with all
 * form state held here in remembered values. Products from the snapshot are filtered by the search
 * text, and add turns a picked product into a document line. An optional supplier sourcing window
 * can replace the lines, supplier and notes through setter lambdas. editorBody receives every
 * value paired with its setter, so it changes the state owned here. round2 rounds amounts to
 * cents.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.CommercialLine
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.ErpSheet
import com.pelbevex.erp.feature.purchases.SupplierSourcingWindow
import java.time.LocalDate

@Composable
private fun CommercialEditorDialog(
    kind: EditorKind,
    snapshot: NativeErpSnapshot?,
    user: AuthUser,
    onDismiss: () -> Unit,
    onSave: (String, String, String, String, List<CommercialLine>) -> Unit
) {
    // isSales decides whether add prices lines at retail price or at cost.
    val isSales = kind == EditorKind.QUOTATION || kind == EditorKind.SALES_ORDER
    // Only requisitions are exempt from needing a customer or supplier.
    val requiresParty = kind != EditorKind.REQUISITION
    var customer by remember { mutableStateOf<Customer?>(null) }
    var supplier by remember { mutableStateOf<Supplier?>(null) }
    var partyMenu by remember { mutableStateOf(false) }
    var department by remember { mutableStateOf("المشتريات") }
    // The default date is seven days ahead for quotations and five for every other kind, kept as
    // an ISO text date.
    var date by remember { mutableStateOf(LocalDate.now().plusDays(if (kind == EditorKind.QUOTATION) 7 else 5).toString()) }
    var notes by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    var lines by remember { mutableStateOf<List<CommercialLine>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var showSourcing by remember { mutableStateOf(false) }
    val products = snapshot?.products.orEmpty()
    // The filter reruns only when products or search change. A blank query yields an empty list;
    // otherwise the first seven products whose code, barcode or either name contains the query,
    // ignoring case.
    val matched = remember(products, search) {
        search.trim().takeIf { it.isNotEmpty() }?.let { query ->
            products.filter {
                it.code.contains(query, ignoreCase = true) || it.barcode.contains(query, ignoreCase = true) ||
                    it.arabicName.contains(query, ignoreCase = true) || it.englishName.contains(query, ignoreCase = true)
            }.take(7)
        }.orEmpty()
    }

    // Adds one unit of the product, raising the quantity of any line that already holds its code.
    fun add(product: Product) {
        val price = if (isSales) product.retailPrice else product.cost
        // Codes are compared ignoring case, so "ab1" and "AB1" fall on the same line.
        val existing = lines.indexOfFirst { it.productCode.equals(product.code, ignoreCase = true) }
        lines = if (existing >= 0) {
            lines.map { line -> if (line.productCode.equals(product.code, ignoreCase = true)) line.copy(quantity = line.quantity + 1.0) else line }
        } else lines + CommercialLine(product.code, product.arabicName.ifBlank { product.englishName.ifBlank { product.code } }, product.unit, 1.0, price)
        // Clearing the search also empties matched, which hides the suggestions after a pick.
        search = ""
    }

    // The window's selection callback writes back through the same setters that editorBody uses.
    if (showSourcing) {
        SupplierSourcingWindow(
            title = if (kind == EditorKind.REQUISITION) "طلب شراء جديد" else "أمر شراء جديد",
            needs = sourcingNeeds(lines),
            snapshot = snapshot,
            importAsRequisitions = kind == EditorKind.REQUISITION,
            onSelectResult = { result, score ->
                sourcingResultSelected(snapshot, kind, lines, { lines = it }, { supplier = it }, { notes = it }, result, score)
            },
            onDismiss = { showSourcing = false }
        )
    }
    ErpSheet(onDismiss, false) {
        editorBody(
            kind, requiresParty, isSales, snapshot, matched, onDismiss, onSave,
            partyMenu, { partyMenu = it },
            customer, { customer = it },
            supplier, { supplier = it },
            department, { department = it },
            date, { date = it },
            search, { search = it },
            lines, { lines = it },
            { showSourcing = it },
            notes, { notes = it },
            error, { error = it },
            { add(it) }
        )
    }
}

// Rounds to two decimal places, halves rounding up.
private fun round2(value: Double) = Math.round(value * 100.0) / 100.0
