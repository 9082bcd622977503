/*
 * Turns inventory category restores, category deletes and spreadsheet workbook saves into queued
 * "FeatureOperation" entries, each built by featureOperationPayload and keyed by a record code.
 * Restores and saves first check their input, then hand the operation to enqueueBatchAndSync or
 * enqueueAndSync with a stable idempotency key. A delete holds the repository lock while it checks
 * the local snapshot and moves the record to trash. It then persists and tries a network sync.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.InventoryCategory
import com.pelbevex.erp.data.model.SpreadsheetWorkbook
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part 24 of 44 of the NativeSyncRepository class. The part covers the
// inventory category restore and delete operations and the spreadsheet workbook save.
// Members from other parts that this code uses:
//   private fun featureOperationPayload(featureKey: String, operationType: String, fields: JSONObject, referenceNo: String): JSONObject
//   private fun moveToTrashLocked(entityType: String, entityId: String, deletePayload: JSONObject)
//   private suspend fun enqueueAndSync(tenant: String, entityType: String, entityId: String, operationType: String, payload: JSONObject, stableIdempotencyKey: String): NativeErpSnapshot
//   private suspend fun enqueueBatchAndSync(tenant: String, specs: List<OperationSpec>): NativeErpSnapshot
//   private suspend fun syncNetworkLocked()
//   private fun buildSnapshot(online: Boolean, message: String): NativeErpSnapshot
//   private suspend fun bindTenantLocked(tenant: String)
//   suspend fun persistLocked()
class NativeSyncRepository {
    /**
     * The delete path holds this lock across binding the tenant, checking, trashing, persisting
     * and syncing, so the *Locked helpers run in sequence.
     */
    private val gate = Mutex()

    companion object {
        // Math.rint rounds halves to even, so 0.125 becomes 12.5 after scaling, then 12, giving
        // 0.12.
        private fun round2(value: Double): Double = Math.rint(value * 100.0) / 100.0
        private fun round4(value: Double): Double = Math.rint(value * 10000.0) / 10000.0
        // Multiplying milliseconds by 10,000 gives 100-nanosecond ticks, and the constant moves
        // the Unix epoch onto the .NET tick scale.
        private fun dotNetTicksNow(): Long = (System.currentTimeMillis() * 10_000L) + 621_355_968_000_000_000L
    }

    suspend fun restoreInventoryCategories(tenant: String, rows: List<InventoryCategory>): NativeErpSnapshot {
        // An empty list is rejected with IllegalArgumentException before anything is queued.
        require(rows.isNotEmpty()) { "لا يوجد ما يُستعاد." }
        // Each call gets a fresh batch id, so restoring the same code again in a later call
        // produces a new idempotency key.
        val batchId = UUID.randomUUID().toString()
        // Sorting by code fixes the queue order, and each row is forced to an active, visible
        // state before it is queued.
        return enqueueBatchAndSync(tenant, rows.sortedBy { it.code }.map { row ->
            OperationSpec("FeatureOperation", "InventoryCategories:${row.code}", "Upsert",
                featureOperationPayload("تصنيفات الأصناف", "Upsert", row.copy(status = "نشط", isActive = true, isVisible = true).toFields(), row.code),
                "inventory-category-restored:${row.code}:$batchId")
        })
    }

    suspend fun deleteInventoryCategory(tenant: String, category: InventoryCategory): NativeErpSnapshot = gate.withLock {
        bindTenantLocked(tenant)
        // The snapshot is built from local data only, and the flag passed here has no bearing on
        // the checks.
        val current = buildSnapshot(true, "البيانات المحلية")
        // Children are matched by parent code, while products are matched by category name,
        // ignoring case in both checks.
        require(current.inventoryCategories.none { it.parentCode.equals(category.code, true) }) { "لا يمكن حذف فئة تحتوي فئات فرعية." }
        require(current.products.none { it.mainCategory.equals(category.name, true) || it.subCategory.equals(category.name, true) }) {
            "لا يمكن حذف فئة مستخدمة في الأصناف الحالية."
        }
        moveToTrashLocked("FeatureOperation", "InventoryCategories:${category.code}",
            featureOperationPayload("تصنيفات الأصناف", "Delete", category.toFields(), category.code))
        // Persisting before the network call keeps the trashed record even if the sync throws.
        persistLocked()
        // A failed sync is swallowed and only reported as offline in the snapshot, and the second
        // persist saves whatever the sync changed.
        val online = runCatching { syncNetworkLocked(); true }.getOrDefault(false)
        persistLocked()
        buildSnapshot(online, "نُقلت الفئة إلى سلة المهملات ويمكن استعادتها خلال 60 يومًا")
    }

    suspend fun saveSpreadsheetWorkbook(tenant: String, workbook: SpreadsheetWorkbook): NativeErpSnapshot {
        require(workbook.workbookNo.isNotBlank()) { "رقم المصنف مطلوب." }
        require(workbook.name.isNotBlank()) { "اسم المصنف مطلوب." }
        require(workbook.sheets.isNotEmpty()) { "يجب أن يحتوي المصنف على ورقة واحدة على الأقل." }
        // The key includes updatedAt and the sheet count, so resubmitting an unchanged workbook
        // reuses the same key.
        return enqueueAndSync(tenant, "FeatureOperation", "SpreadsheetWorkbooks:${workbook.workbookNo}", "Upsert",
            featureOperationPayload("مصنفات جداول", "Upsert", workbook.toFields(), workbook.workbookNo),
            "spreadsheet:${workbook.workbookNo}:${workbook.updatedAt}:${workbook.sheets.size}")
    }
}
