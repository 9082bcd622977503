/*
 * Defines the product record that moves between the app and a JSON form, with toPayload writing it
 * out and fromPayload building it back. Both directions build the image gallery the same way: trim
 * each path, drop blank and repeated paths, put the single imagePath first, and keep at most
 * eight. Optional text fields go out as explicit JSON nulls, but the rich-data strings and
 * tracking fields are left out when they are absent or blank. Reading fills in defaults for
 * missing keys, so a sparse payload still produces a complete Product.
 */
package com.pelbevex.erp.data.model

import org.json.JSONArray
import org.json.JSONObject

data class Product(
    val code: String,
    val arabicName: String,
    val englishName: String,
    val unit: String,
    val mainCategory: String,
    val subCategory: String,
    val cost: Double,
    val retailPrice: Double,
    val wholesalePrice: Double,
    val quantity: Double,
    val barcode: String,
    val isScaleItem: Boolean,
    val imagePath: String? = null,

    // Inventory & Logistics
    val supplier: String? = null,
    val brand: String? = null,
    val countryOfOrigin: String? = null,
    val activityType: String? = null,
    val branch: String? = null,
    val productType: String? = null,
    val itemSymbol: String? = null,
    val reorderLevel: Double = 0.0,
    val maximumStock: Double = 0.0,
    val trackInventory: Boolean = true,
    val multiUnitEnabled: Boolean = false,
    val baseUnit: String? = null,
    val purchaseUnit: String? = null,
    val saleUnit: String? = null,
    val conversionFactor: Double = 0.0,
    val secondUnitPrice: Double = 0.0,
    val warranty: String? = null,
    val notes: String? = null,

    // Scale, tax, barcode & images
    val scaleBarcodePrefix: String? = null,
    val scaleItemCode: String? = null,
    val scaleBarcodeFormat: String? = null,
    val weightUnit: String? = null,
    val pricePerWeightUnit: Double = 0.0,
    val taxEnabled: Boolean = true,
    val taxInclusive: Boolean = false,
    val taxRate: Double = 0.15,
    val barcodeType: String = "CODE_128",
    val expiryDate: String? = null,
    val imagePaths: List<String> = emptyList(),

    // Fields für Rich Product Data & Tracking
    val variantsJson: String? = null,
    val storeDetailsJson: String? = null,
    val createdBy: String = "",
    val createdAt: String = "",
    val updatedBy: String = "",
    val updatedAt: String = ""
) {
    // Merges imagePath and imagePaths into one ordered gallery. The limit is clamped to 1..8, so 0
    // still yields one entry and 20 yields eight. For example, imagePath " a.jpg " with imagePaths
    // ["a.jpg", "", "b.jpg"] gives ["a.jpg", "b.jpg"].
    fun allImagePaths(limit: Int = 8): List<String> {
        return buildList {
            imagePath?.trim()?.takeIf { it.isNotBlank() }?.let(::add)
            imagePaths.forEach { raw ->
                val path = raw.trim()
                // The `in this` check looks at the list built so far, so a path equal to
                // imagePath, or repeated within imagePaths, is added only once.
                if (path.isNotBlank() && path !in this) add(path)
            }
        }.take(limit.coerceIn(1, 8))
    }

    fun toPayload(): JSONObject {
        // The gallery decides both image keys, so the written imagePath is its first entry. If the
        // imagePath field is blank but imagePaths has entries, the payload still carries a
        // non-null imagePath.
        val gallery = allImagePaths()
        // Null optionals are written as JSONObject.NULL, so those keys are always present. A NaN
        // or infinite Double here makes org.json's put throw a JSONException.
        val json = JSONObject()
            .put("code", code)
            .put("arabicName", arabicName)
            .put("englishName", englishName)
            .put("unit", unit)
            .put("mainCategory", mainCategory)
            .put("subCategory", subCategory)
            .put("cost", cost)
            .put("retailPrice", retailPrice)
            .put("wholesalePrice", wholesalePrice)
            .put("quantity", quantity)
            .put("barcode", barcode)
            .put("isScaleItem", isScaleItem)
            .put("imagePath", gallery.firstOrNull() ?: JSONObject.NULL)
            .put("imagePaths", JSONArray().apply {
                gallery.forEach { put(it) }
            })
            .put("supplier", supplier ?: JSONObject.NULL)
            .put("brand", brand ?: JSONObject.NULL)
            .put("countryOfOrigin", countryOfOrigin ?: JSONObject.NULL)
            .put("activityType", activityType ?: JSONObject.NULL)
            .put("branch", branch ?: JSONObject.NULL)
            .put("productType", productType ?: JSONObject.NULL)
            .put("itemSymbol", itemSymbol ?: JSONObject.NULL)
            .put("reorderLevel", reorderLevel)
            .put("maximumStock", maximumStock)
            .put("trackInventory", trackInventory)
            .put("multiUnitEnabled", multiUnitEnabled)
            .put("baseUnit", baseUnit ?: JSONObject.NULL)
            .put("purchaseUnit", purchaseUnit ?: JSONObject.NULL)
            .put("saleUnit", saleUnit ?: JSONObject.NULL)
            .put("conversionFactor", conversionFactor)
            .put("secondUnitPrice", secondUnitPrice)
            .put("warranty", warranty ?: JSONObject.NULL)
            .put("notes", notes ?: JSONObject.NULL)
            .put("scaleBarcodePrefix", scaleBarcodePrefix ?: JSONObject.NULL)
            .put("scaleItemCode", scaleItemCode ?: JSONObject.NULL)
            .put("scaleBarcodeFormat", scaleBarcodeFormat ?: JSONObject.NULL)
            .put("weightUnit", weightUnit ?: JSONObject.NULL)
            .put("pricePerWeightUnit", pricePerWeightUnit)
            .put("taxEnabled", taxEnabled)
            .put("taxInclusive", taxInclusive)
            .put("taxRate", taxRate)
            .put("barcodeType", barcodeType)
            .put("expiryDate", expiryDate ?: JSONObject.NULL)

        // Rich-Data Strings nur übernehmen, wenn vorhanden
        variantsJson?.let { json.put("variantsJson", it) }
        // Unlike the fields above, these keys are omitted entirely when null. fromPayload maps
        // both a missing key and an explicit null back to null.
        storeDetailsJson?.let { json.put("storeDetailsJson", it) }

        // Tracking-Felder nur hinzufügen, wenn nicht leer
        if (createdBy.isNotBlank()) json.put("createdBy", createdBy)
        // Only lowercase tracking keys are written, even though fromPayload also accepts
        // capitalised ones.
        if (createdAt.isNotBlank()) json.put("createdAt", createdAt)
        if (updatedBy.isNotBlank()) json.put("updatedBy", updatedBy)
        if (updatedAt.isNotBlank()) json.put("updatedAt", updatedAt)

        return json
    }

    companion object {
        /**
         * Builds a Product from any JSONObject, using a default for every key that is missing. The
         * defaults match the constructor's, apart from the text fallbacks given for unit and the
         * two categories.
         */
        fun fromPayload(json: JSONObject): Product {
            // The top-level imagePath goes to the front of the gallery so that it becomes the
            // first image again after reading.
            val legacyImagePath = json.optNullableString("imagePath")?.trim().orEmpty()
            val imagePaths = buildList {
                if (legacyImagePath.isNotBlank()) add(legacyImagePath)
                val array = json.optJSONArray("imagePaths")
                if (array != null) {
                    // Only the first eight array slots are read. If some of them are blank or
                    // duplicates, fewer than eight paths remain, even when later slots hold valid
                    // ones.
                    for (index in 0 until minOf(array.length(), 8)) {
                        val path = array.optString(index).trim()
                        // Reading the array with optString means a non-string element is taken as
                        // its string form, and a missing one as an empty string, which is then
                        // skipped.
                        if (path.isNotBlank() && path !in this) add(path)
                    }
                }
            }.take(8)

            // imagePath is taken from the merged list, not read straight from the key, so it
            // always equals imagePaths.first() or is null when the gallery is empty.
            return Product(
                code = json.optString("code"),
                arabicName = json.optString("arabicName"),
                englishName = json.optString("englishName"),
                unit = json.optString("unit", "حبة"),
                mainCategory = json.optString("mainCategory", "عام"),
                subCategory = json.optString("subCategory", "عام"),
                cost = json.optDouble("cost", 0.0),
                retailPrice = json.optDouble("retailPrice", 0.0),
                wholesalePrice = json.optDouble("wholesalePrice", 0.0),
                quantity = json.optDouble("quantity", 0.0),
                barcode = normalizeAsciiDigits(json.optString("barcode")),
                isScaleItem = json.optBoolean("isScaleItem", false),
                imagePath = imagePaths.firstOrNull(),
                supplier = json.optNullableString("supplier"),
                brand = json.optNullableString("brand"),
                countryOfOrigin = json.optNullableString("countryOfOrigin"),
                activityType = json.optNullableString("activityType"),
                branch = json.optNullableString("branch"),
                productType = json.optNullableString("productType"),
                itemSymbol = json.optNullableString("itemSymbol"),
                reorderLevel = json.optDouble("reorderLevel", 0.0),
                maximumStock = json.optDouble("maximumStock", 0.0),
                trackInventory = json.optBoolean("trackInventory", true),
                multiUnitEnabled = json.optBoolean("multiUnitEnabled", false),
                baseUnit = json.optNullableString("baseUnit"),
                purchaseUnit = json.optNullableString("purchaseUnit"),
                saleUnit = json.optNullableString("saleUnit"),
                conversionFactor = json.optDouble("conversionFactor", 0.0),
                secondUnitPrice = json.optDouble("secondUnitPrice", 0.0),
                warranty = json.optNullableString("warranty"),
                notes = json.optNullableString("notes"),
                scaleBarcodePrefix = json.optNullableString("scaleBarcodePrefix")?.let(::normalizeAsciiDigits),
                scaleItemCode = json.optNullableString("scaleItemCode")?.let(::normalizeAsciiDigits),
                scaleBarcodeFormat = json.optNullableString("scaleBarcodeFormat"),
                weightUnit = json.optNullableString("weightUnit"),
                pricePerWeightUnit = json.optDouble("pricePerWeightUnit", 0.0),
                taxEnabled = json.optBoolean("taxEnabled", true),
                taxInclusive = json.optBoolean("taxInclusive", false),
                taxRate = json.optDouble("taxRate", 0.15).coerceAtLeast(0.0),
                barcodeType = json.optString("barcodeType", "CODE_128").ifBlank { "CODE_128" },
                expiryDate = json.optNullableString("expiryDate"),
                imagePaths = imagePaths,
                variantsJson = if (json.has("variantsJson") && !json.isNull("variantsJson")) json.optString("variantsJson") else null,
                storeDetailsJson = if (json.has("storeDetailsJson") && !json.isNull("storeDetailsJson")) json.optString("storeDetailsJson") else null,
                createdBy = json.optNullableString("createdBy") ?: json.optNullableString("CreatedBy") ?: "",
                createdAt = json.optNullableString("createdAt") ?: json.optNullableString("CreatedAt") ?: "",
                updatedBy = json.optNullableString("updatedBy") ?: json.optNullableString("UpdatedBy") ?: "",
                updatedAt = json.optNullableString("updatedAt") ?: json.optNullableString("UpdatedAt") ?: ""
            )
        }
    }
}
