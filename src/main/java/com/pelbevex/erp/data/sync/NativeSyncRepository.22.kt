/*
 * Turns stock counts and import shipments into queued sync operations and returns the snapshot
 * given back by the sync helpers. Posting a count reads the current snapshot, checks the count,
 * then builds operation specs for each line with a difference, covering movements, journal entries
 * and product quantities. A final spec records the count as posted, and all specs go out in one
 * batch call. Import shipments are saved or sent to trash as single feature-operation specs keyed
 * by shipment number.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.AccountRole
import com.pelbevex.erp.data.model.ImportShipment
import com.pelbevex.erp.data.model.InventoryCountDocument
import com.pelbevex.erp.data.model.InventoryMovement
import com.pelbevex.erp.data.model.JournalEntry
import java.time.Instant
import kotlin.math.abs
import org.json.JSONObject

class NativeSyncRepository {

    suspend fun postGlobalInventoryCount(
        tenant: String,
        countNo: String,
        counted: InventoryCountDocument?
    ): NativeErpSnapshot {
        // A non-null counted document is used as given; only when it is null is countNo looked up
        // in the snapshot, matching without regard to case.
        val current = snapshot(tenant, false)
        val count = counted
            ?: current.inventoryCounts.firstOrNull { it.countNo.equals(countNo, ignoreCase = true) }
            ?: error("محضر الجرد غير موجود.")
        // These checks run in order, and any failing require throws IllegalArgumentException
        // before a single spec has been built.
        require(count.isGlobalCount()) {
            "ترحيل الفروقات متاح فقط لجرد إجمالي المخزون لأن عقد الرصيد الحالي ليس موزعًا حسب المستودع."
        }
        require(!count.isPosted()) { "تم ترحيل هذا الجرد مسبقًا." }
        require(!count.isCancelled()) { "هذا الجرد ملغى." }
        require(count.lines.any { it.counted }) { "لم يُعدّ أي صنف بعد." }

        // One timestamp is shared by every movement, journal entry and postedAt, so the whole
        // batch carries one posting time.
        val now = Instant.now().toString()
        val specs = mutableListOf<OperationSpec>()
        // Each counted line with a quantity difference yields a stock movement, an optional
        // journal entry (perpetual accounting only) and an updated product quantity.
        val postedLines = count.lines.map { line ->
            if (!line.counted) return@map line
            // Uncounted lines pass through unchanged. A counted line whose product is missing from
            // the snapshot throws and aborts the whole posting.
            val product = current.products.firstOrNull { it.code.equals(line.productCode, ignoreCase = true) }
                ?: error("الصنف ${line.productName} (${line.productCode}) غير موجود.")
            // The system quantity is refreshed from the product at posting time, and the product
            // cost replaces the line's unit cost only when it is positive.
            val line1 = line.copy(
                systemQuantity = product.quantity,
                unitCost = if (product.cost > 0.0) product.cost else line.unitCost
            )
            val diff = line1.countedQuantity - line1.systemQuantity
            // Differences under 0.0001 count as no change, so counted 10.00005 against system 10
            // builds no specs. The refreshed line is still returned.
            if (!(abs(diff) < 0.0001)) {
                // Any character other than letters, digits, underscore or hyphen becomes a hyphen,
                // so count "A/1" with product "P 2" gives "CNT-A-1-P-2".
                val movementNo = Regex("[^A-Za-z0-9_-]").replace("CNT-${count.countNo}-${line.productCode}", "-")
                // The sign of the difference picks the movement type. For example, system 12 and
                // counted 9 give diff -3, quantity 3, and value equal to unit cost times 3 rounded
                // by round2.
                val type = if (diff < 0.0) "صرف" else "وارد"
                val quantity = abs(diff)
                val value = round2(line1.unitCost * quantity)
                val movement = InventoryMovement(
                    movementNo,
                    now,
                    type,
                    product.code,
                    line.productName,
                    "إجمالي المخزون",
                    quantity,
                    line1.unitCost,
                    value,
                    count.countNo,
                    "مكتمل"
                )
                specs += OperationSpec(
                    "InventoryMovement",
                    movement.movementNo,
                    "Upsert",
                    movement.toJson(),
                    "inventory-count-movement:${count.countNo}:${product.code}"
                )
                // A zero-value difference still gets a movement and a product update but no
                // journal entry.
                if (value > 0.0 && current.inventoryAccounting.perpetual) {
                    val accounting = current.inventoryAccounting
                    // A shortage debits the adjustments account and credits the category's
                    // inventory account, and a surplus swaps the sides. Each entry therefore
                    // balances at value.
                    val journalLines = if (type == "صرف") {
                        listOf(
                            jl(accounting.account(AccountRole.ADJUSTMENTS), value, 0.0, "الجرد", count.countNo),
                            jl(accounting.inventoryFor(product.mainCategory), 0.0, value, "الجرد", count.countNo)
                        )
                    } else {
                        listOf(
                            jl(accounting.inventoryFor(product.mainCategory), value, 0.0, "الجرد", count.countNo),
                            jl(accounting.account(AccountRole.ADJUSTMENTS), 0.0, value, "الجرد", count.countNo)
                        )
                    }
                    // The entry number is derived from movementNo, so each movement has at most
                    // one matching entry.
                    val entry = JournalEntry(
                        "JRN-I-$movementNo",
                        now,
                        "فروقات جرد ${count.countNo} — ${line.productName}",
                        "InventoryCount/Compose",
                        count.countNo,
                        "مرحل",
                        journalLines
                    )
                    specs += OperationSpec(
                        "JournalEntry",
                        entry.entryNo,
                        "Upsert",
                        entry.toJson(),
                        "inventory-count-journal:${count.countNo}:${product.code}"
                    )
                }
                // The product's stored quantity is overwritten with the counted quantity.
                specs += OperationSpec(
                    "Product",
                    product.code,
                    "Upsert",
                    product.copy(quantity = line1.countedQuantity).toPayload(),
                    "inventory-count-product:${count.countNo}:${product.code}"
                )
            }
            line1
        }
        // The posted count keeps every line, uncounted ones included, and its spec is appended
        // after all the line specs.
        val posted = count.copy(status = "مرحل", lines = postedLines, postedAt = now)
        specs += OperationSpec(
            "FeatureOperation",
            "InventoryCounts:${count.countNo}",
            "Upsert",
            featureOperationPayload("الجرد", "Upsert", posted.toFields(), posted.countNo),
            "inventory-count-posted:${count.countNo}"
        )
        return enqueueBatchAndSync(tenant, specs)
    }

    suspend fun saveImportShipment(tenant: String, shipment: ImportShipment): NativeErpSnapshot =
        enqueueAndSync(
            tenant,
            "FeatureOperation",
            "ImportShipments:${shipment.shipmentNo}",
            "Upsert",
            featureOperationPayload("الاستيراد", "Upsert", shipment.toFields(), shipment.shipmentNo),
            "import:${shipment.shipmentNo}:${shipment.supplierCode}:${shipment.landedCost}:${shipment.status}"
        )

    /**
     * Deletion uses the same entity id as saving, with the shipment's current fields in the
     * payload.
     */
    suspend fun deleteImportShipment(tenant: String, shipment: ImportShipment): NativeErpSnapshot =
        moveToTrashAndSync(
            tenant,
            "FeatureOperation",
            "ImportShipments:${shipment.shipmentNo}",
            "Delete",
            featureOperationPayload("الاستيراد", "Delete", shipment.toFields(), shipment.shipmentNo)
        )
}
