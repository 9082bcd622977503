/*
 * Reads a print design stored as JSON text inside a synced record and prices it. `blankArea` turns
 * the kind and the L/W/H dimensions into a printed area in square metres. `quote` multiplies that
 * area by material and finish prices, waste and quantity, then adds a plate cost for each colour.
 * `newRecord` builds a fresh record whose JSON is seeded from catalog defaults, so a new design
 * can be quoted right away.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.round
import kotlin.math.sqrt

class PrintDesignDoc(val record: SyncedRecord) {
    /** قاموس المصمّم الحرّ (مبني تماماً على هذا json بحقوله النصية). */
    val data: JSONObject = runCatching { JSONObject(record["Data"]) }.getOrElse { JSONObject() }

    fun str(key: String, fallback: String = ""): String = data.optString(key, fallback)
    /**
     * Falls back both when the key is missing or not numeric and when the stored value reads as
     * NaN, so NaN never reaches the area or price math.
     */
    fun dbl(key: String, fallback: Double): Double {
        val v = data.optDouble(key, fallback)
        return if (v.isNaN()) fallback else v
    }

    /**
     * The Kind inside the JSON wins; the record's own Kind column is used only when the JSON lacks
     * it, and a blank column becomes carton.
     */
    val kind: String get() = str("Kind", record["Kind"].ifBlank { "carton" })

    /** منطقة الأسطح الظاهرة بالمتر المربع تبعاً للشكل (هندسة مبسّطة). */
    fun blankArea(): Double {
        // Dimensions are in millimetres; the defaults match the fallback size used by newRecord.
        val l = dbl("L", 80.0); val w = dbl("W", 50.0); val h = dbl("H", 150.0)
        // Each branch yields square millimetres. Kinds not listed use a single L × H face, and
        // social prints nothing.
        val mm2 = when (kind) {
            "mug" -> PI * l * h
            "cup" -> PI * l * h * 1.1
            "plasticbag" -> l * h * 2.0
            "tote" -> l * h * 2.0
            "tshirt" -> 1200.0 * 100.0
            "pouch" -> l * (2.0 * h + w)
            "menu" -> l * h * 2.0
            "booklet" -> l * h * (2.0 + 2.0 * maxOf(8.0, round(w * 4.0)))
            "notebook" -> l * h * 50.0
            "calendar" -> l * h * 13.0
            "tent" -> l * (2.0 * sqrt(h * h + w * w / 4.0) + w)
            "bottle" -> PI * l * h * 0.6
            "social" -> 0.0
            "sticker-round" -> PI * l * l / 4.0
            "envelope" -> l * h * 2.2
            "invitation" -> l * h * 2.0
            "giftcard" -> l * h * 2.0
            "employee" -> l * h * 2.0
            "invoice" -> l * h * 100.0
            "shoppingbag" -> (2.0 * (l + w) + 30.0) * (w * 0.75 + h + 40.0)
            "sachet" -> l * h * 2.0
            "shipping", "carton" -> {
                // كرتون مطبوع مسطّح وفق مخطط منطقي للأجنحة:
                val L = l.coerceAtLeast(10.0)
                val W = w.coerceAtLeast(5.0)
                val H = h.coerceAtLeast(10.0)
                val structure = str("Structure")
                val shipping = kind == "shipping"
                // For carton with the defaults 80×50×150: g=15, tongue=min(15, 20)=15, both flaps
                // 65, so the sheet is 275 × 280 = 77,000 mm². Shipping boxes use g=35 and flaps
                // that depend on Structure.
                val g = if (shipping) 35.0 else 15.0
                val tongue = minOf(15.0, W * 0.4)
                val flapTop = when {
                    !shipping -> W + tongue
                    structure == "hsc" -> 0.0
                    structure == "fol" -> W
                    else -> W / 2.0
                }
                // Only the non-shipping crash structure shortens the bottom to 0.8 W; fol gives
                // full-width shipping flaps.
                val flapBottom = when {
                    !shipping -> if (structure == "crash") W * 0.8 else W + tongue
                    structure == "fol" -> W
                    else -> W / 2.0
                }
                (g + 2.0 * L + 2.0 * W) * (flapTop + H + flapBottom)
            }
            else -> l * h
        }
        // Converts to m², e.g. 77,000 mm² → 0.077 m².
        return mm2 / 1_000_000.0
    }

    /**
     * unitMaterialAndFinish excludes plates, while unit spreads setup over the quantity; areaCm2
     * is the m² area × 10,000.
     */
    data class Quote(
        val areaCm2: Double,
        val unitMaterialAndFinish: Double,
        val setup: Double,
        val unit: Double,
        val total: Double,
        val quantity: Double,
        val colors: Int,
    )

    fun quote(): Quote {
        val area = blankArea()
        /**
         * Waste is a percentage, e.g. 8 → factor 1.08 on both material and finish.
         */
        val waste = 1.0 + dbl("Waste", 8.0) / 100.0
        val unitMaterial = area * dbl("MaterialPrice", 6.5) * waste
        val unitFinish = area * dbl("FinishPrice", 1.2) * waste
        /**
         * Social designs always get zero colours, so they have no setup cost.
         */
        val colors = if (kind == "social") 0 else data.optInt("Colors", 4)
        /**
         * Negative colour counts add no setup. With the defaults, 4 × 350 = 1400.
         */
        val setup = max(0, colors) * dbl("PlatePrice", 350.0)
        val qty = dbl("Quantity", 5000.0)
        /**
         * Default carton: (0.54054 + 0.099792) × 5000 + 1400 = 4601.66. The qty > 0 check below
         * keeps unit from dividing by zero.
         */
        val total = (unitMaterial + unitFinish) * qty + setup
        return Quote(
            areaCm2 = area * 10_000.0,
            unitMaterialAndFinish = unitMaterial + unitFinish,
            setup = setup,
            unit = if (qty > 0) total / qty else 0.0,
            total = total,
            quantity = qty,
            colors = colors,
        )
    }

    companion object {
        /** تصميم جديد فارغ مبني على نموذج الجنس + الحقول النصية النماذجية. */
        fun newRecord(kind: String = "carton"): SyncedRecord {
            val catalogKind = PrintDesignCatalog.kind(kind)
            // Picks the second catalog size when there are several, otherwise the only one. With
            // no sizes it uses 80×50×150.
            val size = catalogKind.sizes.getOrNull(if (catalogKind.sizes.size > 1) 1 else 0)
                ?: PrintDesignCatalog.Size("", 80.0, 50.0, 150.0)
            val data = JSONObject()
                .put("Id", 0).put("Name", "تصميم جديد").put("Kind", catalogKind.key)
                .put("L", size.l).put("W", size.w).put("H", size.h)
                .put("Primary", "#C8553D").put("Secondary", "#F2C14E").put("Ink", "#FFFFFF")
                .put("Brand", "BRANDCO").put("Product", "اسم المنتج").put("Subtitle", "وصف قصير للمنتج")
                .put("Size", "250 جم")
                .put(
                    "BackText",
                    "المكونات: …\nطريقة الاستخدام: …\nيحفظ في مكان بارد وجاف.",
                )
                .put("Contact", "www.example.com  •  920000000").put("Barcode", "6281234567890")
                .put("Material", catalogKind.material).put("Colors", 4).put("Quantity", 5000.0)
                .put("MaterialPrice", 6.5).put("PlatePrice", 350.0).put("FinishPrice", 1.2).put("Waste", 8.0)
            // Sample texts map to textKeys by position; keys past the end of the sample list are
            // set to empty strings.
            PrintDesignCatalog.samples[catalogKind.key]?.let { samples ->
                PrintDesignCatalog.textKeys.forEachIndexed { i, key ->
                    data.put(key, if (i >= 0 && i < samples.size) samples[i] else "")
                }
            }
            // Overrides the default 4 so the stored field agrees with quote's zero colours for
            // social.
            if (catalogKind.key == "social") data.put("Colors", 0)
            return SyncedRecord.create("MfgPrintDesigns")
                .with("Name", "تصميم جديد")
                .with("Kind", catalogKind.key)
                .with("Data", data.toString())
                .with("UpdatedAt", SyncedRecord.nowStamp())
        }
    }
}
