/*
 * Validates a stock voucher, then walks its lines by kind (receipt, issue or transfer) against one
 * tenant snapshot. As it goes, it updates an in-memory product map and collects operation specs
 * for movements, an optional journal entry, the changed products and the voucher itself. Every
 * check runs before anything is queued, so a failing line throws and nothing is enqueued. The
 * collected specs go to enqueueBatchAndSync as one batch, and the snapshot it returns is the
 * result.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.StockVoucher
import java.time.Instant
import java.util.Locale

// Posting of a stock voucher: checks the voucher, updates product quantities and costs,
// builds inventory movements and a journal entry, then queues the results for sync.
// Members used here and declared elsewhere in this class:
//   suspend fun snapshot(tenant: String, refresh: Boolean): NativeErpSnapshot
//   private fun outgoingUnitCost(current: NativeErpSnapshot, product: Product, qty: Double): Double
//   private fun voucherSpec(v: StockVoucher, tag: String): OperationSpec
//   private fun voucherMovement(v: StockVoucher, line: StockVoucherLine, type: String, warehouse: String, qty: Double, cost: Double, now: Instant, suffix: String): InventoryMovement
//   private fun voucherJournalLines(current: NativeErpSnapshot, v: StockVoucher, reverse: Boolean): List<JournalEntryLine>
//   private suspend fun enqueueBatchAndSync(tenant: String, specs: List<OperationSpec>): NativeErpSnapshot
class NativeSyncRepository {

    suspend fun postStockVoucher(tenant: String, voucher: StockVoucher, approvedBy: String): NativeErpSnapshot {
        // All three checks throw IllegalArgumentException before the snapshot is read.
        require(voucher.lines.isNotEmpty()) { "أضف صنفًا واحدًا على الأقل." }
        require(voucher.lines.all { it.quantity > 0 }) { "كل الكميات يجب أن تكون أكبر من صفر." }
        require(voucher.isEditable) { "هذا الإذن ${voucher.status}." }

        val current = snapshot(tenant, false)
        val now = Instant.now()
        // Keys are lowercased product codes, so line codes match case-insensitively; if two codes
        // differ only in case, associateBy keeps the last. Changes go into this copy, so a later
        // line for the same product sees the quantity left by an earlier one.
        val products = current.products.associateBy { it.code.lowercase() }.toMutableMap()
        val specs = mutableListOf<OperationSpec>()
        // Insertion-ordered set of product keys changed by receipt or issue lines, so a product
        // that appears on several lines is upserted only once.
        val touched = linkedSetOf<String>()
        // Matched by name or code, ignoring case. When nothing matches, warehouse is null and the
        // balance checks below treat negative stock as not allowed.
        val warehouse = current.warehouses.firstOrNull { it.name.equals(voucher.warehouse, true) || it.code.equals(voucher.warehouse, true) }
        val reason = voucher.reasonInfo
        // سطور الصرف بالتكلفة المستحقة فعليًا
        var postedLines = voucher.lines

        if (voucher.kind == "Receipt") {
            for (line in voucher.lines) {
                val product = products[line.productCode.lowercase()] ?: error("الصنف ${line.productName} غير موجود.")
                val newQty = product.quantity + line.quantity
                // تكلفة متوسطة متحركة عند الاعتماد، إلا مع التكلفة المعيارية
                val standard = current.inventoryAccounting.costingFor(product.mainCategory) == "STANDARD" && product.cost > 0
                // The cost stays unchanged when cost update is off, the line cost is not positive,
                // or standard costing applies; otherwise it becomes a weighted average. Example:
                // 10 on hand at 5 plus 10 received at 7 gives (50 + 70) / 20 = 6.0. With no stock
                // or no prior cost, the line cost is taken as is.
                val newCost = if (!voucher.updateCost || !(line.unitCost > 0) || standard) {
                    product.cost
                } else if (product.quantity > 0 && product.cost > 0) {
                    round4(((product.quantity * product.cost) + (line.quantity * line.unitCost)) / newQty)
                } else {
                    line.unitCost
                }
                products[product.code.lowercase()] = product.copy(quantity = newQty, cost = newCost)
                touched += product.code.lowercase()
                // The movement carries the line's own unit cost, not the averaged product cost.
                val mv = voucherMovement(voucher, line, "وارد", voucher.warehouse, line.quantity, line.unitCost, now, "IN")
                specs += OperationSpec("InventoryMovement", mv.movementNo, "Upsert", mv.toJson(), "voucher-move:${mv.movementNo}")
            }
        } else if (voucher.kind == "Issue") {
            // التكلفة المستحقة تُحسب قبل الخصم
            val postedWithCost = voucher.lines.map { line ->
                val product = products[line.productCode.lowercase()] ?: error("الصنف ${line.productName} غير موجود.")
                // The 0.0001 tolerance lets 4.99995 on hand cover an issue of 5. Because the map
                // accumulates, 10 on hand with two lines of 6 fails on the second line: the first
                // line leaves 4.
                if (!(warehouse?.allowNegative == true) && !(product.quantity + 0.0001 >= line.quantity)) {
                    throw IllegalArgumentException("رصيد «${line.productName}» ${"%.2f".format(Locale.US, product.quantity)} لا يكفي لصرف ${"%.2f".format(Locale.US, line.quantity)}.")
                }
                // A positive manual cost wins. Otherwise outgoingUnitCost is asked before the
                // quantity is reduced, and a non-positive result falls back to the line's cost.
                val unitCost = if (line.costManual && line.unitCost > 0) line.unitCost else outgoingUnitCost(current, product, line.quantity).takeIf { it > 0 } ?: line.unitCost
                products[product.code.lowercase()] = product.copy(quantity = product.quantity - line.quantity)
                touched += product.code.lowercase()
                val mv = voucherMovement(voucher, line, "صرف", voucher.warehouse, line.quantity, unitCost, now, "OUT")
                specs += OperationSpec("InventoryMovement", mv.movementNo, "Upsert", mv.toJson(), "voucher-move:${mv.movementNo}")
                // Each line is returned with the cost actually used, so the journal built from
                // posted values the issue at that cost.
                line.copy(unitCost = unitCost)
            }
            postedLines = postedWithCost
        } else {
            // تحويل بين مستودعين: حركة صرف من المصدر وحركة وارد للوجهة
            require(voucher.toWarehouse.isNotBlank() && !voucher.toWarehouse.equals(voucher.warehouse, true)) { "اختر مستودعين مختلفين." }
            //  - خطوة واحدة: صرف من المصدر + وارد في الوجهة فورًا
            //  - خطوتان: صرف من المصدر فقط
            for (line in voucher.lines) {
                val product = products[line.productCode.lowercase()] ?: error("الصنف ${line.productName} غير موجود.")
                // Same balance check as an issue, but here product quantities are not changed and
                // nothing is added to touched.
                if (!(warehouse?.allowNegative == true) && !(product.quantity + 0.0001 >= line.quantity)) {
                    throw IllegalArgumentException("رصيد «${line.productName}» لا يكفي للتحويل.")
                }
                // Because && binds tighter than ||, the line cost is used when it is manual and
                // positive, or when the product has no positive cost; otherwise the product's
                // current cost is used.
                val unitCost = if (line.costManual && line.unitCost > 0 || !(product.cost > 0)) line.unitCost else product.cost
                val out = voucherMovement(voucher, line, "صرف", voucher.warehouse, line.quantity, unitCost, now, "OUT")
                specs += OperationSpec("InventoryMovement", out.movementNo, "Upsert", out.toJson(), "voucher-move:${out.movementNo}")
                // In two-step mode only the outgoing movement is written here.
                if (!voucher.twoStep) {
                    val inn = voucherMovement(voucher, line, "وارد", voucher.toWarehouse, line.quantity, unitCost, now, "IN")
                    specs += OperationSpec("InventoryMovement", inn.movementNo, "Upsert", inn.toJson(), "voucher-move:${inn.movementNo}")
                }
            }
            // Recomputes each posted line's cost with the same rule the movements used.
            postedLines = voucher.lines.map {
                it.copy(
                    unitCost = if (it.costManual && it.unitCost > 0) it.unitCost else products[it.productCode.lowercase()]?.cost.takeIf { c -> c != null && c > 0 } ?: it.unitCost,
                    // خطوتان: الأرصدة لم تنتقل بعد
                    quantity = if (voucher.twoStep) -1.0 else it.quantity
                )
            }
        }

        // القيد المحاسبي حسب وضع المخزون:
        //  - الدائم: الإثبات لحظي
        //  - الدوري: لا قيد
        // التحويل بلا قيد — نقل داخل الشركة
        val posted = voucher.copy(lines = postedLines)
        val voucherTotal = round2(posted.total)
        // Transfers, non-positive totals and non-perpetual inventory produce no journal entry.
        if (voucher.kind != "Transfer" && voucherTotal > 0 && current.inventoryAccounting.perpetual) {
            // Built from posted, whose lines carry the resolved costs. The entry number comes from
            // the voucher number, so one voucher always maps to the same entry id.
            val journal = JournalEntry(
                "JRN-V-${voucher.voucherNo}",
                now.toString(),
                "${voucher.title} ${voucher.voucherNo} — ${reason.title}${if (voucher.partner.isNotBlank()) " — ${voucher.partner}" else ""}",
                "StockVoucher/Compose",
                voucher.voucherNo,
                "مرحل",
                voucherJournalLines(current, posted, false)
            )
            specs += OperationSpec("JournalEntry", journal.entryNo, "Upsert", journal.toJson(), "voucher-journal:${voucher.voucherNo}")
        }

        // Only products changed by receipt or issue lines are upserted, each with its final
        // quantity and cost after all lines have been applied.
        for (code in touched) {
            products[code]?.let { product ->
                specs += OperationSpec(
                    "Product",
                    product.code,
                    "Upsert",
                    product.toPayload(),
                    "voucher-product:${voucher.voucherNo}:${product.code}"
                )
            }
        }

        // A two-step transfer is left in transit; every other voucher is marked posted.
        val status = if (voucher.kind == "Transfer" && voucher.twoStep) "في الطريق" else "مرحّل"
        // The voucher spec is appended last, after movements, journal and products. A blank
        // approvedBy keeps the voucher's existing approver.
        specs += voucherSpec(
            posted.copy(
                status = status,
                approvedBy = approvedBy.takeIf { it.isNotBlank() } ?: posted.approvedBy,
                approvedAt = now.toString()
            ),
            "post"
        )
        // All specs are sent in a single call, and the snapshot it returns is this method's
        // result.
        return enqueueBatchAndSync(tenant, specs)
    }
}
