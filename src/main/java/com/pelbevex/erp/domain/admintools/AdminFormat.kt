package com.pelbevex.erp.domain.admintools

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs

/**
 * تنسيق الأرقام للعرض.
 */
object AdminFormat {
    /**
     * يعرض الرقم بأربع منازل بعد الفاصلة على الأكثر منزوعة الأصفار الزائدة (0.500→0.5)، بتقريب
     * النصف إلى الزوجي وبفواصل آلاف؛ ما دون 1e-9 يُعرض 0.
     */
    fun number(value: Double): String {
        if (abs(value) < 1e-9) return "0" // -0.0 (coefficient × −1) ⇒ 0
        val format = DecimalFormat("#,##0.####", DecimalFormatSymbols(Locale.US))
        format.roundingMode = RoundingMode.HALF_EVEN
        return format.format(value)
    }

    /** نسبة مئوية من نسبة (0.0333→3.33%). */
    fun percent(ratio: Double): String =
        "${number(100 * ratio)}%"

    /** يعرض رقمًا بعدد أقصى [places] من المنازل العشرية (pi = 3.14159265 بـ 2 → 3.14). */
    fun decimals(value: Double, places: Int): String {
        val format = DecimalFormat("0." + "#".repeat(places), DecimalFormatSymbols(Locale.US))
        return format.format(value)
    }

    /** يعرض عددًا صحيحًا بفواصل آلاف بلا كسور. */
    fun whole(value: Long): String =
        DecimalFormat("#,##0", DecimalFormatSymbols(Locale.US)).format(value)

}
