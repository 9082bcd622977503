/*
 * Wraps a synced product record and its optional company record in a read-only view for display
 * and pricing, turning text fields into typed values with defaults. Every property except tiers
 * rereads the record on each access, and both unitPriceFor and priceRange combine deal, retail and
 * tier prices drawn from it.
 */
package com.pelbevex.erp.feature.platforms.trade

import com.pelbevex.erp.data.model.SyncedRecord

class TradeItem(
    val record: SyncedRecord,
    val company: SyncedRecord?,
    val trust: TrustScore
) {
    /**
     * Parsed once at construction, so it does not follow later reads of the record; the tier
     * lookup in unitPriceFor assumes ascending fromQuantity.
     */
    val tiers: List<PriceTier> = parseTiers(record.get("Tiers"))

    val key: String get() = record.key
    val name: String get() = record.get("Name").ifBlank { record.get("Code") }
    val currency: String get() = record.get("Currency").ifBlank { "" }
    val minOrder: Double get() = record.number("MinOrder").coerceAtLeast(1.0)
    val saleMode: String get() = record.get("SaleMode").ifBlank { "wholesale" }
    val sellsRetail: Boolean get() = saleMode == "retail" || saleMode == "both"
    val retailPrice: Double get() = record.number("RetailPrice")
    /**
     * Needs a positive DealPrice and a ten-character DealUntil prefix not earlier than today; the
     * string comparison follows date order only for a fixed-width layout.
     */
    val hasDeal: Boolean get() = record.number("DealPrice") > 0 && record.get("DealUntil").take(10).let { it.length == 10 && it >= today }
    val readyToShip: Boolean get() = record.bool("ReadyToShip")
    val sample: Boolean get() = record.bool("SampleAvailable")
    val stock: Double get() = record.get("Stock").toDoubleOrNull() ?: -1.0
    val leadDays: Int get() = record.int("LeadDays")
    val verified: Boolean get() = company?.get("Status") == "verified"
    val supplierName: String get() = company?.get("Name") ?: ""
    val country: String get() = record.get("Origin").ifBlank { company?.get("Country").orEmpty() }
    val thumbs: List<String> get() = record.get("Thumbs").split(*charArrayOf()).filter { it.length > 32 }
    val customizations: List<String> get() = record.get("Customization").split(*charArrayOf()).map { it.trim() }.filter { it.isNotBlank() }
    val variantList: List<String> get() = record.get("Variants").split(*charArrayOf()).flatMap { v ->
        v.substringAfter(':', v).split(*charArrayOf()).map { it.trim() }.filter { it.isNotBlank() }
    }.distinct()

    /**
     * Example with no deal, MinOrder 10, SaleMode both, RetailPrice 5 and tiers from 10 at 4 and
     * from 50 at 3: quantity 3 gives 5, quantity 20 gives 4 and quantity 60 gives 3.
     */
    fun unitPriceFor(quantity: Double): Double = when {
        hasDeal -> record.number("DealPrice")                         // Active deal always wins
        else -> {
            val baseFrom = if (record.number("PriceFrom") > 0) record.number("PriceFrom") else record.number("PriceTo")
            when {
                saleMode == "retail" -> if (retailPrice > 0) retailPrice else record.number("PriceFrom")
                quantity < minOrder && sellsRetail && retailPrice > 0 -> retailPrice
                else -> tiers.lastOrNull { it.fromQuantity <= quantity }?.unitPrice ?: baseFrom
            }
        }
    }

    val priceRange: Pair<Double, Double>
        get() {
            val all = buildList {
                if (record.number("PriceFrom") > 0) add(record.number("PriceFrom"))
                if (record.number("PriceTo") > 0) add(record.number("PriceTo"))
                addAll(tiers.map { it.unitPrice })
                if (sellsRetail && retailPrice > 0) add(retailPrice)
                if (hasDeal) add(record.number("DealPrice"))
            }
            // When no price is positive and there are no tiers, the range is 0.0 to 0.0.
            return (all.minOrNull() ?: 0.0) to (all.maxOrNull() ?: 0.0)
        }
}
