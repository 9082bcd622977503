/*
 * Holds the editable form of a store advertisement card and converts it to and from JSON.
 * listFromJson reads cards from a JSONArray, fills in missing keys with defaults, sorts them by
 * sortOrder and keeps at most 40. normalized trims text, limits lengths and ranges, replaces
 * unknown choices with defaults and assigns the card's position. toJson then writes every field
 * back under the same keys that listFromJson reads, so a saved card loads again with the same
 * values.
 */
package com.pelbevex.erp.feature.store

import com.pelbevex.erp.data.model.OnlineStoreProfile
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Fields such as size, placement, format and audience hold a fixed set of choices, but that set is
 * applied only by normalized.
 */
internal data class StoreAdCardEditor(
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
    val textColor: String = "",
    val audience: String = "all",
    val targetCity: String = "",
    val videoUrl: String = "",
    val startsAt: String = "",
    val endsAt: String = "",
    val slideSeconds: Int = 5,
    val group: String = ""
) {
    /**
     * Returns a cleaned copy; for example size "LARGE" becomes "large", "huge" becomes "medium",
     * imageCoveragePercent 10 becomes 25, slotNumber 30 becomes 24 and slideSeconds 1 becomes 2. A
     * blank id gets a new UUID, and sortOrder is replaced by the order argument. A blank textColor
     * stays blank. audience must match one of its values exactly, including case.
     */
    fun normalized(order: Int): StoreAdCardEditor = copy(
        id = id.ifBlank { UUID.randomUUID().toString() },
        name = name.trim().take(80),
        title = title.trim().take(120),
        imageUrl = imageUrl.trim(),
        backgroundColor = OnlineStoreProfile.normalizeColor(backgroundColor, "#FFFFFF"),
        textColor = if (textColor.isBlank()) "" else OnlineStoreProfile.normalizeColor(textColor, ""),
        size = size.lowercase().let { if (it in setOf("small", "medium", "large")) it else "medium" },
        imageFit = if (imageFit.equals("fit", true)) "fit" else "crop",
        imageCoveragePercent = imageCoveragePercent.coerceIn(25, 100),
        targetUrl = targetUrl.trim(),
        sortOrder = order,
        placement = placement.lowercase().let { if (it in AdPlacements) it else "between" },
        format = format.lowercase().let { if (it in AdFormats) it else "card" },
        slotNumber = slotNumber.coerceIn(1, 24),
        audience = audience.takeIf { it in setOf("all", "guest", "registered") } ?: "all",
        targetCity = targetCity.trim().take(100),
        videoUrl = videoUrl,
        startsAt = startsAt,
        endsAt = endsAt,
        slideSeconds = slideSeconds.coerceIn(2, 30),
        group = group.trim().take(80)
    )

    /**
     * Writes values as they stand, without normalizing them, using the same key names that
     * listFromJson reads.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("title", title).put("imageUrl", imageUrl)
        .put("backgroundColor", backgroundColor).put("textColor", textColor).put("size", size)
        .put("imageFit", imageFit).put("imageCoveragePercent", imageCoveragePercent)
        .put("targetUrl", targetUrl).put("enabled", enabled).put("sortOrder", sortOrder)
        .put("placement", placement).put("format", format).put("slotNumber", slotNumber)
        .put("audience", audience).put("targetCity", targetCity).put("videoUrl", videoUrl)
        .put("startsAt", startsAt).put("endsAt", endsAt).put("slideSeconds", slideSeconds).put("group", group)

    companion object {
        // Allowed placement values; normalized turns any other value into "between".
        val AdPlacements = setOf("hero", "top", "middle", "bottom", "between")
        // Allowed format values; normalized turns any other value into "card".
        val AdFormats = setOf("card", "strip", "tile")
        // number is the card's 1-based position, so number 3 gives sortOrder 2, and the number is
        // also placed in the default name.
        fun newCard(number: Int) = StoreAdCardEditor(
            id = java.util.UUID.randomUUID().toString(),
            name = "بطاقة $number",
            title = "",
            imageUrl = "",
            backgroundColor = "#FFFFFF",
            size = "medium",
            imageFit = "crop",
            imageCoveragePercent = 70,
            targetUrl = "",
            enabled = true,
            sortOrder = number - 1
            , placement = "between", format = "card", slotNumber = 1
        )

        fun listFromJson(array: JSONArray?): List<StoreAdCardEditor> {
            // A null array gives an empty list, not an error.
            if (array == null) return emptyList()
            // sortedBy keeps array order among equal sortOrder values, and take(40) then drops the
            // cards with the highest sortOrder past the fortieth.
            return buildList {
                for (index in 0 until array.length()) {
                    // Entries that are not objects are skipped, but index still counts them, so a
                    // missing sortOrder falls back to the entry's original array position.
                    val value = array.optJSONObject(index) ?: continue
                    // Only imageCoveragePercent and slotNumber are clamped here, and a blank id
                    // gets a UUID; the other fields keep the text as read until normalized runs.
                    add(StoreAdCardEditor(
                        id = value.optString("id").ifBlank { java.util.UUID.randomUUID().toString() },
                        name = value.optString("name"),
                        title = value.optString("title"),
                        imageUrl = value.optString("imageUrl"),
                        backgroundColor = value.optString("backgroundColor", "#FFFFFF"),
                        size = value.optString("size", "medium"),
                        imageFit = value.optString("imageFit", "crop"),
                        imageCoveragePercent = value.optInt("imageCoveragePercent", 70).coerceIn(25, 100),
                        targetUrl = value.optString("targetUrl"),
                        enabled = value.optBoolean("enabled", true),
                        sortOrder = value.optInt("sortOrder", index)
                        , placement = value.optString("placement", "between"),
                        textColor = value.optString("textColor"),
                        format = value.optString("format", "card"),
                        slotNumber = value.optInt("slotNumber", 1).coerceIn(1, 24),
                        audience = value.optString("audience", "all"),
                        targetCity = value.optString("targetCity", ""),
                        videoUrl = value.optString("videoUrl", ""),
                        startsAt = value.optString("startsAt", ""),
                        endsAt = value.optString("endsAt", ""),
                        slideSeconds = value.optInt("slideSeconds", 5),
                        group = value.optString("group", "")
                    ))
                }
            }.sortedBy { it.sortOrder }.take(40)
        }
    }
}
