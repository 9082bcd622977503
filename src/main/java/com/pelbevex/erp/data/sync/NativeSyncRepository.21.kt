/*
 * Reverses a posted stock voucher and saves or trashes inventory count documents by turning each
 * change into queued operations that are then synced. Reversal reads the current snapshot, builds
 * opposite inventory movements for each line, adjusts in-memory product balances for receipts and
 * issues, may add a reversing journal entry, and re-saves the voucher with a reversed status.
 * Nothing is enqueued until every check has passed.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.InventoryCountDocument
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine
import java.time.Instant

class NativeSyncRepository {

    /**
     * يُعكس إذن المخزن المُرحّل:
     *   • الإذن يصير «معكوس».
     *   • حركة مخزون عكسية لكل سطر (التحويل = صرف من المخزن المحوَّل إليه + وارد للمخزن الأصلي).
     *   • رصيد الأصناف يُعدَّل مباشرة لأذونات الوارد والصرف.
     *   • إن لم يكن الإذن تحويلاً وكانت قيمته موجبة والجرد مستمراً: قيد عكسي.
     *   • إذن مُفوتر (billedInvoiceNo): يُرفض.
     * كل ذلك عمليات Upsert تُرفع دفعة واحدة.
     */
    suspend fun reverseStockVoucher(tenant: String, voucher: StockVoucher): NativeErpSnapshot {
        // Only a voucher whose status exactly equals the posted value can be reversed. Any other
        // status throws before the snapshot is read.
        if (voucher.status != "مرحّل") {
            throw IllegalArgumentException("لا يُعكس إلا إذن مرحّل.")
        }
        // The snapshot's products and its inventory accounting setting drive the rest of the
        // reversal.
        val current = snapshot(tenant, refresh = false)
        val now = Instant.now()
        // Products are keyed by lowercased code, so line codes match regardless of case. Updated
        // balances collect in this mutable copy.
        val productsByCode = current.products.associateBy { it.code.lowercase() }.toMutableMap()
        val operations = mutableListOf<OperationSpec>()
        // These are the lowercased codes of products whose balance changed. Each gets one product
        // upsert at the end, even when several lines share it.
        val touched = mutableSetOf<String>()

        // الكمية المستلمة إن وُجدت، وإلا الكمية المطلوبة.
        fun effectiveQtyOf(line: StockVoucherLine): Double =
            if (line.receivedQuantity >= 0.0) line.receivedQuantity else line.quantity

        for (line in voucher.lines) {
            when (voucher.kind) {
                "Receipt", "Issue" -> {
                    // A receipt is undone with an issue, and an issue with a receipt. Both use the
                    // voucher's own warehouse and the full ordered quantity.
                    val type = if (voucher.kind == "Receipt") "صرف" else "وارد"
                    val movement = voucherMovement(voucher, line, type, voucher.warehouse, line.quantity, line.unitCost, now, "REV")
                    operations += OperationSpec("InventoryMovement", movement.movementNo, "Upsert", movement.toJson(), "voucher-move:${movement.movementNo}")
                    // If the line's product is missing from the snapshot, its movement is still
                    // queued but no balance changes.
                    val product = productsByCode[line.productCode.lowercase()] ?: continue
                    // الوارد يُخصم من الرصيد، والصرف يُعاد إليه.
                    val signed = if (voucher.kind == "Receipt") -line.quantity else line.quantity
                    // Reversing a receipt of 5 against a balance of 12 leaves 7. Reversing an
                    // issue of 5 gives 17. Later lines for the same product build on this stored
                    // value.
                    productsByCode[product.code.lowercase()] = product.copy(quantity = product.quantity + signed)
                    touched += product.code.lowercase()
                }
                else -> {
                    // Suppose a line received 3 of 4 ordered: the reversal uses 3. A negative
                    // received value such as -1 falls back to 4. A result of zero or less skips
                    // the line.
                    val qty = effectiveQtyOf(line)
                    if (qty <= 0.0) continue
                    // Stock goes back out of the destination warehouse and into the source
                    // warehouse.
                    val outMovement = voucherMovement(voucher, line, "صرف", voucher.toWarehouse, qty, line.unitCost, now, "REVOUT")
                    val inMovement = voucherMovement(voucher, line, "وارد", voucher.warehouse, qty, line.unitCost, now, "REVIN")
                    operations += OperationSpec("InventoryMovement", outMovement.movementNo, "Upsert", outMovement.toJson(), "voucher-move:${outMovement.movementNo}")
                    operations += OperationSpec("InventoryMovement", inMovement.movementNo, "Upsert", inMovement.toJson(), "voucher-move:${inMovement.movementNo}")
                }
            }
        }

        // قيد العكس المحاسبي للإذن المُقوَّم.
        val totalMoves = round2(voucher.total)
        // The journal is reversed only when the voucher is not a transfer, its total rounded to
        // two decimals is positive, and inventory is tracked perpetually.
        if (voucher.kind != "Transfer" && totalMoves > 0.0 && current.inventoryAccounting.perpetual) {
            // إذن مُفوتر لا يُعكس من هنا.
            if (voucher.billedInvoiceNo.isNotBlank()) {
                // Throwing here abandons the whole reversal, including the movements already
                // built, because nothing has been enqueued yet.
                throw IllegalArgumentException(
                    "الإذن مفوتر (${voucher.billedInvoiceNo})؛ اعكس قيد فاتورة المورد أولًا."
                )
            }
            val journal = JournalEntry(
                entryNo = "JRN-V-${voucher.voucherNo}-REV",
                entryDate = now.toString(),
                description = "عكس ${voucher.title} ${voucher.voucherNo}",
                source = "StockVoucher/Compose",
                sourceNo = voucher.voucherNo,
                status = "مرحل",
                lines = voucherJournalLines(current, voucher, reverse = true)
            )
            operations += OperationSpec("JournalEntry", journal.entryNo, "Upsert", journal.toJson(), "voucher-reverse-journal:${voucher.voucherNo}")
        }

        for (code in touched) {
            val product = productsByCode[code] ?: continue
            operations += OperationSpec("Product", product.code, "Upsert", product.toPayload(), "voucher-reverse-product:${voucher.voucherNo}:${product.code}")
        }
        operations += voucherSpec(voucher.copy(status = "معكوس"), "reverse")
        // All operations, ending with the voucher's status change, go out as one batch.
        return enqueueBatchAndSync(tenant, operations)
    }

    /** يُحفظ الجرد كعملية FeatureOperation عبر قائمة الرفع. */
    suspend fun saveInventoryCount(
        tenant: String,
        count: InventoryCountDocument
    ): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "InventoryCounts:${count.countNo}",
        "Upsert",
        featureOperationPayload("الجرد", "Upsert", count.toFields(), count.countNo),
        stableIdempotencyKey = "inventory-count:${count.countNo}:${count.status}:${count.countedLines}:${System.currentTimeMillis()}"
    )

    suspend fun deleteInventoryCount(
        tenant: String,
        count: InventoryCountDocument
    ): NativeErpSnapshot {
        // This is a substring match, so any status containing the posted word blocks deletion.
        if (count.status.contains("مرحل", ignoreCase = true)) {
            throw IllegalArgumentException("لا يمكن حذف جرد مرحل.")
        }
        // The count moves to the trash under the same FeatureOperation key used when it is saved.
        return moveToTrashAndSync(
            tenant,
            "FeatureOperation",
            "InventoryCounts:${count.countNo}",
            "Delete",
            featureOperationPayload("الجرد", "Delete", count.toFields(), count.countNo)
        )
    }

}
