/*
 * Holds the storefront home screen's configuration and converts it to and from org.json objects.
 * That configuration covers the campaign header, feature toggles, AI assistant text, quick links,
 * sections, and size and typography settings. toJson writes the stored values almost as they are.
 * fromJson does all the normalizing: it trims strings, puts defaults in place of blank text,
 * clamps numbers and drops unusable entries. Quick links and sections use their own
 * toJson/fromJson and are ordered by sortOrder on both paths, so a layout read back from its own
 * JSON keeps the same order.
 */
package com.pelbevex.storefront.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * The defaults match the fallbacks in fromJson, so fromJson(JSONObject()) and fromJson(null) both
 * give a layout equal to StoreHomeLayout().
 */
data class StoreHomeLayout(
    val campaignName: String = "",
    val campaignEndsAt: String = "",
    val headerStartColor: String = "",
    val headerEndColor: String = "",
    val headerTextColor: String = "",
    val showCategoryGrid: Boolean = true,
    val categoryGridRows: Int = 2,
    val showSignInPrompt: Boolean = true,
    val signInPromptText: String = "عروض حصرية وشراء أسرع",
    val freeDeliveryThreshold: Double = 0.0,
    val showRecentlyViewed: Boolean = true,
    val aiEnabled: Boolean = true,
    val aiTitle: String = "تسوّق بذكاء معك",
    val aiPlaceholder: String = "اسألني في أي وقت...",
    val aiDepth: String = "auto",
    val aiPrompts: List<String> = emptyList(),
    val themeColor: String = "",
    val themeTextColor: String = "",
    val quickLinks: List<StoreQuickLink> = emptyList(),
    val sections: List<StoreHomeSection> = emptyList(),
    // Size settings.
    val heroBannerHeight: Int = 0,
    val stripBannerHeight: Int = 64,
    val adCardHeight: Int = 172,
    val railCardWidth: Int = 144,
    val railCardImageHeight: Int = 140,
    val listCardImageHeight: Int = 184,
    val dealTileWidth: Int = 148,
    val productGalleryHeight: Int = 320,
    // Typography.
    val fontFamily: String = "system",
    val fontWeight: String = "regular",
    val headingTextColor: String = "",
    val textScale: Int = 100,
    val textEffect: String = "none",
) {
    /**
     * This is declared in the class body, so it is not part of equals, hashCode, copy or toJson.
     * It is computed from campaignEndsAt on first access and then cached for this instance.
     */
    val campaignEndsAtMillis: Long? by lazy { parseIsoMillis(campaignEndsAt) }

    /**
     * Quick links and sections are sorted again here because a layout built or copied in code may
     * hold them in any order, not just the order fromJson produced.
     */
    fun toJson(): JSONObject {
        // Values are written without validation, so out-of-range sizes set in code are clamped
        // only when read back through fromJson. aiPrompts is flattened into one newline-separated
        // string, so a prompt that contains a line break comes back from fromJson as two prompts.
        val json = JSONObject()
            .put("campaignName", campaignName)
            .put("campaignEndsAt", campaignEndsAt)
            .put("headerStartColor", headerStartColor)
            .put("headerEndColor", headerEndColor)
            .put("headerTextColor", headerTextColor)
            .put("showCategoryGrid", showCategoryGrid)
            .put("categoryGridRows", categoryGridRows)
            .put("showSignInPrompt", showSignInPrompt)
            .put("signInPromptText", signInPromptText)
            .put("freeDeliveryThreshold", freeDeliveryThreshold)
            .put("showRecentlyViewed", showRecentlyViewed)
            .put("aiEnabled", aiEnabled)
            .put("aiTitle", aiTitle)
            .put("aiPlaceholder", aiPlaceholder)
            .put("aiDepth", aiDepth)
            .put("aiPrompts", aiPrompts.joinToString("\n"))
            .put("themeColor", themeColor)
            .put("themeTextColor", themeTextColor)
            .put("heroBannerHeight", heroBannerHeight)
            .put("stripBannerHeight", stripBannerHeight)
            .put("adCardHeight", adCardHeight)
            .put("railCardWidth", railCardWidth)
            .put("railCardImageHeight", railCardImageHeight)
            .put("listCardImageHeight", listCardImageHeight)
            .put("dealTileWidth", dealTileWidth)
            .put("productGalleryHeight", productGalleryHeight)
            .put("fontFamily", fontFamily)
            .put("fontWeight", fontWeight)
            .put("headingTextColor", headingTextColor)
            .put("textScale", textScale)
            .put("textEffect", textEffect)

        val quickLinksJson = JSONArray()
        // Disabled links and links with blank labels are written too, because only fromJson
        // filters them out. sortedBy is stable, so links with equal sortOrder keep their list
        // order.
        quickLinks.sortedBy { it.sortOrder }.forEach { quickLinksJson.put(it.toJson()) }
        json.put("quickLinks", quickLinksJson)

        val sectionsJson = JSONArray()
        // Sections are written in sortOrder with no filtering, just as fromJson keeps every
        // section that parses.
        sections.sortedBy { it.sortOrder }.forEach { sectionsJson.put(it.toJson()) }
        json.put("sections", sectionsJson)

        return json
    }

    companion object {
        fun fromJson(json: JSONObject?): StoreHomeLayout {
            // A null object yields the all-default layout.
            if (json == null) return StoreHomeLayout()

            // optJSONArray gives null when the key is missing or holds a non-array, so both lists
            // fall back to empty. Elements that are not objects are skipped later, because
            // optJSONObject returns null for them.
            val sectionsJson = json.optJSONArray("sections") ?: JSONArray()
            val quickLinksJson = json.optJSONArray("quickLinks") ?: JSONArray()

            // Worked numbers: categoryGridRows 5 becomes 3, and 0 becomes 1, since it uses a plain
            // clamp rather than the default. A freeDeliveryThreshold of -5 or NaN becomes 0.0.
            // heroBannerHeight 0 stays 0, 100 becomes 120 and 600 becomes 560. The other sizes go
            // through sized, so stripBannerHeight 30 becomes 40, 250 becomes 200 and -5 becomes
            // 64. aiPrompts keeps at most 20 trimmed, non-empty lines.
            return StoreHomeLayout(
                campaignName = json.optString("campaignName").trim(),
                campaignEndsAt = json.optString("campaignEndsAt").trim(),
                headerStartColor = json.optString("headerStartColor").trim(),
                headerEndColor = json.optString("headerEndColor").trim(),
                headerTextColor = json.optString("headerTextColor").trim(),
                showCategoryGrid = json.optBoolean("showCategoryGrid", true),
                categoryGridRows = json.optInt("categoryGridRows", 2).coerceIn(1, 3),
                showSignInPrompt = json.optBoolean("showSignInPrompt", true),
                signInPromptText = json.optString("signInPromptText").trim().ifBlank { "عروض حصرية وشراء أسرع" },
                freeDeliveryThreshold = json.optDouble("freeDeliveryThreshold", 0.0).takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0,
                showRecentlyViewed = json.optBoolean("showRecentlyViewed", true),
                aiEnabled = json.optBoolean("aiEnabled", true),
                aiTitle = json.optString("aiTitle").trim().ifBlank { "تسوّق بذكاء معك" },
                aiPlaceholder = json.optString("aiPlaceholder").trim().ifBlank { "اسألني في أي وقت..." },
                aiDepth = json.optString("aiDepth").trim().lowercase().let {
                    // Matching happens after trim and lowercase, so " Deep " becomes "deep". Any
                    // other value, including an empty one, becomes "auto".
                    when (it) {
                        "fast", "deep" -> it
                        else -> "auto"
                    }
                },
                aiPrompts = json.optString("aiPrompts").lines()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .take(20),
                themeColor = json.optString("themeColor").trim(),
                themeTextColor = json.optString("themeTextColor").trim(),
                quickLinks = (0 until quickLinksJson.length())
                    .mapNotNull { quickLinksJson.optJSONObject(it)?.let(StoreQuickLink::fromJson) }
                    .filter { it.enabled && it.label.isNotBlank() }
                    .sortedBy { it.sortOrder },
                sections = (0 until sectionsJson.length())
                    .mapNotNull { sectionsJson.optJSONObject(it)?.let(StoreHomeSection::fromJson) }
                    .sortedBy { it.sortOrder },
                heroBannerHeight = json.optInt("heroBannerHeight", 0).let { if (it > 0) it.coerceIn(120, 560) else 0 },
                stripBannerHeight = json.optInt("stripBannerHeight", 64).sized(64, 40, 200),
                adCardHeight = json.optInt("adCardHeight", 172).sized(172, 90, 320),
                railCardWidth = json.optInt("railCardWidth", 144).sized(144, 110, 240),
                railCardImageHeight = json.optInt("railCardImageHeight", 140).sized(140, 90, 260),
                listCardImageHeight = json.optInt("listCardImageHeight", 184).sized(184, 120, 320),
                dealTileWidth = json.optInt("dealTileWidth", 148).sized(148, 110, 220),
                productGalleryHeight = json.optInt("productGalleryHeight", 320).sized(320, 200, 520),
                fontFamily = json.optString("fontFamily").trim().ifBlank { "system" },
                fontWeight = json.optString("fontWeight").trim().ifBlank { "regular" },
                headingTextColor = json.optString("headingTextColor").trim(),
                textScale = json.optInt("textScale", 100).sized(100, 85, 130),
                textEffect = json.optString("textEffect").trim().ifBlank { "none" },
            )
        }

        // Non-positive values fall back to the default; anything else is
        // clamped to [min, max].
        private fun Int.sized(default: Int, min: Int, max: Int): Int =
            if (this <= 0) default else coerceIn(min, max)
    }
}
