/*
 * File-level helpers of the purchase entry and imports pages that their action classes call:
 * reloading the snapshot, the cart (add a product at the supplier's last cost, clear it), the
 * units a product is bought in, closing an editor with unsaved changes, the import shipment
 * status title, and reading a scanned supplier invoice (ZATCA QR, OCR text, parsed draft,
 * duplicate check against recorded invoices).
 */
package com.pelbevex.erp.feature.purchases

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.ImportShipment
import com.pelbevex.erp.data.model.ImportStatus
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.model.UnitDefinition
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.time.LocalDate

internal fun refresh(
    tenant: String,
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    graph: AppGraph,
    snapshot: MutableState<NativeErpSnapshot>,
    message: MutableState<String>,
) {
    if (refreshing.value || tenant.isBlank()) return
    refreshing.value = true
    scope.launch {
        runCatching { graph.nativeSyncRepository.snapshot(tenant, true) }
            .onSuccess { snapshot.value = it; message.value = it.syncMessage }
            .onFailure { message.value = it.message ?: "تعذر تحديث البيانات." }
        refreshing.value = false
    }
}

/** The unit a product is bought in: its purchase unit, else its base or sale unit. */
internal fun purchaseDefaultUnit(product: Product): String =
    product.purchaseUnit?.takeIf { it.isNotBlank() } ?: product.baseUnit?.takeIf { it.isNotBlank() } ?: product.unit

internal fun purchaseUnitOptions(product: Product): List<String> =
    listOfNotNull(product.purchaseUnit, product.baseUnit, product.saleUnit, product.unit).filter { it.isNotBlank() }.distinct()

/** Adds one unit of [product], or one more when it is in the cart, at the supplier's last cost. */
internal fun addProduct(
    quantities: SnapshotStateMap<String, Double>,
    costs: SnapshotStateMap<String, Double>,
    vatRates: SnapshotStateMap<String, Double>,
    selectedUnits: SnapshotStateMap<String, String>,
    history: SupplierHistory,
    search: MutableState<String>,
    product: Product,
) {
    quantities[product.code] = (quantities[product.code] ?: 0.0) + 1.0
    if (product.code !in costs) costs[product.code] = history.lastCost[product.code] ?: product.cost
    if (product.code !in vatRates) vatRates[product.code] = if (product.taxEnabled) product.taxRate.coerceAtLeast(0.0) else 0.0
    if (product.code !in selectedUnits) selectedUnits[product.code] = purchaseDefaultUnit(product)
    search.value = ""
}

internal fun clearCart(
    quantities: SnapshotStateMap<String, Double>,
    costs: SnapshotStateMap<String, Double>,
    costEdited: SnapshotStateMap<String, Boolean>,
    vatRates: SnapshotStateMap<String, Double>,
    selectedUnits: SnapshotStateMap<String, String>,
    selectedSupplier: MutableState<Supplier>,
    expensesText: MutableState<String>,
    paidText: MutableState<String>,
    supplierInvoiceNo: MutableState<String>,
    supplierInvoiceDate: MutableState<String>,
    scanMeta: MutableState<Pair<Int, List<String>>?>,
) {
    quantities.clear(); costs.clear(); costEdited.clear(); vatRates.clear(); selectedUnits.clear()
    expensesText.value = ""
    paidText.value = ""
    supplierInvoiceNo.value = ""
    supplierInvoiceDate.value = LocalDate.now().toString()
    scanMeta.value = null
    // selectedSupplier is left as chosen, so the next invoice of the same supplier starts at once.
}

/** Closes at once when nothing changed (or already closed); else asks to confirm first. */
internal fun tryClose(closed: Boolean, onClose: () -> Unit, dirty: MutableState<Boolean>, confirmClose: MutableState<Boolean>) {
    if (closed || !dirty.value) onClose() else confirmClose.value = true
}

internal fun setEditingShipment(editing: MutableState<ImportShipment?>, shipment: ImportShipment) {
    editing.value = shipment
}

internal fun statusTitle(s: ImportShipment): String = when (s.statusKey) {
    ImportStatus.DRAFT -> ImportStatus.DRAFT_AR
    ImportStatus.RECEIVED -> ImportStatus.RECEIVED_AR
    ImportStatus.CANCELLED -> ImportStatus.CANCELLED_AR
    else -> ImportStatus.SHIPPED_AR
}

/**
 * Reads a photographed supplier invoice: its ZATCA QR (seller, VAT number, total, VAT), the OCR
 * text and the draft parsed from it. An invoice already recorded under the same supplier number
 * goes to [known] instead of [onParsed]. [step] follows the stages: 1 QR, 2 text, 3 lines.
 */
internal fun processScannedFile(
    scope: CoroutineScope,
    processing: MutableState<Boolean>,
    error: MutableState<String?>,
    step: MutableIntState,
    context: Context,
    suppliers: List<Supplier>,
    products: List<Product>,
    units: List<UnitDefinition>,
    existingInvoices: List<PurchaseInvoice>,
    onParsed: (ScannedPurchaseDraft) -> Unit,
    known: MutableState<Pair<PurchaseInvoice, ScannedPurchaseDraft>?>,
    waitClear: MutableState<Boolean>,
    file: File,
    deleteWhenDone: Boolean = false,
) {
    processing.value = true
    error.value = null
    scope.launch {
        runCatching {
            updateScanStep(step, 1)
            val qr = ZatcaInvoiceQrReader.read(file)
            updateScanStep(step, 2)
            val ocr = runCatching { PurchaseInvoiceOcrEngine.recognize(context, file) }
            if (qr == null && ocr.isFailure) throw ocr.exceptionOrNull()!!
            updateScanStep(step, 3)
            val text = ocr.getOrNull()
            val draft = PurchaseInvoiceScanParser.parse(text?.text.orEmpty(), text?.confidence ?: 0, suppliers, products, units)
            if (qr == null) draft else draft.copy(
                qr = qr,
                supplier = draft.supplier ?: InvoiceMemory.supplierOf(qr, suppliers),
                supplierName = draft.supplierName.ifBlank { qr.sellerName },
                supplierTaxNumber = draft.supplierTaxNumber.ifBlank { qr.vatNumber },
                supplierInvoiceDate = draft.supplierInvoiceDate.ifBlank { qr.date },
                scannedTotal = draft.scannedTotal ?: qr.total,
                scannedVatTotal = draft.scannedVatTotal ?: qr.vat,
            )
        }.onSuccess { draft ->
            val recorded = InvoiceMemory.byNumber(draft.supplierInvoiceNo, draft.supplier, existingInvoices)
            if (recorded != null) known.value = recorded to draft else onParsed(draft)
            waitClear.value = true
        }.onFailure {
            error.value = it.message ?: "تعذرت قراءة الفاتورة."
        }
        updateScanStep(step, 0)
        processing.value = false
        if (deleteWhenDone) file.delete()
    }
}
