/*
 * Holds one catalogue product and converts it to and from org.json objects for API parsing and
 * local saving. fromJson reads every field with opt getters, so missing keys become defaults. It
 * clamps rating to 0..5, keeps review count and demand score non-negative, and trims and caps the
 * image gallery at 8 and keywords at 20. toJson writes the keys back and includes the nested
 * variant, deal and details objects only when they are present. Computed properties derive the
 * display name, cart key and price range, and withVariant returns a copy bound to one chosen size.
 */
package com.pelbevex.storefront.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class StoreProduct(
    val code: String,
    val arabicName: String,
    val englishName: String,
    val unit: String,
    val category: String,
    val subCategory: String,
    val price: Double,
    val quantity: Double,
    val barcode: String,
    val imageUrl: String,
    val brand: String,
    val countryOfOrigin: String,
    val available: Boolean,
    val compareAtPrice: Double = 0.0,
    /** تقييم 0..5 من الـAPI */
    val rating: Double = 0.0,
    /** عدد المراجعات/التقييمات (لا يقل عن 0) */
    val reviewCount: Int = 0,
    val offerText: String = "",
    val couponText: String = "",
    val advertisingText: String = "",
    val showOffer: Boolean = false,
    val showCoupon: Boolean = false,
    val showAdvertising: Boolean = false,
    val demandScore: Double = 0.0,
    /** معرض صور؛ يُقيَّد بـ 8 عناصر في المُحلّل وعند الحفظ */
    val imageUrls: List<String> = emptyList(),
    /** حجم/تعبئة متعددة من الـAPI — null لمنتج بلا أحجام */
    val variants: StoreVariants? = null,
    /** الحجم المختار */
    val variantId: String = "",
    val variantLabel: String = "",
    /** صفقة برق مؤقتة — null إن لم تكن نشطة */
    val lightningDeal: StoreLightningDeal? = null,
    /** منتج إعلاني مدفوع */
    val sponsored: Boolean = false,
    /** كلمات بحث تُربط بهذا الإعلان */
    val sponsoredKeywords: List<String> = emptyList(),
    /** موضع إعلاني خاص */
    val sponsoredPlacement: Boolean = false,
    val details: StoreProductDetails? = null
) {
    /**
     * Falls back from Arabic name to English name to code, skipping blank values, so a product
     * that has only a code still shows a name.
     */
    val baseName: String get() = arabicName.ifBlank { englishName.ifBlank { code } }
    /**
     * Appends the chosen size label, so base name "Milk" with label "1L" becomes "Milk — 1L".
     */
    val displayName: String
        get() = if (variantLabel.isBlank()) baseName else "$baseName — $variantLabel"
    /**
     * A null variants object counts as having no variants.
     */
    val hasVariants: Boolean get() = variants?.hasItems == true
    /**
     * True when the product offers sizes but none has been picked yet, meaning withVariant has not
     * yet set a size's price, stock and id.
     */
    val needsVariantChoice: Boolean get() = hasVariants && variantId.isBlank()
    /**
     * Keeps different sizes of the same product as separate cart lines: code "A1" with variant
     * "500g" gives "A1##500g", and without a variant the key is just the code.
     */
    val cartKey: String
        get() = if (variantId.isBlank()) code else "$code$CART_VARIANT_SEPARATOR$variantId"

    /** نطاق الأسعار عبر الأحجام */
    val variantPriceRange: Pair<Double, Double>?
        get() {
            // Returns null when there are no variants or they have no items, so the caller falls
            // back to the single base price.
            val items = variants?.takeIf { it.hasItems }?.items ?: return null
            // A size without its own price uses the base price, so item prices 5.0, null and 7.0
            // with a base of 6.0 give a range of 5.0 to 7.0.
            val prices = items.map { it.price ?: price }
            return prices.min() to prices.max()
        }

    /** منتج مُجهّز بحجم مختار (سعر/كمية/باركود) */
    fun withVariant(item: StoreVariantItem): StoreProduct = copy(
        price = item.price ?: price,
        quantity = item.quantity,
        barcode = item.sku.ifBlank { barcode },
        available = item.quantity > 0,
        variantId = item.id,
        variantLabel = item.label
    )

    /**
     * JSONObject.put throws JSONException when given a NaN or infinite double, such as a bad price
     * or rating.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("code", code)
        .put("arabicName", arabicName)
        .put("englishName", englishName)
        .put("unit", unit)
        .put("category", category)
        .put("subCategory", subCategory)
        .put("price", price)
        .put("quantity", quantity)
        .put("barcode", barcode)
        .put("imageUrl", imageUrl)
        .put("brand", brand)
        .put("countryOfOrigin", countryOfOrigin)
        .put("available", available)
        .put("compareAtPrice", compareAtPrice)
        .put("rating", rating)
        .put("reviewCount", reviewCount)
        .put("offerText", offerText)
        .put("couponText", couponText)
        .put("advertisingText", advertisingText)
        .put("showOffer", showOffer)
        .put("showCoupon", showCoupon)
        .put("showAdvertising", showAdvertising)
        .put("demandScore", demandScore)
        .apply {
            put(
                "imageUrls",
                JSONArray().apply {
                    // Writes at most 8 gallery URLs, the same cap fromJson applies, so a save
                    // followed by a reload keeps the same list.
                    imageUrls.take(8).forEach { put(it) }
                }
            )
            // Null nested objects are left out entirely rather than written as JSON null, and
            // fromJson reads them back with optJSONObject.
            variants?.let { put("variants", it.toJson()) }
            lightningDeal?.let { put("deal", it.toJson()) }
            put("sponsored", sponsored)
            put(
                "sponsoredKeywords",
                JSONArray().apply { sponsoredKeywords.forEach { put(it) } }
            )
            details?.let { put("details", it.toJson()) }
        }

    companion object {
        /**
         * Joins the product code and variant id in cartKey.
         */
        const val CART_VARIANT_SEPARATOR = "##"

        /**
         * Missing keys never throw because the opt getters supply defaults; unit and category get
         * fixed Arabic defaults, and available defaults to false, so a product without that key is
         * treated as unavailable.
         */
        fun fromJson(json: JSONObject): StoreProduct = StoreProduct(
            code = json.optString("code"),
            arabicName = json.optString("arabicName"),
            englishName = json.optString("englishName"),
            unit = json.optString("unit", "حبة"),
            category = json.optString("category", "منتجات"),
            subCategory = json.optString("subCategory"),
            price = json.optDouble("price", 0.0),
            quantity = json.optDouble("quantity", 0.0),
            barcode = json.optString("barcode"),
            imageUrl = json.optString("imageUrl"),
            brand = json.optString("brand"),
            countryOfOrigin = json.optString("countryOfOrigin"),
            available = json.optBoolean("available", false),
            compareAtPrice = json.optDouble("compareAtPrice", 0.0),
            rating = json.optDouble("rating", 0.0).coerceIn(0.0, 5.0),
            reviewCount = json.optInt("reviewCount", 0).coerceAtLeast(0),
            offerText = json.optString("offerText"),
            couponText = json.optString("couponText"),
            advertisingText = json.optString("advertisingText"),
            showOffer = json.optBoolean("showOffer", false),
            showCoupon = json.optBoolean("showCoupon", false),
            showAdvertising = json.optBoolean("showAdvertising", false),
            demandScore = json.optDouble("demandScore", 0.0).coerceAtLeast(0.0),
            imageUrls = (json.optJSONArray("imageUrls") ?: JSONArray()).let { arr ->
                buildList {
                    // Looks only at the first 8 raw entries and then drops entries that are blank
                    // after trimming, so 10 entries with one blank among the first 8 yield 7 URLs.
                    for (i in 0 until minOf(arr.length(), 8)) {
                        val u = arr.optString(i).trim()
                        if (u.isNotBlank()) add(u)
                    }
                }
            },
            variants = StoreVariants.fromJson(json.optJSONObject("variants")),
            lightningDeal = StoreLightningDeal.fromJson(json.optJSONObject("deal")),
            sponsored = json.optBoolean("sponsored", false),
            sponsoredKeywords = (json.optJSONArray("sponsoredKeywords") ?: JSONArray()).let { arr ->
                buildList {
                    // Uses the same pattern with a cap of 20; the cap counts raw entries rather
                    // than kept keywords, so blank entries reduce the result.
                    for (i in 0 until minOf(arr.length(), 20)) {
                        val kw = arr.optString(i).trim()
                        if (kw.isNotBlank()) add(kw)
                    }
                }
            },
            details = StoreProductDetails.fromJson(json.optJSONObject("details"))
        )
    }
}
