package com.pelbevex.erp.domain.sourcing

/**
 * A single product offer from one supplier: everything sourcing-related
 * known about one product from that supplier, in one place.
 */
data class SourcingOffer(
    val supplierKey: String,
    val productKey: String,
    val productName: String,
    val productCode: String = "",
    val brand: String = "",
    val unit: String = "",
    val currency: String = "SAR",
    // Main price (range low/high when the supplier quotes a range).
    val priceFrom: Double,
    val priceTo: Double = 0.0,
    // Quantity tiers: (size, price) pairs.
    val tiers: List<Pair<Double, Double>> = emptyList(),
    // Sale mode and retail / deal prices.
    val saleMode: String = "wholesale",
    val retailPrice: Double = 0.0,
    val dealPrice: Double = 0.0,
    val dealActive: Boolean = false,
    // Availability & capabilities.
    val minOrder: Double = 1.0,
    val leadDays: Int = -1,        // -1 = not set
    val stock: Double = -1.0,      // -1 = not set
    val readyToShip: Boolean = false,
    val sampleAvailable: Boolean = false,
    val warranty: String = "",
    val incoterm: String = "",
    val origin: String = "",
    val priceDate: String = "",    // last price update date
)
