/*
 * Builds the rows of a lazy list that edits a new commercial document: sales quotations and
 * orders, or purchase requisitions and orders. The caller owns every MutableState passed in. Each
 * row reads those holders and writes new strings or new immutable lists back into them, so
 * recomposition redraws the list. Catalog matches and chosen lines both edit the same lines state,
 * matched by product code. The Save button hands the kind, the flags, onSave and every state
 * holder to a separate helper.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.CommercialLine
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.ErrorLine
import com.pelbevex.erp.feature.common.money
import com.pelbevex.erp.feature.purchases.PurchaseDateField

// Fills the editor dialog's list: title, party picker, department and date fields, product search,
// matching products, chosen lines, sourcing button, notes, expected total, error and actions.
private fun LazyListScope.commercialEditorDialogLambda36(
    requiresParty: Boolean,
    kind: EditorKind,
    matches: List<Product>,
    isSales: Boolean,
    partyMenu: MutableState<Boolean>,
    selectedCustomer: MutableState<Customer?>,
    selectedSupplier: MutableState<Supplier?>,
    snapshot: NativeErpSnapshot?,
    department: MutableState<String>,
    dateValue: MutableState<String>,
    search: MutableState<String>,
    lines: MutableState<List<CommercialLine>>,
    sourcing: MutableState<Boolean>,
    notes: MutableState<String>,
    error: MutableState<String?>,
    onDismiss: () -> Unit,
    onSave: (Any?, Any?, Any?, Any?, Any?) -> Unit,
) {
    item {
        // The when covers all four EditorKind values with no else branch, so adding a kind will
        // not compile until it gets a title here.
        val title = when(kind) {
            EditorKind.QUOTATION -> { "عرض سعر جديد" }
            EditorKind.SALES_ORDER -> { "أمر بيع جديد" }
            EditorKind.REQUISITION -> { "طلب شراء جديد" }
            EditorKind.PURCHASE_ORDER -> { "أمر شراء جديد" }
        }
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
    // The party picker shows only when requiresParty is true; isSales picks customers with a
    // person icon, or suppliers with a shipping icon.
    if (requiresParty) {
        item {
            Box {
                OutlinedButton(onClick = { partyMenu.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Icon(if (isSales) Icons.Filled.Person else Icons.Filled.LocalShipping, null)
                    Spacer(Modifier.width(6.dp))
                    // A blank Arabic name falls back to the English name, or to an empty label
                    val automaticNameLabel = if (isSales) commercialEditorDialogLambda1(selectedCustomer)?.arabicName?.ifBlank { commercialEditorDialogLambda1(selectedCustomer)?.englishName ?: "" } ?: "اختر العميل" else commercialEditorDialogLambda4(selectedSupplier)?.arabicName?.ifBlank { commercialEditorDialogLambda4(selectedSupplier)?.englishName ?: "" } ?: "اختر المورد"
                    Text(automaticNameLabel)
                }
                DropdownMenu(expanded = commercialEditorDialogLambda7(partyMenu), onDismissRequest = { commercialEditorDialogLambda8(partyMenu, false) }) {
                    if (isSales) {
                        // A null snapshot or missing customer list becomes an empty list through
                        // orEmpty, so the menu opens with no items instead of failing.
                        snapshot?.customers.orEmpty().forEach { customer ->
                            DropdownMenuItem(
                                text = {
                                    val name = if (customer.arabicName.isNullOrBlank()) customer.code else customer.arabicName
                                        Text("${name} • ${customer.code}")
                                },
                                onClick = {
                                    commercialEditorDialogLambda36_0_0_1_0_3_0_1_0(customer, selectedCustomer, partyMenu)
                                }
                            )
                        }
                        // This return ends the sales branch early, so supplier items are never
                        // added to a sales menu; it acts as the else of the isSales check.
                        return@DropdownMenu
                    }
                    snapshot?.suppliers.orEmpty().forEach { supplier ->
                        DropdownMenuItem(
                            text = {
                                val name = if (supplier.arabicName.isNullOrBlank()) supplier.code else supplier.arabicName
                                    Text("${name} • ${supplier.code}")
                            },
                            onClick = {
                                commercialEditorDialogLambda36_0_0_1_0_3_1_1_0(supplier, selectedSupplier, partyMenu)
                            }
                        )
                    }
                }
            }
        }
    }
    // Only requisitions show a department field; the other kinds never display or edit the
    // department state.
    if (kind == EditorKind.REQUISITION) {
        item {
            OutlinedTextField(commercialEditorDialogLambda10(department), { commercialEditorDialogLambda11(department, it) }, label = { commercialDocumentsLambda839298640() }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
    }
    item {
        // The date label depends on kind: quotations get a validity label, and every other kind
        // gets a required or expected date label, while all kinds share the same dateValue state.
        PurchaseDateField(if (kind == EditorKind.QUOTATION) "صالح حتى" else "التاريخ المطلوب / المتوقع", commercialEditorDialogLambda13(dateValue), { commercialEditorDialogLambda14(dateValue, it) })
    }
    item {
        OutlinedTextField(commercialEditorDialogLambda19(search), { commercialEditorDialogLambda20(search, it) }, label = { commercialDocumentsLambda1782005430() }, placeholder = { commercialDocumentsLambda_1988155755() }, leadingIcon = { commercialDocumentsLambda_1463349644() }, singleLine = true, modifier = Modifier.fillMaxWidth())
    }
    // The keys use the prefixes "match-" and "line-" so a product that appears both in the matches
    // and in the chosen lines gets two distinct keys, since lazy list keys must differ across the
    // whole list.
    items(matches, key = { "match-${it.code}" }) { product ->
        val selectedLine = commercialEditorDialogLambda22(lines).firstOrNull { it.productCode == product.code }
        CatalogItemRow(
            product = product, isSales = isSales, lineQuantity = selectedLine?.quantity ?: 1, onQuantityChange =
            {
                if (it <= 0) {
                    // A quantity of zero or less removes the product's line, so stepping a row
                    // from 1 down to 0 deletes it. A product with no line shows quantity 1.
                    lines.value = commercialEditorDialogLambda22(lines).filterNot { item ->
                        item.productCode == product.code
                    }
                } else {
                    // A positive quantity goes through upsert with the product and the isSales
                    // flag. onAdd below does the same with quantity 1, then clears the search
                    // text.
                    lines.value = commercialEditorDialogLambda22(lines).upsert(product, it, isSales)
                }
            }, onAdd = {
                lines.value = commercialEditorDialogLambda22(lines).upsert(product, 1, isSales)
                commercialEditorDialogLambda20(search, "")
            })
    }
    // This second list draws only the chosen lines, in their stored order, keyed by product code,
    // so edits and deletions stay attached to the right row.
    items(commercialEditorDialogLambda22(lines), key = { "line-${it.productCode}" }) { line ->
        CommercialLineRow(
            line = line,
            isSales = isSales,
            onQuantityChange = { quantity ->
                lines.value = commercialEditorDialogLambda22(lines).map {
                    // The whole list is rebuilt with map; only the line whose product code matches
                    // is copied with the new quantity, and every other line passes through as the
                    // same object.
                    mappedLine ->
                        if (mappedLine.productCode == line.productCode) {
                            // Purchase lines keep requestedQuantity equal to quantity on every
                            // edit, for example 3 sets both to 3; sales lines change only
                            // quantity.
                            if (isSales) mappedLine.copy(quantity = quantity) else mappedLine.copy(quantity = quantity, requestedQuantity = quantity)
                        } else {
                            mappedLine
                        }
                    }
            },
            onDelete = {
                lines.value = commercialEditorDialogLambda22(lines).filterNot { it.productCode == line.productCode }
            })
    }
    // The sourcing button shows only for purchase kinds that already have at least one line, and
    // clicking it passes true to the sourcing state helper.
    if (!isSales && commercialEditorDialogLambda22(lines).isNotEmpty()) {
        item {
            OutlinedButton({ commercialEditorDialogLambda29(sourcing, true) }, modifier = Modifier.fillMaxWidth()) { commercialDocumentsLambda1857430889() }
        }
    }
    item {
        OutlinedTextField(commercialEditorDialogLambda16(notes), { commercialEditorDialogLambda17(notes, it) }, label = { commercialDocumentsLambda_257458057() }, minLines = 2, modifier = Modifier.fillMaxWidth())
    }
    item {
        // The expected total adds each line's own total, for example 10 and 5.5 give 15.5, and no
        // lines give zero. It is then formatted by money.
        val total = commercialEditorDialogLambda22(lines).sumOf { it.total }
        Text("الإجمالي المتوقع: ${money(total)} ر.س", style = MaterialTheme.typography.titleMedium)
    }
    // The error row is added only while the error state holds a non-null message.
    commercialEditorDialogLambda25(error)?.let { message -> item { ErrorLine(message) } }
    item {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onDismiss) { commercialDocumentsLambda1436314112() }
            // Save passes all state holders, including error, to the helper, together with onSave,
            // so the checks and the save call happen outside this list.
            Button(onClick = {
                commercialEditorDialogLambda36_0_0_13_0_0_0(
                    kind,
                    isSales,
                    requiresParty,
                    onSave,
                    selectedCustomer,
                    selectedSupplier,
                    department,
                    error,
                    dateValue,
                    lines,
                    notes
                )
            }) { commercialDocumentsLambda1218359475() }
        }
    }
}
