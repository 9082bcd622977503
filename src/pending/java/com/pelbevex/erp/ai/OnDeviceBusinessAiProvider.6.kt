/*
 * Filters records by named date periods and formats answers for an on-device AI provider that
 * works over a native ERP snapshot. Period keys such as "today" or "last_7_days" are tested
 * against record dates by inPeriod, given Arabic labels by periodLabel, and mapped by
 * comparisonFallback to the earlier window they are compared with. Product helpers rank retail
 * prices and work out which product a prompt means, falling back on conversation memory. Text
 * helpers normalize prompts and format money, quantities and percent changes with US number
 * formatting.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate
import java.util.Locale

class OnDeviceBusinessAiProvider(
    private val businessNlu: PelbevexArabicBusinessNlu = PelbevexArabicBusinessNlu()
) : AiProvider {
    private fun inPeriod(raw: String, period: String, today: LocalDate): Boolean {
        // When no date can be read from the raw value, the record matches only the "current"
        // period.
        val date = dateOf(raw) ?: return period == "current"
        // Windows include today: last_7_days covers today-6 through today, and previous_7_days
        // covers today-13 through today-7, the seven days just before it. Unknown keys accept
        // every dated record.
        return when (period) {
            "today" -> date == today
            "yesterday" -> date == today.minusDays(1)
            "day_before_yesterday" -> date == today.minusDays(2)
            // Weeks start on Sunday.
            "this_week" -> {
                // For a Wednesday the 10th, start is Sunday the 7th and the range runs through
                // Saturday the 13th, both ends inclusive.
                val start = today.with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.SUNDAY))
                date in start..start.plusDays(6)
            }
            "last_week" -> {
                val start = today.with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.SUNDAY)).minusWeeks(1)
                date in start..start.plusDays(6)
            }
            "this_month" -> date.year == today.year && date.monthValue == today.monthValue
            "last_month" -> {
                // In January, minusMonths gives December of the prior year, so the year is
                // compared too.
                val previous = today.minusMonths(1)
                date.year == previous.year && date.monthValue == previous.monthValue
            }
            "this_year" -> date.year == today.year
            "last_year" -> date.year == today.year - 1
            "last_7_days" -> date >= today.minusDays(6) && date <= today
            "last_30_days" -> date >= today.minusDays(29) && date <= today
            "previous_7_days" -> date >= today.minusDays(13) && date <= today.minusDays(7)
            "previous_30_days" -> date >= today.minusDays(59) && date <= today.minusDays(30)
            else -> true
        }
    }

    /**
     * "current" and any unknown key get the generic current-data label.
     */
    private fun periodLabel(period: String): String = when (period) {
        "today" -> "اليوم"
        "yesterday" -> "أمس"
        "day_before_yesterday" -> "قبل أمس"
        "this_week" -> "هذا الأسبوع"
        "last_week" -> "الأسبوع الماضي"
        "this_month" -> "هذا الشهر"
        "last_month" -> "الشهر الماضي"
        "this_year" -> "هذه السنة"
        "last_year" -> "السنة الماضية"
        "last_7_days" -> "آخر 7 أيام"
        "last_30_days" -> "آخر 30 يومًا"
        "previous_7_days" -> "السبعة أيام السابقة"
        "previous_30_days" -> "الثلاثين يومًا السابقة"
        else -> "البيانات الحالية"
    }

    /**
     * Each period maps to the adjacent earlier window of the same length. Periods with no earlier
     * window here return null.
     */
    private fun comparisonFallback(period: String): String? = when (period) {
        "today" -> "yesterday"
        "yesterday" -> "day_before_yesterday"
        "this_week" -> "last_week"
        "this_month" -> "last_month"
        "this_year" -> "last_year"
        "last_7_days" -> "previous_7_days"
        "last_30_days" -> "previous_30_days"
        else -> null
    }

    /**
     * Only single-day periods resolve to one date. Every other period gives null.
     */
    private fun dateForPeriod(period: String, today: LocalDate): LocalDate? = when (period) {
        "today", "current" -> today
        "yesterday" -> today.minusDays(1)
        "day_before_yesterday" -> today.minusDays(2)
        else -> null
    }

    /**
     * The 0.004 margin treats values that round to 0.00 as zero, so the text never shows "+0.00"
     * or "-0.00".
     */
    private fun signedMoney(value: Double): String = when {
        value > 0.004 -> "+${money(value)}"
        value < -0.004 -> "-${money(-value)}"
        else -> money(0.0)
    }

    private fun changePercentText(current: Double, previous: Double): String {
        // A near-zero baseline would divide by about zero, so a text note replaces the percentage.
        if (kotlin.math.abs(previous) < 0.005) {
            return if (kotlin.math.abs(current) < 0.005) {
                "، بدون تغير فعلي"
            } else {
                "، ولا توجد قاعدة سابقة كافية لحساب نسبة تغير موثوقة"
            }
        }
        // Dividing by abs(previous) keeps the sign meaningful: previous -100 and current -50 give
        // +50%, a rise.
        val percent = ((current - previous) / kotlin.math.abs(previous)) * 100.0
        val direction = when {
            percent > 0.05 -> "ارتفاع"
            percent < -0.05 -> "انخفاض"
            else -> "استقرار"
        }
        // Locale.US keeps the decimal point a period on any device locale, for example 12.345
        // becomes "12.3%".
        return "، $direction ${"%.1f".format(Locale.US, kotlin.math.abs(percent))}%"
    }

    /**
     * Products with no positive price are skipped, and equal prices are ordered by Arabic name.
     */
    private fun highestRetailProduct(data: NativeErpSnapshot) =
        data.products.asSequence()
            .filter { it.retailPrice > 0.0 }
            .sortedWith(compareByDescending<Product> { it.retailPrice }.thenBy { it.arabicName })
            .firstOrNull()

    /**
     * Uses the same ordering as highestRetailProduct. With fewer than two priced products it
     * returns null.
     */
    private fun secondHighestRetailProduct(data: NativeErpSnapshot) =
        data.products.asSequence()
            .filter { it.retailPrice > 0.0 }
            .sortedWith(compareByDescending<Product> { it.retailPrice }.thenBy { it.arabicName })
            .drop(1)
            .firstOrNull()

    /**
     * Resolution order: a product named in the prompt, then the product kept in memory, then the
     * top-priced product if the last intent asked for it.
     */
    private fun resolveProductMention(
        data: NativeErpSnapshot,
        prompt: String,
        previous: PelbevexConversationMemory.State?
    ) = data.products.firstOrNull { product ->
        entityMentioned(prompt, product.arabicName, product.englishName, product.code, product.barcode)
    } ?: previous
        ?.takeIf { it.entityType == "product" }
        ?.entityName
        ?.let { previousName ->
            data.products.firstOrNull { product ->
                product.code.equals(previousName, ignoreCase = true) ||
                    product.arabicName.equals(previousName, ignoreCase = true) ||
                    product.englishName.equals(previousName, ignoreCase = true)
            }
        } ?: if (previous?.intent == "highest_product_price") {
            highestRetailProduct(data)
        } else {
            null
        }

    private fun entityMentioned(prompt: String, vararg candidates: String?): Boolean {
        val normalizedPrompt = businessNlu.normalize(prompt)
        return candidates.filterNotNull().any { candidate ->
            val normalizedCandidate = businessNlu.normalize(candidate)
            // The three-character minimum keeps short codes from matching inside unrelated words.
            normalizedCandidate.length >= 3 && normalizedPrompt.contains(normalizedCandidate)
        }
    }

    /**
     * Lines starting with "[" are dropped, ignoring leading spaces. The rest are joined into one
     * lowercase line.
     */
    private fun normalizePrompt(raw: String): String = raw
        .lineSequence()
        .filterNot { it.trimStart().startsWith("[") }
        .joinToString(" ")
        .trim()
        .lowercase()

    /**
     * Only the terms are lowercased, so value must already be lowercase, as normalizePrompt
     * returns it.
     */
    private fun hasAny(value: String, vararg terms: String): Boolean =
        terms.any { term -> value.contains(term.lowercase()) }

    /**
     * With grouping, 1234.5 becomes "1,234.50".
     */
    private fun money(value: Double): String = String.format(Locale.US, "%,.2f", value)

    /**
     * Whole numbers lose their decimals: 3.0 gives "3", while 2.5 gives "2.50".
     */
    private fun formatQty(value: Double): String =
        if (value % 1.0 == 0.0) value.toLong().toString() else String.format(Locale.US, "%.2f", value)
}
