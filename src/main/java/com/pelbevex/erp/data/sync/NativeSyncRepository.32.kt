/*
 * Builds double-entry journal entries for cash vouchers and period closings, validates them, and
 * passes each one to enqueueAndSync with a JSON payload and an idempotency key. Each call returns
 * the entry together with the resulting NativeErpSnapshot. A voucher takes its cash account from
 * the caller, else from the tenant's snapshot, else a fixed default. The repository also proposes
 * the next free code for products, customers, suppliers, employees and HR branches, departments
 * and positions.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.data.model.AccountRole
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.HrBranchRecord
import com.pelbevex.erp.data.model.HrDepartmentRecord
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.data.model.HrPositionRecord
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.JournalEntryLine
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.Supplier
import java.time.Instant
import kotlin.math.abs

class NativeSyncRepository(
    private val device: DeviceIdentity
) {
    suspend fun createVoucher(
        tenant: String,
        voucherType: String,
        amount: Double,
        counterpartCode: String,
        counterpartName: String,
        description: String,
        costCenter: String,
        cashAccount: Pair<String, String>?
    ): Pair<JournalEntry, NativeErpSnapshot> {
        // Each require throws IllegalArgumentException with its message, so nothing is enqueued
        // for a zero, negative or NaN amount, a blank counterpart or a blank description.
        require(amount > 0.0) { "مبلغ السند يجب أن يكون أكبر من صفر." }
        require(counterpartCode.isNotBlank() && counterpartName.isNotBlank()) { "حدد الحساب المقابل." }
        require(description.isNotBlank()) { "بيان السند مطلوب." }

        val now = Instant.now()
        // Any voucher type containing قبض is treated as a receipt. Every other type, a blank one
        // included, becomes a payment and gets the PAY reference prefix.
        val receipt = voucherType.contains("قبض", ignoreCase = true)
        val reference = newReference(if (receipt) "RCV" else "PAY", now)
        // The cash account is chosen in this order: the explicit pair, then the CASH-role account
        // in the tenant's cached snapshot, then 1010 as the last resort.
        val cash = cashAccount
            ?: peekSnapshot(tenant)?.inventoryAccounting?.account(AccountRole.CASH)?.let { it.code to it.name }
            ?: "1010" to "الصندوق / البنك"
        // A receipt debits cash and credits the counterpart, while a payment debits the
        // counterpart and credits cash. Both lines carry the same rounded amount, so the entry
        // always balances; for example, 99.999 becomes 100.0 on each side. A blank cost center
        // falls back to the same default on both lines.
        val entry = if (receipt) {
            JournalEntry(
                entryNo = "JRN-$reference",
                entryDate = now.toString(),
                description = description.trim(),
                sourceKey = "Vouchers/Compose",
                reference = reference,
                stage = "مرحل",
                lines = listOf(
                    JournalEntryLine(cash.first, cash.second, round2(amount), 0.0, costCenter.ifBlank { "الخزينة" }, description.trim()),
                    JournalEntryLine(counterpartCode.trim(), counterpartName.trim(), 0.0, round2(amount), costCenter.ifBlank { "الخزينة" }, description.trim())
                )
            )
        } else {
            JournalEntry(
                entryNo = "JRN-$reference",
                entryDate = now.toString(),
                description = description.trim(),
                sourceKey = "Vouchers/Compose",
                reference = reference,
                stage = "مرحل",
                lines = listOf(
                    JournalEntryLine(counterpartCode.trim(), counterpartName.trim(), round2(amount), 0.0, costCenter.ifBlank { "الخزينة" }, description.trim()),
                    JournalEntryLine(cash.first, cash.second, 0.0, round2(amount), costCenter.ifBlank { "الخزينة" }, description.trim())
                )
            )
        }
        // The idempotency key pairs the device id with the time-based reference. A retry of this
        // one voucher reuses its key, while a new call gets a new one.
        return entry to enqueueAndSync(
            tenant = tenant,
            entityType = "JournalEntry",
            entityId = entry.entryNo,
            operationType = "Upsert",
            payload = entry.toJson(),
            stableIdempotencyKey = "${device.deviceId}:voucher:$reference"
        )
    }

    suspend fun postPeriodClosing(
        tenant: String,
        periodKey: String,
        lines: List<JournalEntryLine>
    ): Pair<JournalEntry, NativeErpSnapshot> {
        // Rejects any period not shaped as four digits, a dash and two digits, such as 2024-3.
        require(periodKey.matches(Regex("\\d{4}-\\d{2}"))) { "الفترة يجب أن تكون بصيغة YYYY-MM." }
        require(lines.size >= 2) { "لا توجد أرصدة كافية لإنشاء قيد الإقفال." }
        val debit = round2(lines.sumOf { it.debit })
        val credit = round2(lines.sumOf { it.credit })
        // Totals are rounded before they are compared, so debits of 100.00 and credits of 100.004
        // both become 100.0 and pass. A zero debit side is rejected.
        require(debit > 0.0 && abs(debit - credit) < 0.005) { "قيد الإقفال غير متوازن." }
        val entry = JournalEntry(
            entryNo = "JRN-CLOSE-$periodKey",
            entryDate = Instant.now().toString(),
            description = "قيد إقفال نتائج الفترة $periodKey",
            sourceKey = "AccountingClosing/Compose",
            reference = "CLOSE-$periodKey",
            stage = "مرحل",
            lines = lines.map { it.copy(debit = round2(it.debit), credit = round2(it.credit)) }
        )
        // The entry number and the key depend only on the period, not on the device. Posting the
        // same period again therefore upserts the same entry instead of adding a second one.
        return entry to enqueueAndSync(
            tenant = tenant,
            entityType = "JournalEntry",
            entityId = entry.entryNo,
            operationType = "Upsert",
            payload = entry.toJson(),
            stableIdempotencyKey = "closing:$periodKey"
        )
    }

    fun nextProductCode(products: List<Product>): String {
        return nextCode(products.map { it.code }, "ITM")
    }

    fun nextCustomerCode(customers: List<Customer>): String {
        // Customer codes are "عميل-" plus the number padded to 4 digits, e.g. عميل-0001.
        // Counting starts after the current customer count and skips codes already in use.
        val used = customers.map { it.code.trim() }.toHashSet()
        // For example, three customers that include عميل-0004 give the candidate 0004, which is
        // taken, so عميل-0005 is returned. The loop always ends because the used set is finite,
        // and past 9999 the numbers simply grow beyond four digits.
        var next = customers.size + 1
        while (true) {
            val candidate = "عميل-" + next.toString().padStart(4, '0')
            if (!used.contains(candidate)) return candidate
            next++
        }
    }

    fun nextSupplierCode(suppliers: List<Supplier>): String {
        return nextCode(suppliers.map { it.code }, "SUP")
    }

    fun nextEmployeeCode(employees: List<HrEmployee>): String {
        return nextCode(employees.map { it.employeeNo }, "EMP")
    }

    fun nextHrBranchCode(rows: List<HrBranchRecord>): String {
        return nextCode(rows.map { it.branchCode }, "BR")
    }

    fun nextHrDepartmentCode(rows: List<HrDepartmentRecord>): String {
        return nextCode(rows.map { it.departmentCode }, "DEP")
    }

    fun nextHrPositionCode(rows: List<HrPositionRecord>): String {
        return nextCode(rows.map { it.positionCode }, "POS")
    }

    companion object {
        /**
         * kotlin.math.round rounds ties to the even integer, so an exact half-cent goes to the
         * even cent.
         */
        private fun round2(value: Double): Double = kotlin.math.round(value * 100.0) / 100.0
        private fun round4(value: Double): Double = kotlin.math.round(value * 10_000.0) / 10_000.0

        // .NET DateTime ticks (100 ns units since 0001-01-01) for the current time.
        private fun dotNetTicksNow(): Long {
            val unixMillis = System.currentTimeMillis()
            // Milliseconds times 10,000 gives 100 ns ticks, and the added constant is the tick
            // count from 0001-01-01 to the Unix epoch.
            return unixMillis * 10_000L + 621_355_968_000_000_000L
        }
    }
}
