/*
 * Picks the store products that match a photo. It reads a barcode first and returns only the exact
 * matches when one is found. Otherwise it labels the image with ML Kit and scores every product by
 * how well the normalized label text appears in that product's own text. The scan, the labeling
 * and the scoring run in that order inside `analyze`, which shares no state across calls except
 * the fixed synonym table.
 */
package com.pelbevex.storefront.data

import android.graphics.Bitmap
import com.pelbevex.storefront.model.StoreProduct
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import java.text.Normalizer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Multi-signal visual matching: barcode first, then label / product text alignment.
 */
object VisualProductSearch {

    /**
     * `productKeys` holds product codes in rank order, with duplicates removed by the linked set.
     */
    data class Result(
        val productKeys: Set<String>,
        val summary: String,
        /** Scanned barcode value when present. */
        val barcode: String?,
        /** Top visual labels, highest confidence first. */
        val labels: List<String>
    )

    /**
     * Keys are matched as substrings of a normalized label, so a key such as "car" fires for any
     * label that contains those letters. The values are normalized before use.
     */
    private val SYNONYMS: Map<String, List<String>> = mapOf(
        "shoe" to listOf("حذاء", "احذية", "أحذية", "shoes", "footwear"),
        "footwear" to listOf("حذاء", "احذية", "أحذية", "shoe"),
        "phone" to listOf("هاتف", "جوال", "موبايل", "mobile", "smartphone"),
        "mobile" to listOf("هاتف", "جوال", "موبايل", "phone"),
        "computer" to listOf("كمبيوتر", "حاسوب", "لابتوب", "laptop"),
        "laptop" to listOf("لابتوب", "حاسوب", "كمبيوتر", "computer"),
        "television" to listOf("تلفزيون", "شاشة", "tv"),
        "clothing" to listOf("ملابس", "ثياب", "ازياء", "أزياء", "fashion"),
        "dress" to listOf("فستان", "ملابس", "ازياء", "أزياء"),
        "shirt" to listOf("قميص", "ملابس"),
        "bag" to listOf("حقيبة", "شنطة", "حقائب"),
        "handbag" to listOf("حقيبة", "شنطة", "حقائب"),
        "food" to listOf("طعام", "اغذية", "أغذية", "مأكولات", "غذاء"),
        "beverage" to listOf("مشروب", "مشروبات", "عصير"),
        "drink" to listOf("مشروب", "مشروبات", "عصير"),
        "bottle" to listOf("زجاجة", "عبوة", "قارورة"),
        "furniture" to listOf("اثاث", "أثاث", "مفروشات"),
        "chair" to listOf("كرسي", "كراسي", "اثاث", "أثاث"),
        "table" to listOf("طاولة", "اثاث", "أثاث"),
        "toy" to listOf("لعبة", "العاب", "ألعاب"),
        "book" to listOf("كتاب", "كتب", "مكتبة"),
        "cosmetics" to listOf("تجميل", "مكياج", "عناية"),
        "beauty" to listOf("تجميل", "جمال", "عناية"),
        "watch" to listOf("ساعة", "ساعات"),
        "camera" to listOf("كاميرا", "تصوير"),
        "electronics" to listOf("الكترونيات", "إلكترونيات", "اجهزة", "أجهزة"),
        "appliance" to listOf("اجهزة", "أجهزة", "منزل", "كهربائية"),
        "vehicle" to listOf("سيارة", "سيارات", "مركبة", "قطع غيار"),
        "car" to listOf("سيارة", "سيارات", "مركبة", "قطع غيار"),
        "medicine" to listOf("دواء", "ادوية", "أدوية", "صيدلية"),
        "tool" to listOf("ادوات", "أدوات", "معدات")
    )

    /**
     * The `0` passed to `fromBitmap` is the rotation in degrees, so the bitmap must already be
     * upright.
     */
    suspend fun analyze(bitmap: Bitmap, products: List<StoreProduct>): Result {
        val input = InputImage.fromBitmap(bitmap, 0)
        val scanner = BarcodeScanning.getClient()
        // Takes the first non-blank raw value and trims it. Any failure gives null, which sends
        // the search on to labeling, and `finally` closes the scanner on both paths.
        val barcode = try {
            scanner.process(input).awaitResult()
                .firstOrNull { !it.rawValue.isNullOrBlank() }
                ?.rawValue
                ?.trim()
        } catch (e: Throwable) {
            null
        } finally {
            scanner.close()
        }

        if (!barcode.isNullOrBlank()) {
            val direct = products.filter {
                // A barcode can match either the product's barcode or its code, ignoring case. If
                // nothing matches, the code falls through to visual matching.
                it.barcode.equals(barcode, ignoreCase = true) || it.code.equals(barcode, ignoreCase = true)
            }
            if (direct.isNotEmpty()) {
                return Result(
                    productKeys = direct.mapTo(linkedSetOf()) { it.code },
                    summary = "تم العثور على المنتج بالباركود $barcode",
                    barcode = barcode,
                    labels = emptyList()
                )
            }
        }

        // ML Kit drops labels below 0.45 confidence, and only the top 8 that remain are scored.
        val options = ImageLabelerOptions.Builder().setConfidenceThreshold(0.45f).build()
        val labeler = ImageLabeling.getClient(options)
        val labels = try {
            labeler.process(input).awaitResult()
                .sortedByDescending { it.confidence }
                .take(8)
                .map { LabelHit(it.text, it.confidence) }
        } catch (e: Throwable) {
            emptyList()
        } finally {
            labeler.close()
        }

        // Only products with a positive score are kept, sorted from best to worst.
        val ranked = products.mapNotNull { product ->
            val score = score(product, labels)
            if (score > 0.0) product to score else null
        }.sortedByDescending { it.second }

        // A single synonym hit at confidence 0.8 scores 1.45 × 0.8 = 1.16, which counts as strong.
        // At 0.7 it scores 1.015, which does not.
        val strong = ranked.filter { it.second >= 1.15 }.take(48)
        // When no product is strong, up to 24 of the weaker positive matches are used instead.
        val chosen = if (strong.isNotEmpty()) strong else ranked.take(24)
        val keys = chosen.mapTo(linkedSetOf()) { it.first.code }
        val labelNames = labels.map { it.text }.distinct()
        // Only the first three distinct label names appear in the summary, joined with an Arabic
        // comma.
        val top = labelNames.take(3).joinToString("، ")

        // The message depends on whether products and labels were found. A barcode hit has already
        // returned above.
        val summary = when {
            keys.isNotEmpty() && top.isNotBlank() -> "نتائج مشابهة للصورة: $top"
            keys.isNotEmpty() -> "تم العثور على منتجات مشابهة للصورة"
            top.isNotBlank() -> "تعرفت الكاميرا على: $top، ولم تجد منتجًا مطابقًا حاليًا"
            else -> "لم أستطع التعرف على المنتج بوضوح؛ صوّره من الأمام وبإضاءة أفضل"
        }
        return Result(keys, summary, barcode, labelNames)
    }

    private data class LabelHit(val text: String, val confidence: Float)

    private fun score(product: StoreProduct, labels: List<LabelHit>): Double {
        if (labels.isEmpty()) return 0.0
        /**
         * The name, category, brand and code fields are joined into one normalized string, and
         * matching is done by substring search on it.
         */
        val haystack = normalize(
            listOf(
                product.arabicName,
                product.englishName,
                product.category,
                product.subCategory,
                product.brand,
                product.code
            ).joinToString(" ")
        )

        var score = 0.0
        for (label in labels) {
            val raw = normalize(label.text)
            val expanded = expand(raw)
            val confidence = label.confidence.coerceIn(0f, 1f)
            // A label text of 3 or more characters found whole in the product text earns 3 ×
            // confidence. Its own words are then counted again through `expanded`. For example,
            // "shoe" at 0.9 earns 2.7 + 1.305 = 4.005.
            if (raw.length >= 3 && haystack.contains(raw)) score += 3.0 * confidence
            for (token in expanded) {
                if (token.length >= 2 && haystack.contains(token)) {
                    score += 1.45 * confidence
                }
            }
        }
        /**
         * Being available adds a small bonus. On its own it never makes the score positive,
         * because it is only added when at least one label already matched.
         */
        if (product.available && score > 0.0) score += 0.08
        return score
    }

    /**
     * Lowercases the text, then uses NFD to split accents and Arabic diacritics off the letters
     * and strips them. It folds several Arabic letter variants into one form and turns each run of
     * non-letters and non-digits into a single space. For example, "Café-Latte" becomes "cafe
     * latte".
     */
    private fun normalize(value: String): String = value
        .lowercase()
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .replace("\\p{Mn}+".toRegex(), "")
        .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا')
        .replace('ة', 'ه').replace('ى', 'ي')
        .replace("[^\\p{L}\\p{N}]+".toRegex(), " ")
        .trim()

    /**
     * Returns the label's words of 2 or more characters, plus the normalized synonyms of every key
     * the label contains, without duplicates.
     */
    private fun expand(label: String): Set<String> {
        val out = linkedSetOf<String>()
        out.addAll(label.split(' ').filter { it.length >= 2 })
        SYNONYMS.forEach { (needle, values) ->
            if (label.contains(needle)) out.addAll(values.map(::normalize))
        }
        return out
    }
}

/**
 * Suspends until a Play Services Task finishes, then resumes with its result, rethrows its
 * failure, or cancels the coroutine. The isActive checks stop a late callback from resuming it
 * twice.
 */
private suspend fun <T> Task<T>.awaitResult(): T = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { result ->
        if (continuation.isActive) continuation.resume(result)
    }
    addOnFailureListener { error ->
        if (continuation.isActive) continuation.resumeWithException(error)
    }
    addOnCanceledListener {
        if (continuation.isActive) continuation.cancel()
    }
}
