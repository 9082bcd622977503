/*
 * Values outgoing FIFO stock, saves inventory-accounting settings and POS shifts, and closes
 * shifts with a cash journal. outgoingUnitCost reads only the snapshot passed to it and rebuilds
 * cost layers on every call. closeShift reads a snapshot for account rules, builds balanced
 * journal lines, then queues the journal and the closed shift together in one batch.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.AccountRole
import com.pelbevex.erp.data.model.InventoryAccountingSettings
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.PosShift
import com.pelbevex.erp.data.model.Product
import java.time.Instant
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.min

class NativeSyncRepository {

/* تكلفة الوحدة الصادرة وفق FIFO: تُبنى الطبقات من المشتريات ومرتجعات المبيعات والمبيعات وحركات المخزون مرتبة حسب التاريخ، وما لا تغطيه الطبقات يُقيَّم بتكلفة الصنف. */
    private fun outgoingUnitCost(current: NativeErpSnapshot, product: Product, qty: Double): Double {
        val rules = current.inventoryAccounting
        // Non-FIFO categories and non-positive quantities return the item cost floored at zero;
        // this also keeps the division at the end off a zero qty.
        if (rules.costingFor(product.mainCategory) != "FIFO" || qty <= 0.0) return product.cost.coerceAtLeast(0.0)
        val code = product.code
        val events = mutableListOf<Triple<String, Double, Double>>()
        current.purchaseInvoices.filterNot { it.status.contains("\u0645\u0644\u063a") }.forEach { invoice ->
            val factor = if (invoice.subtotal > 0.0) invoice.expensesTotal / invoice.subtotal else 0.0
            invoice.lines.filter { it.productCode.equals(code, true) }.forEach { events += Triple(invoice.invoiceDate, it.quantity, it.unitCost * (1.0 + factor)) }
        }
        // Returns are not filtered by status and re-enter at the current item cost.
        current.salesReturns.forEach { sr -> sr.lines.filter { it.productCode.equals(code, true) }.forEach { events += Triple(sr.returnDate, it.quantity, product.cost) } }
        // Sales only consume layers, so their price slot is never read.
        current.salesInvoices.filterNot { it.status.contains("\u0645\u0644\u063a") }.forEach { si -> si.lines.filter { it.productCode.equals(code, true) }.forEach { events += Triple(si.invoiceDate, -it.quantity, 0.0) } }
        current.inventoryMovements.filter { it.productCode.equals(code, true) }.forEach { m ->
            val outbound = m.quantity < 0 || m.movementType.contains("\u0635\u0631\u0641") || m.movementType.contains("\u0645\u0631\u062a\u062c\u0639 \u0645\u0634\u062a\u0631\u064a\u0627\u062a")
            events += Triple(m.movementDate, if (outbound) -abs(m.quantity) else abs(m.quantity), abs(m.unitCost))
        }
        val layers = ArrayDeque<DoubleArray>()
        // Dates are compared as strings; sortedBy is stable, so same-date events keep insertion
        // order: purchases, returns, sales, then movements.
        events.sortedBy { it.first }.forEach { (_, q, price) ->
            if (q > 0) layers.addLast(doubleArrayOf(q, price))
            else {
                var remaining = -q
                // Outbound quantity beyond the remaining layers is dropped, so no negative layer
                // is ever created.
                while (remaining > 1e-9 && layers.isNotEmpty()) {
                    val layer = layers.first()
                    val used = min(remaining, layer[0])
                    layer[0] -= used
                    remaining -= used
                    // The 1e-9 tolerance removes layers left with only floating-point residue.
                    if (layer[0] <= 1e-9) layers.removeFirst()
                }
            }
        }
        var need = qty; var total = 0.0
        // The return@forEach just skips later layers; layers are read, not consumed. Example: a
        // layer of 3 at 6 and qty 4 uses 18 from it.
        layers.forEach { layer ->
            if (need <= 1e-9) return@forEach
            val used = min(need, layer[0])
            total += used * layer[1]; need -= used
        }
        // Continuing the example, the uncovered 1 unit at cost 7 gives 25 in total, and 25 / 4 =
        // 6.25.
        if (need > 1e-9) total += product.cost.coerceAtLeast(0.0) * need
        return total / qty
    }

    /**
     * All saves share the key InventoryAccounting:default, and updatedAt is stamped with the
     * current instant.
     */
    suspend fun saveInventoryAccounting(tenant: String, settings: InventoryAccountingSettings): NativeErpSnapshot =
        enqueueAndSync(tenant, "FeatureOperation", "InventoryAccounting:default", "Upsert", featureOperationPayload("\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0645\u062d\u0627\u0633\u0628\u0629 \u0627\u0644\u0645\u062e\u0632\u0648\u0646", "Upsert", settings.copy(updatedAt = Instant.now().toString()).toFields(), "default"), "inventory-accounting:${System.currentTimeMillis()}")

    fun nextShiftNo(rows: List<PosShift>) = nextCode(rows.map { it.shiftNo }, "SHF")
    /**
     * The last argument carries the status and current millis, so each save of the same shift
     * differs.
     */
    suspend fun saveShift(tenant: String, shift: PosShift): NativeErpSnapshot =
        enqueueAndSync(tenant, "FeatureOperation", "PosShifts:${shift.shiftNo}", "Upsert", featureOperationPayload("\u0648\u0631\u062f\u064a\u0627\u062a \u0627\u0644\u0643\u0627\u0634\u064a\u0631", "Upsert", shift.toFields(), shift.shiftNo), "pos-shift:${shift.shiftNo}:${shift.status}:${System.currentTimeMillis()}")

    suspend fun closeShift(tenant: String, shift: PosShift): NativeErpSnapshot {
        val snap = snapshot(tenant, false)
        val rules = snap.inventoryAccounting
        val now = Instant.now().toString()
        val cash = rules.account(AccountRole.CASH)
        val lines = mutableListOf<JournalEntryLine>()
        // Differences within 0.004 of zero post nothing; a diff of -12.5 puts 12.5 on the short
        // account and cash in opposite slots.
        val diff = shift.difference.round2()
        if (diff < -0.004) { lines += jl(rules.account(AccountRole.CASH_SHORT), -diff, 0.0, "\u0627\u0644\u0648\u0631\u062f\u064a\u0627\u062a", shift.shiftNo); lines += jl(cash, 0.0, -diff, "\u0627\u0644\u0648\u0631\u062f\u064a\u0627\u062a", shift.shiftNo) }
        if (diff > 0.004) { lines += jl(cash, diff, 0.0, "\u0627\u0644\u0648\u0631\u062f\u064a\u0627\u062a", shift.shiftNo); lines += jl(rules.account(AccountRole.CASH_OVER), 0.0, diff, "\u0627\u0644\u0648\u0631\u062f\u064a\u0627\u062a", shift.shiftNo) }
        if (shift.deposited > 0.004) {
            lines += jl(rules.account(AccountRole.MAIN_SAFE), shift.deposited, 0.0, "\u0627\u0644\u0648\u0631\u062f\u064a\u0627\u062a", shift.shiftNo)
            lines += jl(cash, 0.0, shift.deposited, "\u0627\u0644\u0648\u0631\u062f\u064a\u0627\u062a", shift.shiftNo)
        }
        // journalNo stays empty when no lines exist, and the closed shift then carries that empty
        // value.
        val specs = mutableListOf<OperationSpec>(); var journalNo = ""
        if (lines.isNotEmpty()) {
            // The number derives only from the shift number, so closing the same shift twice
            // targets the same entry number.
            journalNo = "JRN-SHF-${shift.shiftNo}"
            val entry = JournalEntry(journalNo, now, "\u0625\u063a\u0644\u0627\u0642 \u0648\u0631\u062f\u064a\u0629 ${shift.shiftNo} \u2014 ${shift.cashier}", "Shifts/Compose", shift.shiftNo, "\u0645\u0631\u062d\u0644", lines)
            specs += OperationSpec("JournalEntry", entry.entryNo, "Upsert", entry.toJson(), "shift-journal:${shift.shiftNo}")
        }
        val closed = shift.copy(status = "\u0645\u063a\u0644\u0642\u0629", closedAt = now, journalNo = journalNo)
        specs += OperationSpec("FeatureOperation", "PosShifts:${shift.shiftNo}", "Upsert", featureOperationPayload("\u0648\u0631\u062f\u064a\u0627\u062a \u0627\u0644\u0643\u0627\u0634\u064a\u0631", "Upsert", closed.toFields(), shift.shiftNo), "pos-shift-close:${shift.shiftNo}")
        // The journal spec is added before the shift spec, and both go in one batch call.
        return enqueueBatchAndSync(tenant, specs)
    }

}
