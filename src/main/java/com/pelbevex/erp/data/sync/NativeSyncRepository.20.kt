/*
 * Receives an in-transit stock transfer into its destination warehouse and allows partial receipt.
 * Each voucher line's received quantity is clamped, an inbound movement is queued for what
 * arrived, and the product's quantity is lowered by any shortfall. The shortfall's cost is summed
 * and, when nonzero, booked as a journal entry. All operations, ending with the voucher itself,
 * are collected into one list and handed to enqueueBatchAndSync.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.AccountRole
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine
import java.time.Instant

class NativeSyncRepository {

    /**
     * يستقبل تحويلاً مخزنياً في الطريق مع السماح بالاستلام الجزئي وإثبات الفقد كمياً ومحاسبياً.
     */
    suspend fun receiveStockTransfer(
        tenant: String,
        voucher: StockVoucher,
        received: Map<String, Double>
    ): NativeErpSnapshot {
        require(voucher.kind == "Transfer" && voucher.status == "في الطريق") { "هذا التحويل ليس في الطريق." }
        val snapshot = snapshot(tenant, false)
        val now = Instant.now()
        val operations = mutableListOf<OperationSpec>()
        var lostValue = 0.0
        val postedLines = mutableListOf<StockVoucherLine>()
        // A missing product code means the full line quantity arrived; values are clamped to
        // 0..quantity. Example: quantity 10, received 7 gives a movement of 7, a loss of 3, and a
        // posted line of 7.
        voucher.lines.forEach { line ->
            // الكمية المستلمة الافتراضية هي كامل كمية السطر
            val receivedQty = (received[line.productCode] ?: line.quantity)
                .coerceIn(0.0, line.quantity)
            if (receivedQty > 0.0) {
                val movement = voucherMovement(voucher, line, "وارد", voucher.toWarehouse, receivedQty, line.unitCost, now, "IN")
                operations += OperationSpec("InventoryMovement", movement.movementNo, "Upsert", movement.toJson(), "voucher-move:${movement.movementNo}")
            }
            val lost = line.quantity - receivedQty
            // The 0.0001 tolerance ignores tiny floating-point leftovers from the subtraction.
            if (lost > 0.0001) {
                lostValue += line.unitCost * lost
                // Products are matched case-insensitively. With no match the stock correction is
                // skipped, but the loss still counts toward lostValue.
                snapshot.products.firstOrNull { it.code.equals(line.productCode, true) }?.let { product ->
                    val corrected = product.copy(quantity = product.quantity - lost)
                    operations += OperationSpec("Product", product.code, "Upsert", corrected.toPayload(), "voucher-short:${voucher.voucherNo}:${product.code}")
                }
            }
            postedLines += line.copy(quantity = receivedQty)
        }
        lostValue = round2(lostValue)
        if (lostValue > 0.0) {
            val config = snapshot.inventoryAccounting
            // Scrap is debited and inventory credited by the same amount, so the entry balances.
            val lossEntry = JournalEntry(
                entryNo = "JRN-V-${voucher.voucherNo}-LOSS",
                date = now.toString(),
                memo = "فقد أثناء النقل — ${voucher.voucherNo}",
                sourceType = "StockVoucher/Compose",
                sourceNo = voucher.voucherNo,
                status = "مرحل",
                lines = listOf(
                    jl(config.account(AccountRole.SCRAP), lostValue, 0.0, "تحويل مخزني", voucher.voucherNo),
                    jl(config.account(AccountRole.INVENTORY), 0.0, lostValue, "تحويل مخزني", voucher.voucherNo)
                )
            )
            operations += OperationSpec("JournalEntry", lossEntry.entryNo, "Upsert", lossEntry.toJson(), "voucher-loss:${voucher.voucherNo}")
        }
        // The voucher is posted with the received quantities (postedLines), not the shipped ones.
        operations += voucherSpec(voucher.copy(status = "مرحّل", lines = postedLines), "receive")
        return enqueueBatchAndSync(tenant, operations)
    }

    companion object {
        /**
         * Rounds to two decimals, for example 7.456 → 745.6 → 746 → 7.46.
         */
        private fun round2(value: Double): Double = kotlin.math.round(value * 100.0) / 100.0
    }
}
