/*
 * Saves, batch-imports and deletes products for a tenant by queuing Product operations and
 * returning the resulting NativeErpSnapshot. New products are written to the catalog with zero
 * quantity, and any positive opening quantity on an inventory-tracked item is then posted as a
 * draft opening Receipt stock voucher. Existing products, matched by code without regard to case,
 * keep their stored quantity. The save must finish first, because the voucher number and warehouse
 * are taken from the snapshot that the save returns.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine
import com.pelbevex.erp.data.model.salesWarehouse
import java.time.LocalDate
import java.util.Locale
import org.json.JSONObject

class NativeSyncRepository(
) {
    suspend fun saveProduct(
        tenant: String,
        product: Product,
    ): NativeErpSnapshot {
        val currentState = snapshot(tenant, false)
        val existing = currentState.products.firstOrNull { it.code.equals(product.code, ignoreCase = true) }
        if (existing != null) {
            // Existing products keep their stored quantity.
            return enqueueAndSync(
                tenant,
                "Product",
                product.code,
                "Upsert",
                product.copy(quantity = existing.quantity).toPayload(),
            )
        }
        // This check runs only for new products; an existing product's quantity is replaced by the
        // stored one instead.
        require(product.quantity >= 0.0) { "الكمية الافتتاحية لا تكون سالبة." }
        // The catalog row starts at zero so that the opening stock is counted once, through the
        // voucher.
        val catalogProduct = product.copy(quantity = 0.0)
        val savedState = enqueueAndSync(
            tenant,
            "Product",
            product.code,
            "Upsert",
            catalogProduct.toPayload(),
        )
        // A quantity of 5 with trackInventory true posts a voucher line of 5, while a quantity of
        // 0 or an untracked item returns the saved state as is.
        val openingItems = listOf(product).filter { it.trackInventory && it.quantity > 0.0 }
        if (openingItems.isEmpty()) return savedState
        val afterOpening = postOpeningVoucher(tenant, savedState, openingItems)
        return afterOpening
    }

    private suspend fun postOpeningVoucher(
        tenant: String,
        currentState: NativeErpSnapshot,
        items: List<Product>,
    ): NativeErpSnapshot {
        // The first non-blank createdBy serves as both the voucher's responsible person and the
        // posting actor.
        val actor = items.asSequence().map { it.createdBy }.firstOrNull { it.isNotBlank() }.orEmpty()
        val voucherNo = nextStockVoucherNo("Receipt", currentState.stockVouchers)
        // Falls back to a fixed default name when no sales warehouse is found or its name is
        // blank.
        val warehouse = salesWarehouse(currentState.warehouses)?.name?.takeIf { it.isNotBlank() } ?: "المستودع الرئيسي"
        val voucher = StockVoucher(
            no = voucherNo,
            type = "Receipt",
            date = LocalDate.now().toString(),
            status = "مسودة",
            documentState = "opening",
            warehouse = warehouse,
            partyName = if (items.size == 1) "رصيد افتتاحي عند إنشاء الصنف" else "أرصدة افتتاحية لأصناف مستوردة",
            responsible = actor,
            items = items.map {
                // The name falls back from Arabic to English to the code, the unit defaults to a
                // fixed unit, and a negative cost becomes 0.
                StockVoucherLine(
                    productCode = it.code,
                    productName = it.arabicName.ifBlank { it.englishName }.ifBlank { it.code },
                    unit = it.unit.ifBlank { "حبة" },
                    quantity = it.quantity,
                    cost = it.cost.coerceAtLeast(0.0),
                )
            },
        )
        val result = postStockVoucher(tenant, voucher, actor)
        return result
    }

    suspend fun saveProductsBatch(
        tenant: String,
        products: List<Product>,
    ): NativeErpSnapshot {
        // Duplicate codes keep the last product, so "AB1" followed by " ab1" keeps the second.
        val deduped = products.associateBy { it.code.trim().lowercase(Locale.ROOT) }
        deduped.values.forEach { product -> require(product.code.isNotBlank()) { "كود الصنف مطلوب للاستيراد." } }
        require(deduped.isNotEmpty()) { "لا توجد أصناف جديدة أو معدلة للاستيراد." }

        val currentState = snapshot(tenant, false)
        val existingByCode = currentState.products.associateBy { it.code.trim().lowercase(Locale.ROOT) }
        // Opening balances apply only to codes not already in the snapshot, the same rule that
        // saveProduct uses.
        val openingItems = deduped.entries
            .filter { !existingByCode.containsKey(it.key) && it.value.trackInventory && it.value.quantity > 0.0 }
            .map { it.value }
        val operations = deduped.entries.map { (code, product) ->
            val existing = existingByCode[code]
            val payloadProduct = if (existing != null) product.copy(quantity = existing.quantity) else product.copy(quantity = 0.0)
            OperationSpec(
                "Product",
                product.code,
                "Upsert",
                payloadProduct.toPayload(),
            )
        }
        // All upserts go in one batch, so a single voucher then covers every new tracked item.
        val savedState = enqueueBatchAndSync(tenant, operations)
        if (openingItems.isEmpty()) return savedState
        val afterOpening = postOpeningVoucher(tenant, savedState, openingItems)
        return afterOpening
    }

    suspend fun deleteProduct(
        tenant: String,
        product: Product,
    ): NativeErpSnapshot {
        val result = moveToTrashAndSync(
            tenant,
            "Product",
            product.code,
            "Delete",
            JSONObject().put("code", product.code),
        )
        return result
    }
}
