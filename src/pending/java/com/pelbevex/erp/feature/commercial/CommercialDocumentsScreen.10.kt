/*
 * Builds a modal sheet for recording a return of goods against a purchase invoice. The user picks
 * an invoice from a dropdown filled by activePurchaseInvoices, and that choice seeds a per-item
 * quantity map. Each item row then edits this map and shows the remaining returnable quantity from
 * remainingPurchaseReturnQuantity. On save, validatePurchaseReturn checks the map; only a null
 * result passes the invoice id, quantities and reason to onSave, otherwise the returned message is
 * shown.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.AssignmentReturn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.ErpSheet

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PurchaseReturnDialog(
    snapshot: NativeErpSnapshot,
    onDismiss: () -> Unit,
    onSave: (String, Map<String, Double>, String) -> Unit
) {
    // Stays null until an invoice is picked; while null, the quantity rows are hidden and the save
    // button does nothing.
    var selected by remember { mutableStateOf<PurchaseInvoice?>(null) }
    var invoiceMenu by remember { mutableStateOf(false) }
    var reason by remember { mutableStateOf("مرتجع مشتريات") }
    // Keyed by itemId and backed by snapshot state, so row edits recompose the rows. Items sharing
    // an itemId collapse into one entry, with the last item's quantity winning.
    val quantities = remember { mutableStateMapOf<String, Double>() }
    var error by remember { mutableStateOf<String?>(null) }
    ErpSheet(onDismiss, false, content = {
        ErpSheetHeader("مرتجع مشتريات", onDismiss)
        ErpBox {
            ExposedDropdownMenuBox(
                expanded = invoiceMenu,
                onExpandedChange = { invoiceMenu = !invoiceMenu },
                modifier = Modifier.fillMaxWidth()
            ) {
                OutlinedTextField(
                    value = selected?.let { "${it.invoiceNumber} - ${it.supplierName}" }.orEmpty(),
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("فاتورة مشتريات") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(invoiceMenu) },
                    modifier = Modifier.menuAnchor().fillMaxWidth()
                )
                ExposedDropdownMenu(invoiceMenu, { invoiceMenu = false }) {
                    activePurchaseInvoices(snapshot).forEach { invoice ->
                        DropdownMenuItem(
                            { Text("${invoice.invoiceNumber} - ${invoice.supplierName}") },
                            {
                                selected = invoice
                                // Clearing first drops quantities left from a previously picked
                                // invoice; each item is then seeded with its full invoice
                                // quantity, e.g. items A=5 and B=2 yield {A: 5.0, B: 2.0}.
                                quantities.clear()
                                invoice.items.forEach { item -> quantities[item.itemId] = item.quantity }
                                invoiceMenu = false
                            }
                        )
                    }
                }
            }
            selected?.let { invoice ->
                Text("الكميات المرتجعة", style = MaterialTheme.typography.titleMedium)
                invoice.items.forEach { item ->
                    val remaining = remainingPurchaseReturnQuantity(snapshot, invoice, item)
                    // An itemId with no entry in the map is displayed as 0.0.
                    ErpQuantityRow(item.itemName, quantities[item.itemId] ?: 0.0, remaining, { value ->
                        quantities[item.itemId] = value
                        // Any edit clears a stale validation message until the next save attempt.
                        error = null
                    })
                }
            }
            OutlinedTextField(reason, { reason = it }, label = { Text("السبب") })
            error?.let { Text(it, color = ErpColors.Red) }
            ErpPrimaryButton("حفظ مرتجع المشتريات", {
                // With no invoice selected, the click returns early and leaves the error state
                // unchanged.
                val invoice = selected ?: return@ErpPrimaryButton
                val validation = validatePurchaseReturn(snapshot, invoice, quantities)
                if (validation != null) {
                    error = validation
                } else {
                    // toMap hands the caller a separate read-only copy rather than the live state
                    // map.
                    onSave(invoice.id, quantities.toMap(), reason)
                }
            }, modifier = Modifier.fillMaxWidth(), material = true, icon = Icons.AutoMirrored.Filled.AssignmentReturn)
            ErpSecondaryButton("إغلاق", onDismiss)
        }
    })
}
