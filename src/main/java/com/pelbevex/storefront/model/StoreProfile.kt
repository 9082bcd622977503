/*
 * Holds a storefront's whole configuration and converts it to and from org.json objects. That
 * configuration covers branding, contact details, checkout options, feature switches, sync and
 * delivery settings, plus nested ad-card, category-layout and home-layout values. toJson writes
 * each field under its own property name and fromJson reads the same keys back, so adding or
 * renaming a field means editing both. fromJson fills gaps with defaults, clamps numeric settings,
 * drops blank or malformed list entries and sorts nested lists, so a round trip can change values
 * built in code. Nested types convert themselves through their own toJson and fromJson.
 */
package com.pelbevex.storefront.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor does no checking, so values built in code can fall outside the ranges fromJson
 * enforces. The defaults fromJson uses for payment methods, feature switches, sync interval,
 * delivery ETA, radius and support fields match the constructor defaults here.
 */
data class StoreProfile(
    val storeName: String,
    val slug: String,
    val description: String,
    val logoUrl: String,
    val heroImageUrl: String,
    val backgroundImageUrl: String,
    val primaryColor: String,
    val secondaryColor: String,
    val accentColor: String,
    val highlightColor: String,
    val iconVariant: String,
    val phone: String,
    val email: String,
    val currency: String,
    val country: String,
    val announcementText: String,
    val bannerImageUrls: List<String>,
    val adCards: List<StoreAdCard> = emptyList(),
    val cashOnDelivery: Boolean,
    val delivery: Boolean,
    val pickup: Boolean,
    val allowGuestCheckout: Boolean,
    val customerRegistrationEnabled: Boolean,
    val published: Boolean,
    val storeLatitude: Double? = null,
    val storeLongitude: Double? = null,
    val enabledPaymentMethods: List<String> = listOf(
        "cod",
        "mada",
        "visa",
        "mastercard",
        "apple_pay",
        "google_pay",
        "stc_pay",
        "bank_transfer",
        "wallet",
        "tabby",
        "tamara",
        "pay_at_branch"
    ),
    val offlineModeEnabled: Boolean = true,
    val cameraSearchEnabled: Boolean = true,
    val voiceSearchEnabled: Boolean = true,
    val deliveryTrackingEnabled: Boolean = true,
    val deliveryChatEnabled: Boolean = true,
    val courierRatingEnabled: Boolean = true,
    val customerLocationEnabled: Boolean = true,
    val autoSyncEnabled: Boolean = true,
    val syncIntervalSeconds: Int = 20,
    val requireStockValidation: Boolean = true,
    val defaultDeliveryEtaMinutes: Int = 45,
    val deliveryRadiusKm: Double = 30.0,
    val supportPhone: String = "",
    val supportWhatsApp: String = "",
    val supportEmail: String = "",
    val categoryLayouts: List<StoreCategoryLayout> = emptyList(),
    val homeLayout: StoreHomeLayout = StoreHomeLayout()
) {
    // Each put returns the same JSONObject, so the chain builds one object in place.
    fun toJson(): JSONObject = JSONObject()
        .put("storeName", storeName)
        .put("slug", slug)
        .put("description", description)
        .put("logoUrl", logoUrl)
        .put("heroImageUrl", heroImageUrl)
        .put("backgroundImageUrl", backgroundImageUrl)
        .put("primaryColor", primaryColor)
        .put("secondaryColor", secondaryColor)
        .put("accentColor", accentColor)
        .put("highlightColor", highlightColor)
        .put("iconVariant", iconVariant)
        .put("phone", phone)
        .put("email", email)
        .put("currency", currency)
        .put("country", country)
        .put("announcementText", announcementText)
        .put("bannerImageUrls", JSONArray(bannerImageUrls))
        .put("adCards", JSONArray().apply {
            // Cards are written in ascending sortOrder whatever their list order, and sortedBy is
            // stable. For example, cards A, B and C with sortOrder 3, 1 and 1 are written as B, C,
            // A.
            adCards.sortedBy { it.sortOrder }.forEach { put(it.toJson()) }
        })
        .put("cashOnDelivery", cashOnDelivery)
        .put("delivery", delivery)
        .put("pickup", pickup)
        .put("allowGuestCheckout", allowGuestCheckout)
        .put("customerRegistrationEnabled", customerRegistrationEnabled)
        .put("published", published)
        .put("enabledPaymentMethods", JSONArray(enabledPaymentMethods))
        .put("offlineModeEnabled", offlineModeEnabled)
        .put("cameraSearchEnabled", cameraSearchEnabled)
        .put("voiceSearchEnabled", voiceSearchEnabled)
        .put("deliveryTrackingEnabled", deliveryTrackingEnabled)
        .put("deliveryChatEnabled", deliveryChatEnabled)
        .put("courierRatingEnabled", courierRatingEnabled)
        .put("customerLocationEnabled", customerLocationEnabled)
        .put("autoSyncEnabled", autoSyncEnabled)
        .put("syncIntervalSeconds", syncIntervalSeconds)
        .put("requireStockValidation", requireStockValidation)
        .put("defaultDeliveryEtaMinutes", defaultDeliveryEtaMinutes)
        .put("deliveryRadiusKm", deliveryRadiusKm)
        .put("supportPhone", supportPhone)
        .put("supportWhatsApp", supportWhatsApp)
        .put("supportEmail", supportEmail)
        .put("categoryLayouts", JSONArray().apply {
            // Layouts are ordered as the ad cards are, but nothing is filtered here. A list built
            // in code with a blank or duplicate key is written in full, and the next fromJson
            // drops the blank one and keeps only the first of the duplicates.
            categoryLayouts.sortedBy { it.sortOrder }.forEach { put(it.toJson()) }
        })
        .put("homeLayout", homeLayout.toJson())
        .apply {
            // The coordinates are added only when non-null, so a missing location produces no key
            // at all rather than a JSON null entry.
            storeLatitude?.let { put("storeLatitude", it) }
            storeLongitude?.let { put("storeLongitude", it) }
        }

    // Every key is read with org.json opt getters, so a missing key yields the default given
    // beside it instead of throwing. String fields with no default come back as an empty string. A
    // homeLayout key that is missing or not an object passes null to StoreHomeLayout.fromJson.
    companion object {
        /**
         * Numbers are clamped after reading: syncIntervalSeconds 2 becomes 5 and 10000 becomes
         * 3600, defaultDeliveryEtaMinutes 0 becomes 5 and 2000 becomes 1440, and deliveryRadiusKm
         * 0.5 becomes 1.0. In string arrays, blank entries are dropped. An empty
         * enabledPaymentMethods array stays empty, and only a missing or non-array key gets the
         * full default list. Array entries that are not objects are skipped. Category layouts lose
         * blank keys, then keep the first occurrence of each key in JSON order before sorting by
         * sortOrder. Support contact strings are trimmed.
         */
        fun fromJson(json: JSONObject): StoreProfile = StoreProfile(
            storeName = json.optString("storeName", "Demo Shop"),
            slug = json.optString("slug"),
            description = json.optString("description"),
            logoUrl = json.optString("logoUrl"),
            heroImageUrl = json.optString("heroImageUrl"),
            backgroundImageUrl = json.optString("backgroundImageUrl"),
            primaryColor = json.optString("primaryColor", "#0D0D0D"),
            secondaryColor = json.optString("secondaryColor", "#2463EB"),
            accentColor = json.optString("accentColor", "#E2981B"),
            highlightColor = json.optString("highlightColor", "#7C3AED"),
            iconVariant = json.optString("iconVariant", "multicolor"),
            phone = json.optString("phone"),
            email = json.optString("email"),
            currency = json.optString("currency", "ر.س"),
            country = json.optString("country", "السعودية"),
            announcementText = json.optString("announcementText", "تسوق بسهولة وأمان"),
            bannerImageUrls = json.optJSONArray("bannerImageUrls")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
            } ?: emptyList(),
            adCards = json.optJSONArray("adCards")?.let { arr ->
                (0 until arr.length())
                    .mapNotNull { idx -> arr.optJSONObject(idx)?.let(StoreAdCard::fromJson) }
                    .sortedBy { it.sortOrder }
            } ?: emptyList(),
            cashOnDelivery = json.optBoolean("cashOnDelivery", true),
            delivery = json.optBoolean("delivery", true),
            pickup = json.optBoolean("pickup", true),
            allowGuestCheckout = json.optBoolean("allowGuestCheckout", true),
            customerRegistrationEnabled = json.optBoolean("customerRegistrationEnabled", true),
            published = json.optBoolean("published", true),
            storeLatitude = json.optDoubleOrNull("storeLatitude"),
            storeLongitude = json.optDoubleOrNull("storeLongitude"),
            enabledPaymentMethods = json.optJSONArray("enabledPaymentMethods")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
            } ?: listOf("cod", "mada", "visa", "mastercard", "apple_pay", "google_pay", "stc_pay", "bank_transfer", "wallet", "tabby", "tamara", "pay_at_branch"),
            offlineModeEnabled = json.optBoolean("offlineModeEnabled", true),
            cameraSearchEnabled = json.optBoolean("cameraSearchEnabled", true),
            voiceSearchEnabled = json.optBoolean("voiceSearchEnabled", true),
            deliveryTrackingEnabled = json.optBoolean("deliveryTrackingEnabled", true),
            deliveryChatEnabled = json.optBoolean("deliveryChatEnabled", true),
            courierRatingEnabled = json.optBoolean("courierRatingEnabled", true),
            customerLocationEnabled = json.optBoolean("customerLocationEnabled", true),
            autoSyncEnabled = json.optBoolean("autoSyncEnabled", true),
            syncIntervalSeconds = json.optInt("syncIntervalSeconds", 20).coerceIn(5, 3600),
            requireStockValidation = json.optBoolean("requireStockValidation", true),
            defaultDeliveryEtaMinutes = json.optInt("defaultDeliveryEtaMinutes", 45).coerceIn(5, 24 * 60),
            deliveryRadiusKm = json.optDouble("deliveryRadiusKm", 30.0).coerceIn(1.0, 500.0),
            supportPhone = json.optString("supportPhone").trim(),
            supportWhatsApp = json.optString("supportWhatsApp").trim(),
            supportEmail = json.optString("supportEmail").trim(),
            categoryLayouts = json.optJSONArray("categoryLayouts")?.let { arr ->
                (0 until arr.length())
                    .mapNotNull { idx -> arr.optJSONObject(idx)?.let(StoreCategoryLayout::fromJson) }
                    .filter { it.key.isNotBlank() }
                    .distinctBy { it.key }
                    .sortedBy { it.sortOrder }
            } ?: emptyList(),
            homeLayout = StoreHomeLayout.fromJson(json.optJSONObject("homeLayout"))
        )
    }
}
