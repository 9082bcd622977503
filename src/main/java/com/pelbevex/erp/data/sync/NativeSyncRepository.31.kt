/*
 * Checks chart-of-account edits, journal entries and purchase orders on the device, wraps each one
 * as an operation record, and passes it to the enqueue-and-sync helpers, which return a
 * NativeErpSnapshot. Chart accounts and purchase orders go out as "FeatureOperation" records whose
 * payload comes from featureOperationPayload. Journal entries go out as "JournalEntry" records
 * carrying the entry's own JSON. Every check runs before anything is enqueued, so a failed require
 * throws IllegalArgumentException and nothing is sent. The only state held is the device identity,
 * which goes into the journal idempotency keys.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.data.model.ChartAccount
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.JournalEntryLine
import com.pelbevex.erp.data.model.PurchaseOrderDocument
import java.time.Instant
import kotlin.math.abs
import org.json.JSONObject

class NativeSyncRepository(
    private val device: DeviceIdentity,
) {
    suspend fun saveChartAccount(
        tenant: String,
        account: ChartAccount,
        originalCode: String = account.code,
    ): NativeErpSnapshot {
        // The code and the Arabic name must be non-blank. The parent check below compares codes
        // case-insensitively, so a code of "a100" with a parent of "A100" is rejected.
        require(account.code.isNotBlank()) { "رقم الحساب مطلوب." }
        require(account.arabicName.isNotBlank()) { "الاسم العربي مطلوب." }
        account.parentCode?.let {
            require(!it.equals(account.code, ignoreCase = true)) { "لا يمكن أن يكون الحساب أباً لنفسه." }
        }
        // OriginalCode lets the receiver match a renamed account under its previous code; it
        // defaults to the current code when nothing is renamed.
        val fields = JSONObject().put("OriginalCode", originalCode)
            .put("Code", account.code)
            .put("ArabicName", account.arabicName)
            .put("EnglishName", account.englishName)
            .put("Type", account.type)
            .put("Nature", account.nature)
            .put("ParentCode", account.parentCode ?: "")
            .put("IsPosting", account.isPosting)
            .put("AllowPosting", account.isPosting)
            .put("Balance", account.balance)
            .put("Level", account.level)
            .put("IsGroupAccount", account.isGroupAccount)
            .put("IsActive", account.isActive)
            .put("AccountKind", account.accountType)
            .put("Reconcile", account.reconcile)
            .put("AllowManual", account.allowManual)
            .put("RequireCostCenter", account.requireCostCenter)
            .put("DefaultTax", account.defaultTax)
            .put("Currency", account.currency)
            .put("Tags", account.tags)
            .put("Notes", account.notes)
            .put("Origin", account.origin)
            .put("IsDeleted", account.isDeleted)
        // The entity id is keyed by the new code, so a rename produces a record under the new id.
        return enqueueAndSync(
            tenant = tenant,
            entityType = "FeatureOperation",
            entityId = "ChartOfAccounts:${account.code}",
            operationType = "Upsert",
            payload = featureOperationPayload("دليل الحسابات", "Upsert", fields, account.code),
        )
    }

    /**
     * Deletion is a save of a copy flagged inactive and deleted. The default originalCode of that
     * copy is its own code.
     */
    suspend fun deleteChartAccount(
        tenant: String,
        account: ChartAccount,
    ): NativeErpSnapshot = saveChartAccount(
        tenant = tenant,
        account = account.copy(isActive = false, isDeleted = true),
    )

    suspend fun postJournalEntries(
        tenant: String,
        entries: List<JournalEntry>,
    ): NativeErpSnapshot {
        // An empty list is rejected before any balance check.
        require(entries.isNotEmpty()) { "لا توجد قيود." }
        entries.forEach { entry ->
            val debit = entry.lines.sumOf { it.debit }
            val credit = entry.lines.sumOf { it.credit }
            // The tolerance applies to unrounded sums. For example, a debit of 100.004 against a
            // credit of 100 gives a difference of 0.004, which passes.
            require((debit - credit).let { it < 0.01 && it > -0.01 }) {
                "القيد ${entry.entryNo} غير متوازن."
            }
        }
        val specs = entries.map { entry ->
            OperationSpec(
                entityType = "JournalEntry",
                entityId = entry.entryNo,
                operationType = "Upsert",
                payload = entry.toJson(),
                idempotencyKey = "${device.deviceId}:journal:${entry.entryNo}",
            )
        }
        return enqueueBatchAndSync(tenant, specs)
    }

    suspend fun savePurchaseOrders(
        tenant: String,
        orders: List<PurchaseOrderDocument>,
    ): NativeErpSnapshot {
        require(orders.isNotEmpty()) { "لا توجد أوامر شراء." }
        val specs = orders.map { document ->
            OperationSpec(
                entityType = "FeatureOperation",
                entityId = "PurchaseOrders:${document.orderNo}",
                operationType = "Upsert",
                payload = featureOperationPayload("أوامر الشراء", "Upsert", document.toFields(), document.orderNo),
                idempotencyKey = "purchase-order:${document.orderNo}:plan:${System.currentTimeMillis()}",
            )
        }
        return enqueueBatchAndSync(tenant, specs)
    }

    suspend fun createJournalEntry(
        tenant: String,
        description: String,
        referenceNo: String,
        lines: List<JournalEntryLine>,
        sourceModule: String = "Android/Compose",
    ): Pair<JournalEntry, NativeErpSnapshot> {
        require(description.isNotBlank()) { "وصف القيد مطلوب." }
        require(lines.size >= 2) { "القيد يحتاج سطرين على الأقل." }
        // Each line needs an account, non-negative amounts, and cannot be both debit and credit.
        require(lines.all { it.accountCode.isNotBlank() && it.accountName.isNotBlank() }) { "حدد الحساب لكل سطر." }
        require(lines.all { it.debit >= 0.0 && it.credit >= 0.0 && !(it.debit > 0.0 && it.credit > 0.0) }) {
            "كل سطر يجب أن يكون مدينًا أو دائنًا فقط."
        }
        val debit = round2(lines.sumOf { it.debit })
        val credit = round2(lines.sumOf { it.credit })
        // Totals are rounded before comparison and the debit must be positive. For example, lines
        // of 33.333 and 66.667 round to 33.33 and 66.67, giving 100.0 on each side.
        require(debit > 0 && abs(debit - credit) < 0.005) { "القيد غير متوازن: المدين $debit والدائن $credit." }
        val now = Instant.now()
        val entry = JournalEntry(
            entryNo = newReference("JRN", now),
            entryDate = now.toString(),
            description = description.trim(),
            sourceModule = sourceModule,
            referenceNo = referenceNo.trim(),
            status = "مرحل",
            lines = lines.map { it.copy(debit = round2(it.debit), credit = round2(it.credit)) },
        )
        val snapshot = enqueueAndSync(
            tenant = tenant,
            entityType = "JournalEntry",
            entityId = entry.entryNo,
            operationType = "Upsert",
            payload = entry.toJson(),
            stableIdempotencyKey = "${device.deviceId}:journal:${entry.entryNo}",
        )
        // The caller receives the built entry, including its generated number, together with the
        // snapshot.
        return entry to snapshot
    }

    companion object {
        // Current time as .NET ticks (100 ns units since 0001-01-01).
        private fun dotNetTicksNow(): Long = System.currentTimeMillis() * 10000L + 621355968000000000L

        /**
         * Rounds to two decimals using Math.rint. For example, 12.3456 becomes 1234.56, then 1235,
         * then 12.35.
         */
        private fun round2(value: Double): Double = Math.rint(value * 100.0) / 100.0

        private fun round4(value: Double): Double = Math.rint(value * 10000.0) / 10000.0
    }
}
