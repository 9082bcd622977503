/*
 * Keeps an in-memory outbox of sync operations and a trash of deleted entries, both in
 * insertion-ordered maps. Expired trash entries become Delete operations that are queued in the
 * outbox and passed to applyLocked, then dropped from the trash. Display metadata for trash
 * entries is built from their stored JSON payloads. A single-operation sync delegates to the batch
 * path, and companion helpers give tick timestamps and rounding.
 */
package com.pelbevex.erp.data.sync

import org.json.JSONObject

class NativeSyncRepository {
    private val outbox = linkedMapOf<String, SyncOperation>()
    private val trash = linkedMapOf<String, TrashEntry>()

    /**
     * Returns true only when at least one entry expired, so callers can tell whether the outbox or
     * trash changed.
     */
    private fun purgeExpiredTrashLocked(): Boolean {
        val now = System.currentTimeMillis()
        // Trash entries are kept for 60 days before being permanently deleted.
        val expired = trash.values.filter { now - it.deletedAtEpochMs >= 5_184_000_000L }
        if (expired.isEmpty()) return false
        expired.forEach { entry ->
            val operation = createOperation(
                entityType = entry.entityType,
                entityId = entry.entityId,
                operationType = "Delete",
                payload = runCatching { JSONObject(entry.deletePayloadJson) }.getOrDefault(JSONObject()),
                stableIdempotencyKey = "trash-expire:${entry.key}:${entry.deletedAtEpochMs}"
            )
            outbox[operation.operationId] = operation
            applyLocked(operation)
            trash.remove(entry.key)
        }
        return true
    }

    private fun trashDisplayMetadata(
        entityType: String,
        entityId: String,
        restorePayloadJson: String,
        deletePayload: JSONObject
    ): Pair<String, String> {
        // The restore payload wins; if it does not parse, the delete payload is used instead.
        val data = runCatching { JSONObject(restorePayloadJson) }.getOrNull() ?: deletePayload
        val defaultCategory = "بيانات التطبيق"
        if (entityType == "FeatureOperation") {
            val category = data.optString("featureKey").takeIf { it.isNotBlank() } ?: defaultCategory
            val fields = data.optJSONObject("fields") ?: JSONObject()
            // Takes the first non-blank field in this order, then referenceNo, then the text after
            // the first colon of entityId, or the whole id when it has no colon, so "Sales:42"
            // gives "42".
            val title = listOf(
                "arabicName", "name", "title", "projectName", "productName", "employeeName",
                "deviceName", "documentType", "meetingTitle", "customerName", "supplierName",
                "description", "referenceNo", "code", "number"
            ).firstNotNullOfOrNull { key -> fields.optString(key).takeIf(String::isNotBlank) }
                ?: data.optString("referenceNo").takeIf(String::isNotBlank)
                ?: entityId.substringAfter(':', entityId)
            return category to title
        }
        val category = when (entityType) {
            "Customer" -> "العملاء"
            "Supplier" -> "الموردون"
            "Product" -> "الأصناف"
            "SalesInvoice" -> "الفواتير"
            "PurchaseInvoice" -> "المشتريات"
            "SalesReturn" -> "مردودات المبيعات"
            "InventoryMovement" -> "حركات المخزون"
            "JournalEntry" -> "القيود المحاسبية"
            "HrEmployee" -> "الموظفون"
            else -> defaultCategory
        }
        // Unknown entity types keep the default category, and the title falls back to the raw
        // entityId.
        val title = listOf("arabicName", "name", "fullName", "invoiceNo", "code", "movementNo", "entryNo")
            .firstNotNullOfOrNull { key -> data.optString(key).takeIf(String::isNotBlank) }
            ?: entityId
        return category to title
    }

    /**
     * Wraps one spec in a single-element list; with no idempotency key given, null is passed
     * along.
     */
    private suspend fun enqueueAndSync(
        tenant: String,
        entityType: String,
        entityId: String,
        operationType: String,
        body: JSONObject,
        stableIdempotencyKey: String? = null
    ): NativeErpSnapshot = enqueueBatchAndSync(
        tenant = tenant,
        specs = listOf(OperationSpec(entityType, entityId, operationType, body, stableIdempotencyKey))
    )

    companion object {
        // Current time as .NET ticks (100 ns units since 0001-01-01).
        private fun dotNetTicksNow(): Long =
            System.currentTimeMillis() * 10000L + 621355968000000000L

        // Math.rint rounds halves to even, so round2(0.125) gives 12.5 → 12.0 → 0.12.
        private fun round2(value: Double): Double = Math.rint(value * 100.0) / 100.0

        private fun round4(value: Double): Double = Math.rint(value * 10000.0) / 10000.0
    }
}
