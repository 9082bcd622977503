/*
 * Keeps a local replica of synced entities and exchanges operations with the sync gateway. The
 * outbox is pushed in batches: accepted or conflicting operations leave the outbox, and rejected
 * ones move to the rejected outbox. Pulled pages go through applyLocked, which keeps only the
 * newest version of each entity. For invoices, returns and movements, applyLocked then adjusts the
 * stored product quantity through a derived product state. syncToken is shared by push and pull,
 * and pull advances it page by page.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.data.model.InventoryMovement
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.model.SalesInvoice
import com.pelbevex.erp.data.model.SalesReturn
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class NativeSyncRepository(
    private val device: DeviceIdentity,
    private val syncGateway: AndroidSyncApiGateway
) {
    /**
     * Pull cursor sent with every push and pull; null until the first pull page stores one.
     */
    private var syncToken: String? = null
    /**
     * Latest known state per entityKey, replaced only by a higher entityVersion.
     */
    private val entities = linkedMapOf<String, EntityState>()
    /**
     * Linked map, so take(250) always sends the oldest pending operations first.
     */
    private val outbox = linkedMapOf<String, SyncOperation>()
    /**
     * Operations the server refused, keyed by operationId, with the reason and any retry group.
     */
    private val rejectedOutbox = linkedMapOf<String, BlockedSyncOperation>()

    // Pushes the outbox in batches of 250 and keeps going while receipts settle operations.
    private suspend fun flushOutboxLocked() {
        if (outbox.isEmpty()) return
        var batch = outbox.values.take(250)
        var response = syncGateway.push(
            device.deviceId,
            syncToken,
            JSONArray().apply { batch.forEach { operation -> put(operation.toJson()) } }
        )

        // The loop ends when a round settles nothing, which prevents re-pushing the same unsettled
        // batch. It also ends when the outbox is empty. For example, 600 fully accepted operations
        // go out as 250, 250 and 100.
        while (true) {
            val receipts = response.optJSONArray("receipts") ?: JSONArray()
            val accepted = linkedSetOf<String>()
            for (index in 0 until receipts.length()) {
                val receipt = receipts.getJSONObject(index)
                val operationId = receipt.optString("operationId")
                val status = receipt.optString("status")
                // A Conflict receipt counts as settled, so the operation leaves the outbox without
                // being kept anywhere.
                if (receipt.optBoolean("accepted", false) || status.equals("Conflict", ignoreCase = true)) {
                    accepted += operationId
                } else if (status.equals("PermissionDenied", ignoreCase = true) ||
                    status.equals("PermissionDeniedBatch", ignoreCase = true) ||
                    status.equals("InvalidOperation", ignoreCase = true) ||
                    status.equals("UnsupportedOperation", ignoreCase = true) ||
                    status.equals("TenantScopeDenied", ignoreCase = true)
                ) {
                    // A receipt for an operation that is not in this batch is ignored.
                    val operation = batch.firstOrNull { it.operationId == operationId } ?: continue
                    // optString yields the text "null" for a JSON null, so that text and blanks
                    // fall back to the status.
                    val reason = receipt.optString("error").takeIf { it.isNotBlank() && it != "null" } ?: status
                    val retryGroupId = receipt.optString("retryGroupId").takeIf { it.isNotBlank() && it != "null" }
                    val memberIds = receipt.optJSONArray("retryGroupOperationIds")
                    // Without a group list, only the named operation is blocked. Listed members
                    // are blocked only if they are in the current batch.
                    val dependent = if (memberIds == null) {
                        listOf(operation)
                    } else {
                        buildList {
                            for (memberIndex in 0 until memberIds.length()) {
                                val memberId = memberIds.optString(memberIndex)
                                batch.firstOrNull { it.operationId == memberId }?.let { add(it) }
                            }
                        }
                    }
                    dependent.forEach { dependentOperation ->
                        rejectedOutbox[dependentOperation.operationId] = BlockedSyncOperation(dependentOperation, reason, retryGroupId)
                    }
                    accepted += operationId
                    dependent.forEach { dependentOperation -> accepted += dependentOperation.operationId }
                }
            }
            // Operations with any other status stay queued for a later flush.
            accepted.forEach { outbox.remove(it) }
            if (accepted.isEmpty() || outbox.isEmpty()) break
            batch = outbox.values.take(250)
            response = syncGateway.push(
                device.deviceId,
                syncToken,
                JSONArray().apply { batch.forEach { operation -> put(operation.toJson()) } }
            )
        }
    }

    // Pulls remote operations page by page, acknowledging each applied page; returns the touched entity keys.
    private suspend fun pullLocked(): Set<String> {
        val changedKeys = linkedSetOf<String>()
        var hasMore = true
        var cursor = syncToken
        while (hasMore) {
            val response = syncGateway.pull(device.deviceId, cursor, 250)
            val operations = response.optJSONArray("operations") ?: JSONArray()
            val appliedIds = JSONArray()
            for (index in 0 until operations.length()) {
                val incoming = SyncOperation.fromJson(operations.getJSONObject(index))
                changedKeys += entityKey(incoming.entityType, incoming.entityId)
                applyLocked(incoming)
                appliedIds.put(incoming.operationId)
            }
            // If the response has no token, the cursor is kept. A first pull with a null cursor
            // stores an empty string.
            val next = response.optString("nextSyncToken", cursor ?: "")
            // Pages with no operations are not acknowledged, but the token still advances.
            if (appliedIds.length() > 0) {
                syncGateway.acknowledge(device.deviceId, next, appliedIds)
            }
            cursor = next
            // Stored after every page, so pages already applied are not pulled again if a later
            // page fails.
            syncToken = next
            hasMore = response.optBoolean("hasMore", false)
        }
        return changedKeys
    }

    fun applyLocked(operation: SyncOperation) {
        val key = entityKey(operation.entityType, operation.entityId)
        val current = entities[key]?.operation
        // An equal version is ignored, so replaying an operation has no effect.
        if (current != null && current.entityVersion >= operation.entityVersion) return
        entities[key] = EntityState(operation)
        invalidateProjectionLocked()
        // A Delete is stored as the entity state but never changes stock.
        if (!operation.operationType.equals("Delete", ignoreCase = true)) {
            applyLegacyStockEffectLocked(operation)
        }
    }

    private fun applyLegacyStockEffectLocked(operation: SyncOperation) {
        // A payload that fails to parse leaves quantities unchanged, while the entity state stays
        // updated.
        runCatching {
            when (operation.entityType) {
                "SalesReturn" -> SalesReturn.fromPayload(JSONObject(operation.payloadJson)).lines.forEach { line ->
                    deriveProductQuantityLocked(operation, line.productCode, line.quantity)
                }
                "InventoryMovement" -> {
                    val movement = InventoryMovement.fromPayload(JSONObject(operation.payloadJson))
                    // Issue movements ("\u0635\u0631\u0641") take stock out.
                    val delta = if (movement.movementType.contains("\u0635\u0631\u0641", ignoreCase = true)) {
                        -movement.quantity
                    } else {
                        movement.quantity
                    }
                    deriveProductQuantityLocked(operation, movement.productCode, delta)
                }
                "SalesInvoice" -> SalesInvoice.fromPayload(JSONObject(operation.payloadJson)).lines.forEach { line ->
                    deriveProductQuantityLocked(operation, line.productCode, -line.quantity)
                }
                "PurchaseInvoice" -> PurchaseInvoice.fromPayload(JSONObject(operation.payloadJson)).lines.forEach { line ->
                    deriveProductQuantityLocked(operation, line.productCode, line.quantity)
                }
                else -> Unit
            }
        }
    }

    private fun deriveProductQuantityLocked(source: SyncOperation, productCode: String, delta: Double) {
        if (productCode.isBlank()) return
        val key = entityKey("Product", productCode)
        val current = entities[key]?.operation ?: return
        // The product must exist, be undeleted and be older than the source operation. For
        // example, product version 3 with quantity 10 and a SalesInvoice version 5 selling 2 gives
        // quantity 8 at version 5.
        if (current.operationType.equals("Delete", ignoreCase = true) || current.entityVersion >= source.entityVersion) return
        val product = runCatching { Product.fromPayload(JSONObject(current.payloadJson)) }.getOrNull() ?: return
        val updated = product.copy(quantity = product.quantity + delta)
        // The derived state takes the source's version, so this source cannot apply to the same
        // product state twice. A newer product operation replaces it.
        entities[key] = EntityState(
            current.copy(
                operationId = "derived-${source.operationId}-$productCode",
                idempotencyKey = "derived:${source.operationId}:$productCode",
                entityVersion = source.entityVersion,
                payloadJson = updated.toPayload().toString(),
                occurredAt = source.occurredAt,
                sourceDeviceId = source.sourceDeviceId,
                causationId = source.operationId
            )
        )
        invalidateProjectionLocked()
    }

    private fun stableHrCode(prefix: String, value: String): String {
        val normalized = value.trim().lowercase(Locale.ROOT)
        // The code is the unsigned hex form of the hash of the trimmed, lowercased text. For
        // example, " A " normalizes to "a", which hashes to 97, giving "61".
        val hash = normalized.hashCode().toUInt().toString(16).uppercase(Locale.ROOT)
        return "$prefix-$hash"
    }

    companion object {
        /**
         * Milliseconds times 10,000 give 100-nanosecond ticks, and the constant shifts them from
         * the Unix epoch to the .NET tick origin.
         */
        private fun dotNetTicksNow(): Long = System.currentTimeMillis() * 10_000L + 621_355_968_000_000_000L

        /**
         * Math.rint rounds halves to even. For example, 12.3456 becomes 1234.56, then 1235, then
         * 12.35.
         */
        private fun round2(value: Double): Double = Math.rint(value * 100.0) / 100.0

        /**
         * Same rounding to four places. For example, 0.123456 becomes 1234.56, then 1235, then
         * 0.1235.
         */
        private fun round4(value: Double): Double = Math.rint(value * 10_000.0) / 10_000.0
    }
}
