/*
 * Turns numeric cell values into display text, using either a style's number format or an
 * Excel-like pattern string. Both paths build their digits through fixed and grouped, which use
 * BigDecimal so values never print in exponent form.
 */
package com.pelbevex.erp.data.model

import java.math.BigDecimal
import java.math.RoundingMode

object SpreadsheetNumberFormat {
    const val General = "general"
    const val Number = "number"
    const val Currency = "currency"
    const val Percent = "percent"
    const val Date = "date"
    const val Text = "text"

    val all: List<Pair<String, String>> = listOf(
        General to "عام",
        Number to "رقم",
        Currency to "عملة",
        Percent to "نسبة مئوية",
        Date to "تاريخ",
        Text to "نص"
    )

    /** منازل عشرية افتراضية حسب الصيغة. */
    fun defaultDecimals(format: String): Int = when (format) {
        Currency, Number -> 2
        Percent -> 0
        else -> 0
    }

    /**
     * صياغة قيمة رقمية حسب الصيغة والمنازل. يُرجع null عندما لا يغير الأصل
     * (الصيغة "عام"/"نص"، أو قيمة نصية) فتُعرض القيمة الخام.
     */
    fun apply(v: SheetValue, style: SpreadsheetCellStyle): String? {
        val n = (v as? SheetValue.Num)?.value ?: return null
        // Explicit decimals win; otherwise Number and Currency use 2 and every other format uses
        // 0.
        val d = style.decimals ?: defaultDecimals(style.numberFormat)
        return when (style.numberFormat) {
            Number -> grouped(n, d)
            Currency -> "${grouped(n, d)} ${style.currency ?: "ر.س"}"
            Percent -> "${fixed(n * 100.0, d)}%"
            // A serial that the date conversion rejects yields null, so the raw number is shown
            // instead.
            Date -> runCatching { SpreadsheetFormulaEngine.dateFromSerial(n).toString() }.getOrNull()
            else -> null
        }
    }

    /** تنسيق ثابت بنقطة عشرية وتدوير نصف للأعلى، بلا أي توليد أس. */
    fun fixed(value: Double, decimals: Int): String =
        BigDecimal.valueOf(value).setScale(decimals.coerceIn(0, 10), RoundingMode.HALF_UP).toPlainString()

    /** مع فواصل آلاف (BigDecimal ثابت النقطة + تقسيم نصي، بلا أي توليد أس). */
    fun grouped(value: Double, decimals: Int): String {
        val text = fixed(Math.abs(value), decimals)
        val integer = text.substringBefore('.')
        val fraction = text.substringAfter('.', "")
        // Example: 1234567 reverses to 7654321, chunks into 765,432,1, and reverses back to
        // 1,234,567.
        val groupedInt = integer.reversed().chunked(3).joinToString(",").reversed()
        // The sign is added only when a nonzero digit survives rounding, so -0.001 at 2 decimals
        // prints 0.00, not -0.00.
        val negative = value < 0 && text.any { it in '1'..'9' }
        return (if (negative) "-" else "") + groupedInt +
            (if (fraction.isEmpty()) "" else ".$fraction")
    }

    /** صياغة بقالب Excel للرقم أو التاريخ (yyyy/yy/mm/dd). */
    fun pattern(value: Double, pattern: String): String {
        val p = pattern.trim()
        val lower = p.lowercase()
        if ("yy" in lower || "dd" in lower || "mm" in lower) {
            val d = SpreadsheetFormulaEngine.dateFromSerial(value)
            // yyyy is replaced before yy so a four-digit year token is not read as two two-digit
            // ones, and mm always means the month.
            return lower.replace("yyyy", "%04d".format(d.year))
                .replace("yy", "%02d".format(d.year % 100))
                .replace("mm", "%02d".format(d.monthValue))
                .replace("dd", "%02d".format(d.dayOfMonth))
        }
        val percent = p.endsWith("%")
        val numPat = p.removeSuffix("%")
        // Decimals count the 0 or # placeholders after the point. For example, #,##0.00% scales
        // 0.1234 to 12.34, groups it because of the comma, and gives 12.34%.
        val decimals = numPat.substringAfter('.', "").count { it == '0' || it == '#' }
        val v = if (percent) value * 100.0 else value
        val body = if ("," in numPat) grouped(v, decimals) else fixed(v, decimals)
        return if (percent) "$body%" else body
    }
}
