/*
 * Holds the settings of an online storefront and converts them to and from a flat JSON field map.
 * `fromFields` reads stored fields with fallbacks, `toFields` writes them back, and `default`
 * builds a starting profile from a company name. Both directions pass colors through
 * `normalizeColor`, so any stored or written color is either a valid uppercase six-digit hex code
 * or the built-in fallback.
 */
package com.pelbevex.erp.data.model

import java.time.Instant

import org.json.JSONObject

data class OnlineStoreProfile(
    val profileNo: String,
    val storeName: String,
    val slug: String,
    val description: String,
    val logoUrl: String,
    val heroImageUrl: String,
    val backgroundImageUrl: String,
    val primaryColor: String,
    val accentColor: String,
    val highlightColor: String,
    val phone: String,
    val email: String,
    val currency: String,
    val country: String,
    val announcementText: String,
    val cashOnDelivery: Boolean,
    val delivery: Boolean,
    val pickup: Boolean,
    val published: Boolean,
    val updatedAt: String
) {
    /**
     * Keys match the ones `fromFields` reads, so a profile survives a round trip. Blank currency
     * or country is replaced on write, but the slug is written as held and not re-slugified.
     */
    fun toFields(): JSONObject = JSONObject()
        .put("ProfileNo", profileNo)
        .put("StoreName", storeName)
        .put("Slug", slug)
        .put("Description", description)
        .put("LogoUrl", logoUrl)
        .put("HeroImageUrl", heroImageUrl)
        .put("BackgroundImageUrl", backgroundImageUrl)
        .put("PrimaryColor", normalizeColor(primaryColor, "#16A992"))
        .put("AccentColor", normalizeColor(accentColor, "#E2981B"))
        .put("HighlightColor", normalizeColor(highlightColor, "#7A1F3D"))
        .put("Phone", phone)
        .put("Email", email)
        .put("Currency", currency.ifBlank { "ر.س" })
        .put("Country", country.ifBlank { "السعودية" })
        .put("AnnouncementText", announcementText)
        .put("CashOnDelivery", cashOnDelivery)
        .put("Delivery", delivery)
        .put("Pickup", pickup)
        .put("Published", published)
        .put("UpdatedAt", updatedAt)

    companion object {
        // `optString` fallbacks apply only when a key is absent, so an explicit empty currency or
        // country is kept as empty here, unlike in `toFields`.
        fun fromFields(fields: JSONObject): OnlineStoreProfile {
            val rawAnnouncement = fields.optString("AnnouncementText", "تسوق بسهولة وأمان")
            // An older default announcement is mapped to the current default text.
            val announcementText = if (rawAnnouncement.trim() == "تسوق بسهولة وأمان مع متجر DEMOSTORE") {
                "تسوق بسهولة وأمان"
            } else {
                rawAnnouncement
            }
            // All four booleans default to true when missing, and a missing `UpdatedAt` becomes
            // the epoch timestamp string.
            return OnlineStoreProfile(
                profileNo = fields.optString("ProfileNo", "STORE-DEFAULT"),
                storeName = fields.optString("StoreName", "المتجر"),
                slug = slugify(fields.optString("Slug", "company-store")),
                description = fields.optString("Description"),
                logoUrl = fields.optString("LogoUrl"),
                heroImageUrl = fields.optString("HeroImageUrl"),
                backgroundImageUrl = fields.optString("BackgroundImageUrl"),
                primaryColor = normalizeColor(fields.optString("PrimaryColor"), "#16A992"),
                accentColor = normalizeColor(fields.optString("AccentColor"), "#E2981B"),
                highlightColor = normalizeColor(fields.optString("HighlightColor"), "#7A1F3D"),
                phone = fields.optString("Phone"),
                email = fields.optString("Email"),
                currency = fields.optString("Currency", "ر.س"),
                country = fields.optString("Country", "السعودية"),
                announcementText = announcementText,
                cashOnDelivery = fields.optBoolean("CashOnDelivery", true),
                delivery = fields.optBoolean("Delivery", true),
                pickup = fields.optBoolean("Pickup", true),
                published = fields.optBoolean("Published", true),
                updatedAt = fields.optString("UpdatedAt", Instant.EPOCH.toString())
            )
        }

        // A blank company keeps the generic name and the "company-store" slug. Otherwise the name
        // is prefixed: for "ABC" the store name becomes the prefix plus "ABC" and the slug becomes
        // "abc".
        fun default(company: String): OnlineStoreProfile = OnlineStoreProfile(
            profileNo = "STORE-DEFAULT",
            storeName = company.ifBlank { "المتجر" }.let { name -> if (company.isBlank()) name else "متجر $company" },
            slug = slugify(company.ifBlank { "company-store" }),
            description = "",
            logoUrl = "",
            heroImageUrl = "",
            backgroundImageUrl = "",
            primaryColor = "#16A992",
            accentColor = "#E2981B",
            highlightColor = "#7A1F3D",
            phone = "",
            email = "",
            currency = "ر.س",
            country = "السعودية",
            announcementText = "تسوق بسهولة وأمان",
            cashOnDelivery = true,
            delivery = true,
            pickup = true,
            published = true,
            updatedAt = Instant.EPOCH.toString()
        )

        // A leading "#" is added if absent and hex case is ignored: "a1b2c3" becomes "#A1B2C3".
        // Three-digit codes such as "#abc", null and blank input all fail the six-digit check and
        // return the fallback.
        fun normalizeColor(value: String?, fallback: String): String {
            val clean = value.orEmpty().trim()
            val normalized = if (clean.startsWith("#")) clean else "#$clean"
            return if (normalized.matches(Regex("^#[0-9A-Fa-f]{6}$"))) normalized.uppercase() else fallback
        }

        // Each run of characters outside lowercase ASCII letters, digits and the U+0600–U+06FF
        // block becomes one hyphen, and edge hyphens are trimmed. For example, "  My Shop! "
        // becomes "my-shop", and "!!!" becomes "company-store".
        fun slugify(value: String?): String {
            val raw = value.orEmpty()
                .trim()
                .lowercase()
                .replace(Regex("[^a-z0-9\u0600-\u06FF]+"), "-")
                .trim('-')
            return raw.take(80).trim('-').ifBlank { "company-store" }
        }
    }
}
