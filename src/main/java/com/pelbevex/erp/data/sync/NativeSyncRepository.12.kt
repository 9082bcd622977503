/*
 * Records a purchase return against an existing purchase invoice, and saves unit definitions, by
 * building operation specs that are queued and synced for one tenant. createPurchaseReturn reads
 * one snapshot and checks the requested quantities against that invoice and earlier returns. It
 * then builds a single batch: the return document, an inventory movement and a product update for
 * each line, and a journal entry. Every spec carries an idempotency key, and the unit saves add
 * the current time to their keys.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.CommercialLine
import com.pelbevex.erp.data.model.InventoryMovement
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.JournalEntryLine
import com.pelbevex.erp.data.model.PurchaseReturnDocument
import com.pelbevex.erp.data.model.UnitDefinition
import java.time.Instant

class NativeSyncRepository(
) {
    suspend fun createPurchaseReturn(
        tenant: String,
        originalInvoiceNo: String,
        returnQuantities: Map<String, Double>,
        reason: String,
        warehouse: String,
    ): Pair<PurchaseReturnDocument, NativeErpSnapshot> {
        // All checks below run against this one snapshot, and nothing is re-read before the batch
        // is queued.
        val current = snapshot(tenant, false)
        // The invoice number is matched case-insensitively and the first match wins. If nothing
        // matches, error throws IllegalStateException.
        val invoice = current.purchaseInvoices.firstOrNull { it.invoiceNo.equals(originalInvoiceNo, true) }
            ?: error("لم يتم العثور على فاتورة الشراء الأصلية.")
        val requestedLines = returnQuantities
            .filterValues { it > 0.0001 }
        require(requestedLines.isNotEmpty()) { "حدد كمية مرتجعة واحدة على الأقل." }
        val previousReturns = current.purchaseReturns.filter {
            it.originalInvoiceNo.equals(invoice.invoiceNo, true)
        }
        // Only invoice lines are mapped, so requested codes that are not on the invoice are
        // skipped without error. If every code is skipped, the check after this block rejects the
        // return.
        val returnLines = invoice.lines.mapNotNull { line ->
            val requested = requestedLines[line.productCode] ?: return@mapNotNull null
            // Quantity of this product already returned against the same invoice
            val alreadyReturned = previousReturns.flatMap { it.lines }
                .filter { it.productCode.equals(line.productCode, true) }
                .sumOf { it.quantity }
            // For example, 10 invoiced and 4 already returned leaves 6. A request of 6.00005
            // passes because of the tolerance, but 6.1 fails the requirement.
            val available = (line.quantity - alreadyReturned).coerceAtLeast(0.0)
            require(requested <= available + 0.0001) {
                "كمية المرتجع للصنف ${line.productName} تتجاوز المتاح (${round2(available)})."
            }
            // The return line is priced at the invoice's unit cost, with the sixth value set to
            // zero and the invoice's VAT rate kept.
            CommercialLine(line.productCode, line.productName, line.unit, requested, line.unitCost, 0.0, line.vatRate)
        }
        require(returnLines.isNotEmpty()) { "لا توجد بنود صالحة للمرتجع." }
        val returnNo = nextPurchaseReturnCode(current.purchaseReturns)
        val document = PurchaseReturnDocument(
            returnNo = returnNo,
            returnDate = Instant.now().toString(),
            supplierCode = invoice.supplierCode,
            supplierName = invoice.supplierName,
            originalInvoiceNo = invoice.invoiceNo,
            reason = reason.ifBlank { "مرتجع مشتريات" },
            status = "مرحل",
            lines = returnLines,
        )
        val specs = ArrayList<OperationSpec>()
        // The document spec goes first, and its key ties together the return number, the invoice
        // and the total.
        specs.add(OperationSpec(
            "FeatureOperation",
            "PurchaseReturns:${document.returnNo}",
            "Upsert",
            featureOperationPayload("مردودات المشتريات", "Upsert", document.toFields(), document.returnNo),
            "purchase-return:${document.returnNo}:${invoice.invoiceNo}:${document.total}",
        ))
        returnLines.forEachIndexed { index, line ->
            val product = current.products.firstOrNull { it.code.equals(line.productCode, true) }
                ?: error("الصنف ${line.productCode} غير موجود في المخزون المحلي.")
            // Stock on hand must cover the returned quantity, within the same 0.0001 tolerance.
            require(product.quantity + 0.0001 >= line.quantity) {
                "الرصيد الحالي للصنف ${line.productName} لا يكفي لإرجاع ${round2(line.quantity)}."
            }
            // For example, the second line of return R gets movement number PRT-R-2.
            val movementNo = "PRT-${document.returnNo}-${index + 1}"
            // Quantity and cost are negative because stock leaves the warehouse. For example, 3
            // units at 12.5 give quantity -3 and totalCost -37.5.
            val movement = InventoryMovement(
                movementNo = movementNo,
                movementDate = document.returnDate,
                movementType = "مرتجع مشتريات",
                productCode = line.productCode,
                productName = line.productName,
                warehouse = warehouse,
                quantity = -line.quantity,
                unitCost = line.unitPrice,
                totalCost = -round2(line.quantity * line.unitPrice),
                source = document.returnNo,
                status = "مرحل",
            )
            specs.add(OperationSpec(
                "InventoryMovement",
                movementNo,
                "Upsert",
                movement.toJson(),
                "purchase-return-movement:${document.returnNo}:${line.productCode}",
            ))
            // The product payload carries the new absolute quantity worked out from the snapshot,
            // not a delta.
            specs.add(OperationSpec(
                "Product",
                product.code,
                "Upsert",
                product.copy(quantity = product.quantity - line.quantity).toPayload(),
                "purchase-return-product:${document.returnNo}:${product.code}",
            ))
        }
        // The first line puts the full document total in the first amount column. Subtotal and any
        // VAT go in the second column.
        val journalLines = ArrayList<JournalEntryLine>()
        journalLines.add(JournalEntryLine(
            "2010",
            "الموردون",
            document.total,
            0.0,
            "المشتريات",
            document.returnNo,
        ))
        journalLines.add(JournalEntryLine(
            "1100",
            "المخزون",
            0.0,
            document.subtotal,
            "المشتريات",
            document.returnNo,
        ))
        // The VAT line is added only when the return's VAT exceeds the tolerance.
        if (document.vatTotal > 0.0001) {
            journalLines.add(JournalEntryLine(
                "2031",
                "ضريبة القيمة المضافة - مدخلات",
                0.0,
                document.vatTotal,
                "المشتريات",
                document.returnNo,
            ))
        }
        val journal = JournalEntry(
            entryNo = "JRN-${document.returnNo}",
            entryDate = document.returnDate,
            description = "ترحيل مرتجع مشتريات ${document.returnNo}",
            source = "Purchases/Compose",
            referenceNo = document.returnNo,
            status = "مرحل",
            lines = journalLines,
        )
        specs.add(OperationSpec(
            "JournalEntry",
            journal.entryNo,
            "Upsert",
            journal.toJson(),
            "purchase-return-journal:${document.returnNo}",
        ))
        // All specs go through one batch call, in this order: document, then a movement and
        // product update for each line, then the journal.
        return document to enqueueBatchAndSync(tenant, specs)
    }

    /**
     * The first id prefixed "InventoryUnits:" (in any case) is preferred, then any first id, and
     * finally an id built from the unit code.
     */
    private fun unitEntityId(unit: UnitDefinition): String {
        return unit.entityIds.firstOrNull { it.startsWith("InventoryUnits:", true) }
            ?: unit.entityIds.firstOrNull()
            ?: "InventoryUnits:${unit.code}"
    }

    suspend fun saveUnit(tenant: String, unit: UnitDefinition): NativeErpSnapshot = enqueueAndSync(
        tenant = tenant,
        entityType = "FeatureOperation",
        entityId = unitEntityId(unit),
        operationType = "Upsert",
        payload = featureOperationPayload("الوحدات", "Upsert", unit.toFields(), referenceNo = unit.code),
        stableIdempotencyKey = "unit:${unit.code}:${unit.arabicName}:${unit.symbol}:${unit.baseUnitCode}:${unit.conversionFactor}:${unit.unitType}:${unit.status}:${System.currentTimeMillis()}",
    )

    /**
     * This batch key leaves out symbol, unitType and status, which the single-unit key includes.
     */
    suspend fun saveUnits(tenant: String, units: List<UnitDefinition>): NativeErpSnapshot =
        enqueueBatchAndSync(tenant, units.map { unit ->
            OperationSpec(
                entityType = "FeatureOperation",
                entityId = unitEntityId(unit),
                operationType = "Upsert",
                payload = featureOperationPayload("الوحدات", "Upsert", unit.toFields(), referenceNo = unit.code),
                idempotencyKey = "unit:${unit.code}:${unit.arabicName}:${unit.baseUnitCode}:${unit.conversionFactor}:${System.currentTimeMillis()}",
            )
        })

}
