/*
 * Tenant-bound local store that trashes units and upserts warehouses as feature-operation
 * entities, then attempts a network sync. Unit deletion runs under the mutex, binds the tenant,
 * purges expired trash, trashes ids, persists and reports whether sync succeeded in its snapshot.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.UnitDefinition
import com.pelbevex.erp.data.model.WarehouseDefinition
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativeSyncRepository {
    /**
     * Serialises access to entities; the helpers ending in Locked are called only while it is
     * held.
     */
    private val gate = Mutex()
    internal val entities = linkedMapOf<String, EntityState>()

    companion object {
        // Milliseconds times 10,000 gives 100-nanosecond ticks, then a fixed offset is added.
        private fun dotNetTicksNow(): Long = System.currentTimeMillis() * 10_000L + 621_355_968_000_000_000L
        // kotlin.math.round rounds halves to even, so an exact half rounds to the even neighbour;
        // 1.236 becomes 1.24.
        private fun round2(value: Double): Double = kotlin.math.round(value * 100.0) / 100.0
        private fun round4(value: Double): Double = kotlin.math.round(value * 10_000.0) / 10_000.0
    }

    suspend fun deleteUnit(tenant: String, unit: UnitDefinition): NativeErpSnapshot = gate.withLock {
        bindTenantLocked(tenant)
        if (purgeExpiredTrashLocked()) persistLocked()
        val deletePayload = featureOperationPayload("الوحدات", "Delete", unit.toFields(), unit.code)
        // With no entityIds and code KG this yields Units:KG then InventoryUnits:KG; distinct
        // drops a repeated alias.
        val candidateIds = (unit.entityIds.ifEmpty { listOf("Units:${unit.code}") } + listOf("InventoryUnits:${unit.code}")).distinct()
        // The primary id is always trashed; aliases only when they are actually stored.
        val idsToTrash = candidateIds.filter { entities.containsKey(entityKey("FeatureOperation", it)) || it == candidateIds.first() }
        idsToTrash.forEach { entityId ->
            moveToTrashLocked("FeatureOperation", entityId, deletePayload)
        }
        persistLocked()
        // A sync failure is caught and only clears the online flag; persisting before and after
        // keeps the trash move either way.
        val online = runCatching { syncNetworkLocked() }.isSuccess
        persistLocked()
        buildSnapshot(online, "نُقلت الوحدة إلى سلة المهملات ويمكن استعادتها خلال 60 يومًا")
    }

    /**
     * Prefers an InventoryWarehouses id (any case), then any stored id, then one built from the
     * code.
     */
    private fun warehouseEntityId(warehouse: WarehouseDefinition): String =
        warehouse.entityIds.firstOrNull { it.startsWith("InventoryWarehouses:", ignoreCase = true) }
            ?: warehouse.entityIds.firstOrNull()
            ?: "InventoryWarehouses:${warehouse.code}"

    suspend fun saveWarehouse(tenant: String, warehouse: WarehouseDefinition): NativeErpSnapshot =
        saveWarehouses(tenant, listOf(warehouse))

    suspend fun saveWarehouses(tenant: String, warehouses: List<WarehouseDefinition>): NativeErpSnapshot {
        // One command id is shared by the batch; each key also carries the warehouse code.
        val commandId = UUID.randomUUID().toString()
        val specs = warehouses.map { w ->
            OperationSpec(
                "FeatureOperation",
                warehouseEntityId(w),
                "Upsert",
                featureOperationPayload("المستودعات", "Upsert", w.toFields(), w.code),
                "warehouse:${w.code}:$commandId"
            )
        }
        return enqueueBatchAndSync(tenant, specs)
    }

}
