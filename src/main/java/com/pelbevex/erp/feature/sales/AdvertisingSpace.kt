/*
 * Models a configurable advertising slot: its text, image or video, colours, placement, format,
 * audience, schedule and slide timing. Ads are read from a JSON array by listFromJson, can be
 * cleaned up with normalized, and are written back with toJson. toJson and listFromJson use the
 * same keys, so an ad written out can be read back in. listFromJson checks only some fields, so
 * normalized is where the remaining range and value checks happen.
 */
package com.pelbevex.erp.feature.sales

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * startsAt, endsAt, videoUrl, group and textColor are stored exactly as given; neither normalized
 * nor listFromJson checks or trims them.
 */
data class AdvertisingSpace(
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
    val placement: String,
    val format: String,
    val slotNumber: Int,
    val audience: String = "all",
    val targetCity: String = "",
    val videoUrl: String = "",
    val startsAt: String = "",
    val endsAt: String = "",
    val slideSeconds: Int = 5,
    val group: String = "",
    val textColor: String = ""
) {
    // Clamps and sanitizes fields, replacing invalid values with defaults and assigning the given order.
    fun normalized(order: Int): AdvertisingSpace = copy(
        id = id.ifBlank { UUID.randomUUID().toString() },
        name = name.trim().take(80),
        title = title.trim().take(120),
        backgroundColor = backgroundColor.takeIf { it.matches(Regex("^#[0-9A-Fa-f]{6}$")) }?.uppercase() ?: "#FFFFFF",
        size = size.lowercase().takeIf { it in setOf("small", "medium", "large") } ?: "medium",
        imageFit = if (imageFit.equals("fit", true)) "fit" else "crop",
        imageCoveragePercent = imageCoveragePercent.coerceIn(25, 100),
        targetUrl = targetUrl.trim(),
        sortOrder = order,
        placement = placement.lowercase().takeIf { it in AdPlacements } ?: "between",
        format = format.lowercase().takeIf { it in AdFormats } ?: "card",
        slotNumber = slotNumber.coerceIn(1, 24),
        audience = audience.takeIf { it in setOf("all", "guest", "registered") } ?: "all",
        targetCity = targetCity.trim().take(100),
        slideSeconds = slideSeconds.coerceIn(2, 30)
    )
    /**
     * Writes every property as it stands, without normalizing it first. If an ad is written with a
     * sortOrder from normalized and read back, listFromJson sorts by that stored value.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("title", title).put("imageUrl", imageUrl)
        .put("backgroundColor", backgroundColor).put("size", size).put("imageFit", imageFit)
        .put("imageCoveragePercent", imageCoveragePercent).put("targetUrl", targetUrl)
        .put("enabled", enabled).put("sortOrder", sortOrder).put("placement", placement)
        .put("format", format).put("slotNumber", slotNumber).put("audience", audience)
        .put("targetCity", targetCity).put("videoUrl", videoUrl).put("startsAt", startsAt)
        .put("endsAt", endsAt).put("slideSeconds", slideSeconds).put("group", group)
        .put("textColor", textColor)

    companion object {
        // Both normalized and listFromJson lowercase placement and check it against this set,
        // falling back to "between". For example, "HERO" becomes "hero", and "side" becomes
        // "between".
        val AdPlacements = setOf("hero", "top", "middle", "bottom", "between")
        // Checked the same way as AdPlacements, with "card" as the fallback for any format not in
        // this set.
        val AdFormats = setOf("card", "strip", "tile")
        // Non-object entries are skipped; the result is sorted by sortOrder and capped at 40 items.
        fun listFromJson(array: JSONArray?): List<AdvertisingSpace> = buildList {
            // A null array gives an empty list.
            if (array == null) return@buildList
            // The array index becomes the default sortOrder. sortedBy keeps ties in their original
            // order, so an entry without sortOrder at index 2 sorts beside an explicit sortOrder
            // of 2 and stays in array order with it.
            for (index in 0 until array.length()) {
                // optJSONObject returns null for strings, numbers or nested arrays, so those
                // entries are skipped.
                val item = array.optJSONObject(index) ?: continue
                // Only imageCoveragePercent, placement, format and slotNumber are checked here.
                // Audience, size, backgroundColor and slideSeconds are kept raw: a slideSeconds of
                // 60 stays 60 until normalized clamps it to 30. A missing imageFit reads as "fit".
                // The 40-item cap applies after sorting, so the 40 lowest sortOrder values are
                // kept.
                add(AdvertisingSpace(
                    id = item.optString("id").ifBlank { UUID.randomUUID().toString() },
                    name = item.optString("name"),
                    title = item.optString("title"),
                    imageUrl = item.optString("imageUrl"),
                    backgroundColor = item.optString("backgroundColor", "#FFFFFF"),
                    size = item.optString("size", "medium"),
                    imageFit = item.optString("imageFit", "fit"),
                    imageCoveragePercent = item.optInt("imageCoveragePercent", 100).coerceIn(25, 100),
                    targetUrl = item.optString("targetUrl"),
                    enabled = item.optBoolean("enabled", true),
                    sortOrder = item.optInt("sortOrder", index),
                    placement = item.optString("placement", "between").lowercase().takeIf { it in AdPlacements } ?: "between",
                    format = item.optString("format", "card").lowercase().takeIf { it in AdFormats } ?: "card",
                    slotNumber = item.optInt("slotNumber", 1).coerceIn(1, 24),
                    audience = item.optString("audience", "all"),
                    targetCity = item.optString("targetCity", ""),
                    videoUrl = item.optString("videoUrl", ""),
                    startsAt = item.optString("startsAt", ""),
                    endsAt = item.optString("endsAt", ""),
                    slideSeconds = item.optInt("slideSeconds", 5),
                    group = item.optString("group", ""),
                    textColor = item.optString("textColor", "")
                ))
            }
        }.sortedBy { it.sortOrder }.take(40)
    }
}
