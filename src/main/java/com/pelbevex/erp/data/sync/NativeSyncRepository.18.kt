/*
 * Turns stock vouchers into sync requests, inventory movements and journal lines. Saving requires
 * a voucher number and sends a single save spec through enqueueBatchAndSync. Deleting requires an
 * editable voucher and passes a FeatureOperation record keyed "StockVouchers:<voucherNo>" to
 * moveToTrashAndSync. Journal lines take account rules and product costing from the current
 * snapshot, choose an offset account from the voucher reason, and post every voucher line in
 * either the incoming or the outgoing direction.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.InventoryAccountingSettings
import com.pelbevex.erp.data.model.InventoryMovement
import com.pelbevex.erp.data.model.JournalEntryLine
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine
import java.time.Instant

class NativeSyncRepository {

    suspend fun saveStockVoucher(tenant: String, voucher: StockVoucher): NativeErpSnapshot {
        // A blank voucher number fails here with IllegalArgumentException before anything is
        // queued.
        require(voucher.voucherNo.isNotBlank()) { "رقم الإذن مطلوب." }
        return enqueueBatchAndSync(tenant, listOf(voucherSpec(voucher, "save")))
    }

    suspend fun deleteStockVoucher(tenant: String, voucher: StockVoucher): NativeErpSnapshot {
        require(voucher.isEditable) { "لا يُحذف إذن مرحّل؛ اعكسه بدل ذلك." }
        return moveToTrashAndSync(
            tenant,
            "FeatureOperation",
            "StockVouchers:${voucher.voucherNo}",
            "Delete",
            featureOperationPayload("أذونات المخزون", "Delete", voucher.toFields(), voucher.voucherNo)
        )
    }

    /**
     * The id joins voucher number, product code and role, and replaces every character outside
     * letters, digits, underscore and hyphen with a hyphen, so "V/1", "P 2", "in" gives
     * "V-1-P-2-in". A blank warehouse falls back to a fixed default name.
     */
    private fun voucherMovement(
        voucher: StockVoucher,
        line: StockVoucherLine,
        type: String,
        warehouse: String,
        quantity: Double,
        unitCost: Double,
        now: Instant,
        role: String
    ): InventoryMovement = InventoryMovement(
        id = "${voucher.voucherNo}-${line.productCode}-$role".replace(Regex("[^A-Za-z0-9_-]"), "-"),
        timestamp = now.toString(),
        type = type,
        productCode = line.productCode,
        productName = line.productName,
        warehouse = warehouse.ifBlank { "المستودع الرئيسي" },
        quantity = quantity,
        unitCost = unitCost,
        total = round2(quantity * unitCost),
        reference = voucher.voucherNo,
        status = "مكتمل"
    )

    /**
     * The reasons purchase, adjust-in/out, damaged/expired and supplier-return map to configured
     * account roles. Any other reason uses the account code and name carried on
     * voucher.reasonInfo.
     */
    private fun reasonAccount(rules: InventoryAccountingSettings, voucher: StockVoucher): com.pelbevex.erp.data.model.AccountRef =
        when (voucher.reason) {
            "purchase" -> rules.account(com.pelbevex.erp.data.model.AccountRole.RECEIVED_NOT_BILLED)
            "adjust-in", "adjust-out" -> rules.account(com.pelbevex.erp.data.model.AccountRole.ADJUSTMENTS)
            "damaged", "expired" -> rules.account(com.pelbevex.erp.data.model.AccountRole.SCRAP)
            "supplier-return" -> rules.account(com.pelbevex.erp.data.model.AccountRole.PAYABLE)
            else -> com.pelbevex.erp.data.model.AccountRef(voucher.reasonInfo.accountCode, voucher.reasonInfo.accountName)
        }

    private fun voucherJournalLines(
        current: NativeErpSnapshot,
        voucher: StockVoucher,
        reverse: Boolean
    ): List<JournalEntryLine> {
        val rules = current.inventoryAccounting
        // Product codes match case-insensitively. A line with no matching product gets
        // inventoryFor(null) and never uses a standard cost.
        val productsByCode = current.products.associateBy { it.code.lowercase() }
        // A receipt posts as incoming and any other kind as outgoing. reverse flips the direction,
        // so a reversal mirrors the original entries.
        val isIncoming = (voucher.kind == "Receipt") != reverse
        val reasonAccount = reasonAccount(rules, voucher)
        return balanced(buildList {
            voucher.lines.forEach { line ->
                val product = productsByCode[line.productCode.lowercase()]
                val inventoryAccount = rules.inventoryFor(product?.mainCategory)
                val invoiceAmount = line.quantity * line.unitCost
                // Receipts of standard-costed products are stocked at the standard cost;
                // the difference to the invoice amount goes to the price difference account.
                val standardCost = if (
                    voucher.kind == "Receipt" &&
                    product != null &&
                    rules.costingFor(product.mainCategory) == "STANDARD" &&
                    product.cost > 0
                ) product.cost else -1.0
                // Only receipts of STANDARD-costed products with a positive cost use the standard
                // cost. For 10 units invoiced at 12 with a standard cost of 10, stock is 100,
                // invoice is 120 and the variance is 20.
                val stockAmount = if (standardCost > 0) line.quantity * standardCost else invoiceAmount
                val varianceAmount = invoiceAmount - stockAmount
                // Incoming debits inventory at the stock amount, posts the variance to price
                // difference, and credits the reason account with the invoice amount. In the
                // example above this is 100 + 20 against 120. Variances within ±0.004 add no line.
                if (isIncoming) {
                    this += jl(inventoryAccount, stockAmount, 0.0, voucher.title, voucher.voucherNo)
                    if (varianceAmount > 0.004) this += jl(rules.account(com.pelbevex.erp.data.model.AccountRole.PRICE_DIFFERENCE), varianceAmount, 0.0, voucher.title, voucher.voucherNo)
                    if (varianceAmount < -0.004) this += jl(rules.account(com.pelbevex.erp.data.model.AccountRole.PRICE_DIFFERENCE), 0.0, -varianceAmount, voucher.title, voucher.voucherNo)
                    this += jl(reasonAccount, 0.0, invoiceAmount, voucher.title, voucher.voucherNo)
                } else {
                    // Outgoing posts the same three amounts on the opposite sides, so a reversed
                    // receipt exactly offsets its original posting.
                    this += jl(reasonAccount, invoiceAmount, 0.0, voucher.title, voucher.voucherNo)
                    if (varianceAmount > 0.004) this += jl(rules.account(com.pelbevex.erp.data.model.AccountRole.PRICE_DIFFERENCE), 0.0, varianceAmount, voucher.title, voucher.voucherNo)
                    if (varianceAmount < -0.004) this += jl(rules.account(com.pelbevex.erp.data.model.AccountRole.PRICE_DIFFERENCE), -varianceAmount, 0.0, voucher.title, voucher.voucherNo)
                    this += jl(inventoryAccount, 0.0, stockAmount, voucher.title, voucher.voucherNo)
                }
            }
        })
    }

}
