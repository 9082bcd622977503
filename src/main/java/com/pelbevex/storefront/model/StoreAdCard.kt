/*
 * Holds one storefront ad card's settings (layout, text styling, targeting, scheduling and popup
 * behaviour) and moves it to and from org.json objects. fromJson is the lenient entry point: every
 * field is read with a fallback, and the enumerated or numeric values are clamped into fixed sets
 * and ranges. toJson writes every property under the same key that fromJson reads, so a serialized
 * card can be read back. scheduledAt checks the startsAt and endsAt strings against a millisecond
 * timestamp each time it is called.
 */
package com.pelbevex.storefront.model

import org.json.JSONObject

/**
 * Constructor defaults mirror most of the fallbacks that fromJson applies; constructing directly
 * skips all of fromJson's clamping, so out-of-range values stay as given.
 */
data class StoreAdCard(
    val id: String,
    val name: String,
    val title: String,
    val imageUrl: String,
    val backgroundColor: String,
    val size: String,
    val imageFit: String,
    val imageCoveragePercent: Int,
    val targetUrl: String,
    val enabled: Boolean,
    val sortOrder: Int,
    val placement: String = "between",
    val format: String = "card",
    val slotNumber: Int = 1,
    val group: String = "",
    val textColor: String = "",
    val audience: String = "all",
    val targetCity: String = "",
    val categoryKey: String = "",
    val popupFrequency: String = "session",
    val startsAt: String = "",
    val endsAt: String = "",
    val titleSize: Int = 0,
    val titleWeight: String = "bold",
    val titleAlign: String = "start",
    val subtitle: String = "",
    val subtitleSize: Int = 0,
    val subtitleColor: String = "",
    val buttonText: String = "",
    val buttonColor: String = "",
    val buttonTextColor: String = "",
    val cornerRadius: Int = 0,
    val textPosition: String = "below",
    val popupDelaySeconds: Int = 0,
    val popupAutoCloseSeconds: Int = 0,
    val popupWidthPercent: Int = 88,
    val closeOnOutside: Boolean = true,
    val popupAnimation: String = "scale"
) {
    /** True when [now] falls inside the optional schedule window. */
    fun scheduledAt(now: Long): Boolean {
        // Both bounds are parsed again on every call; nothing is cached on the instance.
        val start = parseIsoMillis(startsAt)
        val end = parseIsoMillis(endsAt)
        // A bound whose parse result is null is skipped, so an empty startsAt or endsAt leaves
        // that side open. Both ends are inclusive: now equal to start or to end returns true.
        if (start != null && now < start) return false
        if (end != null && now > end) return false
        return true
    }

    /**
     * Values are written exactly as stored, with no normalization. Output from fromJson therefore
     * already satisfies the ranges that fromJson enforces.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("title", title)
        .put("imageUrl", imageUrl)
        .put("backgroundColor", backgroundColor)
        .put("size", size)
        .put("imageFit", imageFit)
        .put("imageCoveragePercent", imageCoveragePercent)
        .put("targetUrl", targetUrl)
        .put("enabled", enabled)
        .put("sortOrder", sortOrder)
        .put("placement", placement)
        .put("format", format)
        .put("slotNumber", slotNumber)
        .put("group", group)
        .put("textColor", textColor)
        .put("audience", audience)
        .put("targetCity", targetCity)
        .put("categoryKey", categoryKey)
        .put("popupFrequency", popupFrequency)
        .put("startsAt", startsAt)
        .put("endsAt", endsAt)
        .put("titleSize", titleSize)
        .put("titleWeight", titleWeight)
        .put("titleAlign", titleAlign)
        .put("subtitle", subtitle)
        .put("subtitleSize", subtitleSize)
        .put("subtitleColor", subtitleColor)
        .put("buttonText", buttonText)
        .put("buttonColor", buttonColor)
        .put("buttonTextColor", buttonTextColor)
        .put("cornerRadius", cornerRadius)
        .put("textPosition", textPosition)
        .put("popupDelaySeconds", popupDelaySeconds)
        .put("popupAutoCloseSeconds", popupAutoCloseSeconds)
        .put("popupWidthPercent", popupWidthPercent)
        .put("closeOnOutside", closeOnOutside)
        .put("popupAnimation", popupAnimation)

    companion object {
        // Canonical spellings; fromJson stores the entry from this list, not the caller's casing.
        val AD_PLACEMENTS = listOf(
            "hero", "top", "between", "middle", "beforeFeed",
            "bottom", "category", "product", "productBottom", "offers", "search", "cart", "sticky", "popup"
        )

        fun fromJson(json: JSONObject): StoreAdCard {
            // Lowercased and then checked against the allowed set, for example "LARGE" gives
            // "large" and "xl" gives "medium".
            val size = json.optString("size", "medium").lowercase()
                .takeIf { it in setOf("small", "medium", "large") } ?: "medium"
            val fit = json.optString("imageFit", "crop").lowercase()
                .takeIf { it in setOf("crop", "fit") } ?: "crop"
            // Clamped into 25..100, so 10 becomes 25 and 150 becomes 100; the default is 70.
            val coverage = json.optInt("imageCoveragePercent", 70).coerceIn(25, 100)
            val placementRaw = json.optString("placement", "between").trim()
            // Trimmed, then matched ignoring case, so " Hero " resolves to "hero". An unknown
            // value falls back to "between".
            val placement = AD_PLACEMENTS.firstOrNull { it.equals(placementRaw, ignoreCase = true) } ?: "between"
            val formatRaw = json.optString("format", "card").lowercase()
            // Any value other than "strip" or "tile" after lowercasing becomes "card".
            val adFormat = if (formatRaw in setOf("strip", "tile")) formatRaw else "card"
            // Slot is kept within 1..24, so 0 becomes 1 and 30 becomes 24.
            val slotNumber = json.optInt("slotNumber", 1).coerceIn(1, 24)
            val groupName = json.optString("group").trim()
            val textColorValue = json.optString("textColor").trim()
            val audienceRaw = json.optString("audience", "all").lowercase()
            val audienceValue = if (audienceRaw in setOf("all", "guest", "registered")) audienceRaw else "all"
            // Trimmed first and then cut to at most 100 characters.
            val cityValue = json.optString("targetCity", "").trim().take(100)
            val categoryKeyValue = json.optString("categoryKey").trim()
            val frequencyRaw = json.optString("popupFrequency", "session")
            // The raw value is not lowercased, so "Daily" does not match and becomes "session".
            val popupFrequencyValue = when (frequencyRaw) {
                "daily", "once" -> frequencyRaw
                else -> "session"
            }
            val startsAtValue = json.optString("startsAt").trim()
            val endsAtValue = json.optString("endsAt").trim()
            // Non-positive sizes mean "use the default size"
            val titleSizeRaw = json.optInt("titleSize", 0)
            // Values above zero are clamped into 10..40, for example 5 becomes 10 and 50 becomes
            // 40, while -3 stays 0.
            val titleSizeValue = if (titleSizeRaw <= 0) 0 else titleSizeRaw.coerceIn(10, 40)
            val titleWeightValue = json.optString("titleWeight", "bold").lowercase()
            // Any value other than "center" in any casing, including a missing key, becomes
            // "start".
            val titleAlignValue =
                if (json.optString("titleAlign").equals("center", ignoreCase = true)) "center" else "start"
            val subtitleValue = json.optString("subtitle").trim()
            val subtitleSizeRaw = json.optInt("subtitleSize", 0)
            // Same rule as titleSize, but the range is 9..24.
            val subtitleSizeValue = if (subtitleSizeRaw <= 0) 0 else subtitleSizeRaw.coerceIn(9, 24)
            val subtitleColorValue = json.optString("subtitleColor").trim()
            val buttonTextValue = json.optString("buttonText").trim()
            val buttonColorValue = json.optString("buttonColor").trim()
            val buttonTextColorValue = json.optString("buttonTextColor").trim()
            // Negative radii become 0 and values above 40 are capped.
            val cornerRadiusValue = json.optInt("cornerRadius", 0).coerceIn(0, 40)
            // Only "over" in any casing is kept; everything else becomes "below".
            val textPositionValue =
                if (json.optString("textPosition").equals("over", ignoreCase = true)) "over" else "below"
            // Delay is limited to 0..60 seconds, and auto-close on the next line to 0..120.
            val popupDelayValue = json.optInt("popupDelaySeconds", 0).coerceIn(0, 60)
            val popupAutoCloseValue = json.optInt("popupAutoCloseSeconds", 0).coerceIn(0, 120)
            val popupWidthRaw = json.optInt("popupWidthPercent", 88)
            // Zero or negative widths fall back to 88 rather than being clamped, while 50 becomes
            // 60 and 120 becomes 100.
            val popupWidthValue = if (popupWidthRaw > 0) popupWidthRaw.coerceIn(60, 100) else 88
            val animationRaw = json.optString("popupAnimation", "scale").lowercase()
            // Lowercased, and only "fade" or "slide" survive; anything else becomes "scale".
            val popupAnimationValue = if (animationRaw == "fade" || animationRaw == "slide") animationRaw else "scale"
            // The id, name, title, imageUrl and targetUrl strings are stored untrimmed. sortOrder
            // is not range-limited, enabled and closeOnOutside default to true, and
            // backgroundColor falls back to "#FFFFFF" only when the key is absent.
            return StoreAdCard(
                id = json.optString("id"),
                name = json.optString("name"),
                title = json.optString("title"),
                imageUrl = json.optString("imageUrl"),
                backgroundColor = json.optString("backgroundColor", "#FFFFFF"),
                size = size,
                imageFit = fit,
                imageCoveragePercent = coverage,
                targetUrl = json.optString("targetUrl"),
                enabled = json.optBoolean("enabled", true),
                sortOrder = json.optInt("sortOrder", 0),
                placement = placement,
                format = adFormat,
                slotNumber = slotNumber,
                group = groupName,
                textColor = textColorValue,
                audience = audienceValue,
                targetCity = cityValue,
                categoryKey = categoryKeyValue,
                popupFrequency = popupFrequencyValue,
                startsAt = startsAtValue,
                endsAt = endsAtValue,
                titleSize = titleSizeValue,
                titleWeight = titleWeightValue,
                titleAlign = titleAlignValue,
                subtitle = subtitleValue,
                subtitleSize = subtitleSizeValue,
                subtitleColor = subtitleColorValue,
                buttonText = buttonTextValue,
                buttonColor = buttonColorValue,
                buttonTextColor = buttonTextColorValue,
                cornerRadius = cornerRadiusValue,
                textPosition = textPositionValue,
                popupDelaySeconds = popupDelayValue,
                popupAutoCloseSeconds = popupAutoCloseValue,
                popupWidthPercent = popupWidthValue,
                closeOnOutside = json.optBoolean("closeOnOutside", true),
                popupAnimation = popupAnimationValue
            )
        }
    }
}
