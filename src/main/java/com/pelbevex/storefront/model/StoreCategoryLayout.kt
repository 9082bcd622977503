/*
 * Holds per-category display settings: sort order, image scale and offsets, header color and image
 * fit. fromJson lowercases the key, uppercases the color and clamps or restricts every image value
 * to a fixed range.
 */
package com.pelbevex.storefront.model

import java.util.Locale
import kotlin.ranges.coerceIn
import org.json.JSONObject

data class StoreCategoryLayout(
    val key: String,
    val sortOrder: Int = 0,
    val imageScale: Float = 1f,
    val imageOffsetX: Float = 0f,
    val imageOffsetY: Float = 0f,
    val headerColorHex: String = "",
    val imageFit: String = "contain"
) {
    /**
     * Floats are widened to Double before writing; fromJson narrows them back to Float and clamps
     * them again.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("key", key)
        .put("sortOrder", sortOrder)
        .put("imageScale", imageScale.toDouble())
        .put("imageOffsetX", imageOffsetX.toDouble())
        .put("imageOffsetY", imageOffsetY.toDouble())
        .put("headerColorHex", headerColorHex)
        .put("imageFit", imageFit)

    companion object {
        fun fromJson(json: JSONObject): StoreCategoryLayout = StoreCategoryLayout(
            key = json.optString("key").trim().lowercase(Locale.ROOT),
            sortOrder = json.optInt("sortOrder", 0),
            imageScale = json.optDouble("imageScale", 1.0).toFloat().coerceIn(0.75f, 2.25f),
            imageOffsetX = json.optDouble("imageOffsetX", 0.0).toFloat().coerceIn(-96f, 96f),
            imageOffsetY = json.optDouble("imageOffsetY", 0.0).toFloat().coerceIn(-96f, 96f),
            headerColorHex = json.optString("headerColorHex").trim().uppercase(Locale.ROOT),
            imageFit = json.optString("imageFit", "contain").trim().lowercase(Locale.ROOT).let { fit ->
                if (fit == "crop") "crop" else "contain"
            }
        )
    }
}
