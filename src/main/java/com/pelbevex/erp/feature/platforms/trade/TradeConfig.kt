/*
 * Holds the trade marketplace settings: landed-cost rates (freight by mode, insurance, duty, VAT,
 * fees), market access switches, trust and contact display, and storefront layout. Lookups fall
 * back to built-in defaults so callers get a value for known keys. liveBanners filters banners
 * against the current date on every read.
 */
package com.pelbevex.erp.feature.platforms.trade

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class TradeConfig(
    val landedEnabled: Boolean = true,
    /** Freight rate by mode. */
    val freight: Map<String, Double> = mapOf(
        "sea" to 0.35, "land" to 0.60, "rail" to 0.50, "air" to 5.0, "express" to 8.0
    ),
    val freightDefaultMode: String = "sea",
    val minFreight: Double = 0.0,
    val insurancePercent: Double = 0.5,
    val dutyPercent: Double = 5.0,
    val vatPercent: Double = 15.0,
    val clearanceFee: Double = 0.0,
    val handlingPercent: Double = 0.0,
    val buyerCanEdit: Boolean = true,
    val landedNote: String = "تقدير استرشادي؛ الأسعار النهائية من عروض الشحن والتخليص.",
    // ── Market controls ──
    val marketOpen: Boolean = true,
    val closedMessage: String = "السوق متوقف مؤقتًا للصيانة.",
    val verifiedOnlyToSell: Boolean = false,
    val verifiedOnlyToQuote: Boolean = false,
    val cartEnabled: Boolean = true,
    val samplesEnabled: Boolean = true,
    val retailEnabled: Boolean = true,
    val inquiryOpensRfq: Boolean = true,
    val rfqDeadlineDays: Int = 14,
    val compareMax: Int = 4,
    // ── Trust / promises ──
    val showTrust: Boolean = true,
    val showResponseTime: Boolean = true,
    val showPromises: Boolean = true,
    val supportPhone: String = "",
    val supportEmail: String = "",
    val supportWhatsapp: String = "",
    val terms: String = "",
    val accentColor: String = "#CF8E0A",
    val announcement: String = "",
    val announcementColor: String = "#0369A1",
    // ── Storefront layout ──
    val sections: List<TradeMarketSection> = DefaultTradeSections,
    val banners: List<TradeMarketBanner> = emptyList(),
    val featuredProducts: List<String> = emptyList(),
    val featuredTitle: String = "مختارات EXAMPLECO",
    val featuredSuppliers: List<String> = emptyList(),
    val hiddenCategories: List<String> = emptyList(),
) {
    // An unknown mode falls back to the configured "sea" rate, then to 0.35 if the map has no sea
    // entry, so freightRate("boat") with defaults gives 0.35.
    fun freightRate(mode: String) = freight[mode] ?: freight["sea"] ?: 0.35

    // Configured sections win. Otherwise the key is looked up in a fresh default list, and a key
    // missing there too makes first() throw NoSuchElementException.
    fun section(key: String) = sections.firstOrNull { it.key == key }
        ?: DefaultTradeSections.first { it.key == key }

    // Follows section(), so an unknown key throws rather than returning false.
    fun shows(key: String) = section(key).visible

    /** Only banners whose end date hasn't passed. */
    val liveBanners: List<TradeMarketBanner> get() {
        // Recomputed on each access. Locale.US keeps the digits ASCII so the string comparison
        // below works.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // A banner whose until value is shorter than 10 characters, including an empty one, never
        // expires. Otherwise its first 10 characters are compared as text with today's date, which
        // matches date order for yyyy-MM-dd. Because the comparison is >=, a banner ending today
        // stays live.
        return banners.filter { it.until.length < 10 || it.until.take(10) >= today }
    }
}
