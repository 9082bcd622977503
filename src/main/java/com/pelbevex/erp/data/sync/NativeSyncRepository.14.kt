/*
 * Deletes warehouses from an insertion-ordered entity map guarded by one mutex, and builds
 * rounded, merged journal lines. A delete binds the tenant, purges expired trash, and moves the
 * warehouse's ids to trash with an operation payload. It then persists, tries a network sync and
 * returns a snapshot.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.AccountRef
import com.pelbevex.erp.data.model.JournalEntryLine
import com.pelbevex.erp.data.model.WarehouseDefinition
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativeSyncRepository {

    /**
     * Held for the whole of each operation so the Locked helpers get exclusive use of entities.
     */
    private val gate = Mutex()

    internal val entities = LinkedHashMap<String, EntityState>()

    suspend fun deleteWarehouse(tenant: String, warehouse: WarehouseDefinition): NativeErpSnapshot = gate.withLock {
        bindTenantLocked(tenant)
        if (purgeExpiredTrashLocked()) persistLocked()
        val payload = featureOperationPayload(
            "المستودعات",
            "Delete",
            warehouse.toFields(),
            warehouse.code
        )
        // With code "W1" and no entityIds this gives "Warehouses:W1" and "InventoryWarehouses:W1";
        // distinct drops a repeated inventory id.
        val ids = warehouse.entityIds.ifEmpty { listOf("Warehouses:${warehouse.code}") }
            .plus("InventoryWarehouses:${warehouse.code}")
            .distinct()
        // The first id is always trashed; the others only if already stored under a
        // FeatureOperation key.
        ids.filter { id -> entities.containsKey(entityKey("FeatureOperation", id)) || id == ids.first() }
            .forEach { id -> moveToTrashLocked("FeatureOperation", id, payload) }
        // Persisting before the sync keeps the local delete if the sync throws.
        persistLocked()
        // A failed network sync still completes the delete locally; the snapshot is then marked offline.
        val synced = runCatching { syncNetworkLocked(); true }.getOrDefault(false)
        persistLocked()
        buildSnapshot(synced, "نُقل المستودع إلى سلة المهملات ويمكن استعادته خلال 60 يومًا")
    }

    private fun newJournalLine(
        account: AccountRef,
        debit: Double,
        credit: Double,
        costCenterCode: String,
        costCenterName: String
    ) = JournalEntryLine(account.code, account.name, round2(debit), round2(credit), costCenterCode, costCenterName)

    private fun balanced(lines: List<JournalEntryLine>): List<JournalEntryLine> {
        // Merges lines by account, side and cost center, e.g. debits 10.25 and 5 become 15.25;
        // lines whose sums are both zero are dropped.
        val result = lines.groupBy { Triple(it.accountCode, it.debit > 0, it.costCenter) }
            .map { (_, group) -> group.first().copy(debit = round2(group.sumOf { it.debit }), credit = round2(group.sumOf { it.credit })) }
            .filter { it.debit > 0.004 || it.credit > 0.004 }
        return result
    }

    companion object {
        // Current time as .NET ticks (100 ns units since 0001-01-01).
        private fun dotNetTicksNow(): Long = System.currentTimeMillis() * 10000L + 621355968000000000L

        /**
         * Rounds half to even: 0.125 gives 12.5 scaled, so 0.12.
         */
        private fun round2(value: Double): Double = Math.rint(value * 100.0) / 100.0

        private fun round4(value: Double): Double = Math.rint(value * 10000.0) / 10000.0
    }

}
