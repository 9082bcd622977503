/*
 * Holds one configurable section of a store home screen: its kind, titles, styling, schedule,
 * LED-ticker and banner-layout settings. fromJson builds a section from a JSON object, checking
 * kinds and choice strings against fixed sets and clamping numbers into ranges. toJson writes
 * every property back under its own name. Rendering code can ask bannerRatio for the drawn aspect,
 * and scheduledAt whether a given time falls inside the startsAt / endsAt window.
 */
package com.pelbevex.storefront.model

import org.json.JSONObject

/**
 * The defaulted properties use the same values fromJson falls back to when a key is missing. The
 * properties without defaults must be given when a section is built directly.
 */
data class StoreHomeSection(
    val id: String,
    val kind: String,
    val title: String,
    val subtitle: String,
    val categoryKey: String,
    val backgroundColor: String,
    val maxItems: Int,
    val enabled: Boolean,
    val sortOrder: Int,
    val textColor: String = "",
    val titleSize: Int = 0,
    val titleWeight: String = "bold",
    val titleAlign: String = "start",
    val subtitleSize: Int = 0,
    val subtitleColor: String = "",
    val showSeeAll: Boolean = true,
    val sortBy: String = "auto",
    val hideOutOfStock: Boolean = false,
    val cornerRadius: Int = 0,
    val topSpacing: Int = 0,
    val audience: String = "all",
    val startsAt: String = "",
    val endsAt: String = "",
    val ledText: String = "",
    val ledSpeed: Int = 5,
    val ledDirection: String = "rtl",
    val ledStyle: String = "dots",
    val ledHeight: Int = 56,
    val ledBlink: Boolean = false,
    val bannerFrame: Int = 3,
    val bannerRadius: Int = 12,
    val bannerAspect: String = "auto",
    val bannerWidth: Int = 0,
    val bannerColumns: Int = 2,
    val bannerLabel: String = "top",
    val bannerName: String = "below",
    val bannerFit: String = "fit",
    val bannerPanel: Boolean = true
) {
    /**
     * The width-to-height ratio this banner is drawn with. An "auto" aspect
     * falls back to 4:3 for spotlights and 1:1 otherwise.
     */
    fun bannerRatio(spotlight: Boolean): Float = when (bannerAspect) {
        "landscape" -> 4f / 3f
        "wide" -> 16f / 9f
        "square" -> 1f
        "portrait" -> 3f / 4f
        else -> if (spotlight) 4f / 3f else 1f      // auto
    }

    /** Whether [now] falls within the optional startsAt / endsAt window. */
    fun scheduledAt(now: Long): Boolean {
        // Each bound is optional: when parseIsoMillis yields null, that side of the window stays
        // open, so with both null the section counts as scheduled at any time.
        val start = parseIsoMillis(startsAt)
        val end = parseIsoMillis(endsAt)
        // Both bounds are inclusive, so a now exactly equal to start or end still counts as inside
        // the window.
        return (start == null || now >= start) && (end == null || now <= end)
    }

    /**
     * Values are written as stored, without the clamping fromJson applies. A section built in code
     * with maxItems 50 is written as 50 and read back as 30.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("kind", kind)
        .put("title", title)
        .put("subtitle", subtitle)
        .put("categoryKey", categoryKey)
        .put("backgroundColor", backgroundColor)
        .put("maxItems", maxItems)
        .put("enabled", enabled)
        .put("sortOrder", sortOrder)
        .put("textColor", textColor)
        .put("titleSize", titleSize)
        .put("titleWeight", titleWeight)
        .put("titleAlign", titleAlign)
        .put("subtitleSize", subtitleSize)
        .put("subtitleColor", subtitleColor)
        .put("showSeeAll", showSeeAll)
        .put("sortBy", sortBy)
        .put("hideOutOfStock", hideOutOfStock)
        .put("cornerRadius", cornerRadius)
        .put("topSpacing", topSpacing)
        .put("audience", audience)
        .put("startsAt", startsAt)
        .put("endsAt", endsAt)
        .put("ledText", ledText)
        .put("ledSpeed", ledSpeed)
        .put("ledDirection", ledDirection)
        .put("ledStyle", ledStyle)
        .put("ledHeight", ledHeight)
        .put("ledBlink", ledBlink)
        .put("bannerFrame", bannerFrame)
        .put("bannerRadius", bannerRadius)
        .put("bannerAspect", bannerAspect)
        .put("bannerWidth", bannerWidth)
        .put("bannerColumns", bannerColumns)
        .put("bannerLabel", bannerLabel)
        .put("bannerName", bannerName)
        .put("bannerFit", bannerFit)
        .put("bannerPanel", bannerPanel)

    companion object {
        // fromJson matches an incoming kind against this set ignoring case and keeps the set's own
        // spelling. So "LED" becomes "led", and anything not in the set becomes "deals".
        val kinds = setOf(
            "deals", "bestsellers", "newArrivals", "category", "ranking", "grid", "band",
            "categoryTiles", "categoryRail", "spotlight", "signIn", "led"
        )

        // Missing keys take the defaults passed to the opt calls. Optional sizes treat zero or
        // below as unset and keep 0; other values are clamped, so titleSize 5 becomes 12,
        // titleSize 50 becomes 40, and bannerWidth 50 becomes 100. kind, titleAlign and
        // ledDirection compare ignoring case, audience and ledStyle are lowercased before
        // checking, and the banner options need exact matches. categoryKey is trimmed and
        // lowercased.
        fun fromJson(json: JSONObject): StoreHomeSection = StoreHomeSection(
            id = json.optString("id"), kind = json.optString("kind", "deals")
                .let { k -> kinds.firstOrNull { it.equals(k, true) } ?: "deals" },
            title = json.optString("title"),
            subtitle = json.optString("subtitle"),
            categoryKey = json.optString("categoryKey").trim().lowercase(),
            backgroundColor = json.optString("backgroundColor").trim(),
            maxItems = json.optInt("maxItems", 12).coerceIn(3, 30),
            enabled = json.optBoolean("enabled", true),
            sortOrder = json.optInt("sortOrder", 0),
            textColor = json.optString("textColor").trim(),
            titleSize = json.optInt("titleSize", 0).let { if (it <= 0) 0 else it.coerceIn(12, 40) },
            titleWeight = json.optString("titleWeight", "bold")
                .lowercase(),
            titleAlign = json.optString("titleAlign")
                .let { if (it.equals("center", true)) "center" else "start" },
            subtitleSize = json.optInt("subtitleSize", 0).let { if (it <= 0) 0 else it.coerceIn(9, 24) },
            subtitleColor = json.optString("subtitleColor").trim(),
            showSeeAll = json.optBoolean("showSeeAll", true),
            sortBy = json.optString("sortBy", "auto"),
            hideOutOfStock = json.optBoolean("hideOutOfStock", false),
            cornerRadius = json.optInt("cornerRadius", 0).coerceIn(0, 32),
            topSpacing = json.optInt("topSpacing", 0).coerceIn(0, 48),
            audience = json.optString("audience", "all")
                .lowercase().let { if (it in setOf("all", "guest", "registered")) it else "all" },
            startsAt = json.optString("startsAt").trim(),
            endsAt = json.optString("endsAt").trim(),
            ledText = json.optString("ledText"),
            ledSpeed = json.optInt("ledSpeed", 5).coerceIn(1, 10),
            ledDirection = json.optString("ledDirection")
                .let { if (it.equals("ltr", true)) "ltr" else "rtl" },
            ledStyle = json.optString("ledStyle", "dots").lowercase()
                .let { if (it == "glow" || it == "solid") it else "dots" },
            ledHeight = json.optInt("ledHeight", 56).coerceIn(32, 140),
            ledBlink = json.optBoolean("ledBlink", false),
            bannerFrame = json.optInt("bannerFrame", 3).coerceIn(0, 16),
            bannerRadius = json.optInt("bannerRadius", 12).coerceIn(0, 32),
            bannerAspect = json.optString("bannerAspect", "auto")
                .let { if (it in setOf("square", "portrait", "landscape", "wide")) it else "auto" },
            bannerWidth = json.optInt("bannerWidth", 0)
                .let { if (it <= 0) 0 else it.coerceIn(100, 280) },
            bannerColumns = json.optInt("bannerColumns", 2).coerceIn(2, 4),
            bannerLabel = json.optString("bannerLabel", "top").let {
                // The match is case-sensitive, so "Bottom" falls back to "top" rather than being
                // read as bottom.
                if (it == "top" || it == "bottom" || it == "none") it else "top"
            },
            bannerName = json.optString("bannerName", "below").let {
                // The same exact-match rule applies here, so "Inside" becomes "below".
                if (it == "below" || it == "inside" || it == "none") it else "below"
            },
            bannerFit = json.optString("bannerFit").let {
                // No default is passed, so a missing key reads as an empty string and gives "fit".
                // Only the exact string "fill" selects fill.
                if (it == "fill") "fill" else "fit"
            },
            bannerPanel = json.optBoolean("bannerPanel", true)
        )
    }
}
