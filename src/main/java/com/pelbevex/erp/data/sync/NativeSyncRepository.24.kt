/*
 * Removes an inventory category and its children in one locked pass, refusing to proceed while any
 * product still names one of them. Categories whose code starts with STORE- are archived through
 * an upsert, others are purged or sent to trash. The pending operations are saved before and after
 * a network sync, and the caller gets a snapshot whose online flag shows whether the sync
 * succeeded.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.InventoryCategory
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part of the NativeSyncRepository class. It holds the suspending removal of inventory
// categories, which records outbox operations, moves or purges trash entries, syncs and builds the result snapshot.
// Members used here but declared elsewhere in the class:
//   private fun featureOperationPayload(featureKey: String, operationType: String, fields: JSONObject, referenceNo: String): JSONObject
//   private fun moveToTrashLocked(entityType: String, entityId: String, deletePayload: JSONObject)
//   private fun createOperation(entityType: String, entityId: String, operationType: String, payload: JSONObject, stableIdempotencyKey: String): SyncOperation
//   private suspend fun syncNetworkLocked()
//   fun applyLocked(operation: SyncOperation)
//   private fun buildSnapshot(online: Boolean, message: String): NativeErpSnapshot
//   private suspend fun bindTenantLocked(tenant: String)
//   suspend fun persistLocked()
//   fun entityKey(type: String, id: String): String
class NativeSyncRepository {
    /**
     * Serializes every call in this section, so the Locked helpers always run while the mutex is
     * held.
     */
    private val gate = Mutex()
    /**
     * Pending operations keyed by operationId, kept in insertion order.
     */
    internal val outbox = LinkedHashMap<String, SyncOperation>()
    /**
     * Restorable deletions keyed by entityKey(type, id).
     */
    internal val trash = LinkedHashMap<String, TrashEntry>()

    companion object {
        // .NET ticks (100 ns units since 0001-01-01) for the current time.
        private fun dotNetTicksNow(): Long = System.currentTimeMillis() * 10000L + 621355968000000000L

        // Math.rint rounds halves to even, so round2(0.125) gives 12.5 → 12 → 0.12, not 0.13.
        private fun round2(value: Double): Double = Math.rint(value * 100.0) / 100.0

        private fun round4(value: Double): Double = Math.rint(value * 10000.0) / 10000.0
    }

        suspend fun removeInventoryCategories(tenant: String, target: InventoryCategory, children: List<InventoryCategory>, permanent: Boolean): NativeErpSnapshot = gate.withLock {
        bindTenantLocked(tenant)
        val local = buildSnapshot(true, "البيانات المحلية")
        // distinctBy keeps the first match, so when a child and the target share a code ignoring
        // case, the child's entry is used.
        val codes = (children + target).distinctBy { it.code.lowercase() }
        // Products are matched by category name, ignoring case, against both the main and the sub
        // category; codes play no part here.
        val linked = local.products.count { product ->
            codes.any {
                product.mainCategory.equals(
                    it.name,
                    true
                ) || product.subCategory.equals(it.name, true)
            }
        }
        // The check throws before anything is changed, so a refused removal leaves the outbox and
        // trash untouched.
        if (linked > 0) {
            throw IllegalArgumentException(
                "لا يمكن الحذف: $linked صنف مرتبط بـ«${target.name}». انقل الأصناف إلى فئة أخرى أو أوقف القسم بدل حذفه."
            )
        }
        // One batchId per call makes each idempotency key unique to this removal yet shared by
        // nothing else in it.
        val batchId = UUID.randomUUID().toString()
        codes.forEach { category ->
            if (category.code.startsWith("STORE-", true)) {
                val archived = category.copy(
                    status = if (permanent) "محذوف نهائيًا" else "محذوف",
                    isActive = false,
                    isVisible = false
                )
                val op = createOperation(
                    "FeatureOperation",
                    "InventoryCategories:${category.code}",
                    "Upsert",
                    featureOperationPayload(
                        "تصنيفات الأصناف",
                        "Upsert",
                        archived.toFields(),
                        category.code
                    ),
                    "inventory-category-removed:${category.code}:$batchId"
                )
                outbox[op.operationId] = op
                applyLocked(op)
            } else if (permanent) {
                // Dropping any existing trash entry first keeps a purged category from being
                // restored later.
                trash.remove(entityKey("FeatureOperation", "InventoryCategories:${category.code}"))
                val op = createOperation(
                    "FeatureOperation",
                    "InventoryCategories:${category.code}",
                    "Delete",
                    featureOperationPayload(
                        "تصنيفات الأصناف",
                        "Delete",
                        category.toFields(),
                        category.code
                    ),
                    "inventory-category-purged:${category.code}:$batchId"
                )
                outbox[op.operationId] = op
                applyLocked(op)
            } else moveToTrashLocked(
                "FeatureOperation",
                "InventoryCategories:${category.code}",
                featureOperationPayload(
                    "تصنيفات الأصناف",
                    "Delete",
                    category.toFields(),
                    category.code
                )
            )
        }
        // Persisting before the sync keeps the local changes if the network call fails;
        // runCatching swallows that failure.
        persistLocked()
        val synced = runCatching { syncNetworkLocked() }.isSuccess
        // The second save records whatever state the sync left behind.
        persistLocked()
        val name = target.name
        // The message depends on permanent and on whether the target is a root section.
        val message = if (permanent)
            if (target.isRoot) "حُذف القسم «$name» وفئاته نهائيًا" else "حُذفت الفئة «$name» نهائيًا"
        else if (target.isRoot) "حُذف القسم «$name» وفئاته، ويمكن استعادته من «المحذوفة»" else "حُذفت الفئة «$name»، ويمكن استعادتها من «المحذوفة»"
        buildSnapshot(synced, message)
    }
}
