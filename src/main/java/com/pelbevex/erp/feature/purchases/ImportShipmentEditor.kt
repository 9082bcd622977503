/*
 * The import shipment form of the imports page: number, dates, supplier, currency and exchange
 * rate, goods value, the local costs, status and notes, with the landed cost as it follows the
 * figures. Saving hands the edited shipment on; cancel and back close through tryClose, which asks
 * first when something changed.
 */
package com.pelbevex.erp.feature.purchases

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.ImportShipment
import com.pelbevex.erp.data.model.ImportStatus
import com.pelbevex.erp.data.model.Supplier

/**
 * Edits a copy of one import shipment and shows its landed cost, recomputed from the copy on every
 * change. The working copy, the dirty flag and the discard-confirmation flag are all remembered
 * per `initial`, so passing a different shipment starts fresh on all three. Each field change goes
 * through `edit`, which replaces the copy and marks it dirty. Saving passes the current copy to
 * `onSave`. Back and cancel get the dirty and confirm flags that decide whether the discard dialog
 * at the end appears.
 */
@Composable
internal fun ImportShipmentEditor(
    initial: ImportShipment,
    isNew: Boolean,
    suppliers: List<Supplier>,
    onClose: () -> Unit,
    onSave: (ImportShipment) -> Unit,
) {
    // Keyed on `initial` like the two flags below, so a new shipment resets the draft, dirty and
    // confirm state together.
    var s by remember(initial) { mutableStateOf(initial) }
    val dirty = remember(initial) { mutableStateOf(false) }
    val confirmClose = remember(initial) { mutableStateOf(false) }
    // Any change sets dirty, even one that puts back the old value, and nothing here clears it
    // again, not even saving.
    fun edit(next: ImportShipment) { s = next; dirty.value = true }
    BackHandler(onBack = ImportEditorTryCloseAction(false, onClose, dirty, confirmClose))
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ComposableSingletonsOfProcurementScreen.importShipmentLabel()
        // The number is editable only for a new shipment. Trimming on every change drops a space
        // as soon as it is typed at the end.
        OutlinedTextField(s.shipmentNo, { edit(s.copy(shipmentNo = it.trim())) }, Modifier.fillMaxWidth(), enabled = isNew, label = { Text("رقم الشحنة") }, singleLine = true)
        PurchaseDateField("تاريخ الشحنة", s.shipmentDate, { edit(s.copy(shipmentDate = it)) })
        PurchaseDateField("الوصول المتوقع", s.eta, { edit(s.copy(eta = it)) })
        // A supplier with a blank Arabic name is listed by its code. While no supplier is set, the
        // button shows a prompt instead of a name.
        PurchasePicker("المورد", s.supplierName.ifBlank { "اختر المورد" }, suppliers.map { it.arabicName.ifBlank { it.code } }, { name ->
            val supplier = suppliers.first { it.arabicName.ifBlank { it.code } == name }
            edit(s.copy(supplierCode = supplier.code, supplierName = name))
        })
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Trimmed on each change like the shipment number.
            OutlinedTextField(s.currency, { edit(s.copy(currency = it.trim())) }, Modifier.weight(1f), label = { Text("العملة") }, singleLine = true)
            PurchaseNumberField("سعر الصرف", s.exchangeRate, { edit(s.copy(exchangeRate = it)) }, Modifier.weight(1f))
        }
        PurchaseNumberField("قيمة البضاعة", s.goodsValue, { edit(s.copy(goodsValue = it)) }, Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PurchaseNumberField("الشحن", s.freight, { edit(s.copy(freight = it)) }, Modifier.weight(1f))
            PurchaseNumberField("التأمين", s.insurance, { edit(s.copy(insurance = it)) }, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PurchaseNumberField("الرسوم الجمركية", s.customsDuty, { edit(s.copy(customsDuty = it)) }, Modifier.weight(1f))
            PurchaseNumberField("التخليص", s.clearance, { edit(s.copy(clearance = it)) }, Modifier.weight(1f))
        }
        PurchaseNumberField("مصاريف أخرى", s.otherCosts, { edit(s.copy(otherCosts = it)) }, Modifier.fillMaxWidth())
        // The status is stored as the chip's Arabic title. The selected chip comes from
        // `statusTitle`, which shows any unrecognised status key as shipped.
        PurchaseChips(listOf(ImportStatus.DRAFT_AR, ImportStatus.SHIPPED_AR, ImportStatus.RECEIVED_AR, ImportStatus.CANCELLED_AR), statusTitle(s), { edit(s.copy(status = it)) })
        OutlinedTextField(s.notes, { edit(s.copy(notes = it)) }, Modifier.fillMaxWidth(), label = { Text("ملاحظات") })
        // Read from the working copy, so it follows each edit before anything is saved.
        PurchaseFigure("التكلفة النهائية (ر.س)", pMoney(s.landedCost), emphasize = true)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Saving neither closes the editor nor clears dirty; the caller decides what happens
            // next.
            Button(onClick = { onSave(s) }, Modifier.weight(1f)) { Text("حفظ الشحنة") }
            TextButton(onClick = ImportEditorTryCloseActionSecond(false, onClose, dirty, confirmClose), content = ComposableSingletonsOfProcurementScreen.cancelLabel)
        }
    }
    // Dismissing the dialog or choosing to keep editing only clears the flag. Discarding clears it
    // first and then calls `onClose`.
    if (confirmClose.value) AlertDialog(
        onDismissRequest = { confirmClose.value = false },
        title = { Text("تجاهل التغييرات؟") },
        confirmButton = { TextButton(onClick = { confirmClose.value = false; onClose() }) { Text("تجاهل") } },
        dismissButton = { TextButton(onClick = { confirmClose.value = false }) { Text("متابعة التعديل") } },
    )
}
