/*
 * Spells a Long as Arabic cardinal words for speech. Values up to 999,999,999,999 are split into
 * billion, million and thousand groups joined with " و". Each group's count is spelled by
 * recursing into cardinal, and the remainder below a thousand comes from the hundreds, tens and
 * units tables. Zero, negative values and larger values take their own branches, and the largest
 * values are read digit by digit.
 */
package com.pelbevex.erp.feature.voice

object ArabicNumberWords {
    private data class Scale(val value: Long, val one: String, val two: String, val plural: String)

    fun cardinal(value: Long): String = when {
        value == 0L -> units[0]
        // abs() would overflow for Long.MIN_VALUE, so spell its digits instead
        value == Long.MIN_VALUE -> "سالب " + digitByDigit(value.toString().removePrefix("-"))
        value < 0L -> "سالب " + cardinal(kotlin.math.abs(value))
        /**
         * Values above 999,999,999,999 are read one digit at a time, so 1,000,000,000,000 becomes
         * the word for one followed by twelve words for zero.
         */
        value > 999_999_999_999L -> digitByDigit(value.toString())
        else -> {
            var remainder = value
            val parts = mutableListOf<String>()
            // Scales run from largest to smallest, and each one takes its share and leaves the
            // remainder. For 2,003,015, the million count of 2 gives "مليونان", the thousand count
            // of 3 gives "ثلاثة آلاف", and 15 comes from units.
            listOf(Scale(1_000_000_000, "مليار", "ملياران", "مليارات"), Scale(1_000_000, "مليون", "مليونان", "ملايين"), Scale(1_000, "ألف", "ألفان", "آلاف")).forEach { scale ->
                val major = remainder / scale.value
                if (major > 0L) { parts += scaled(major, scale); remainder %= scale.value }
            }
            if (remainder > 0L) parts += underThousand(remainder.toInt())
            parts.joinToString(" و")
        }
    }

    /**
     * Counts of one and two use the singular and dual forms alone. Counts from 3 to 10 take the
     * plural, and larger counts take the singular after the spelled count, so 11 thousand becomes
     * "أحد عشر ألف".
     */
    private fun scaled(count: Long, scale: Scale) = when {
        count == 1L -> scale.one
        count == 2L -> scale.two
        count in 3..10 -> cardinal(count) + " " + scale.plural
        else -> cardinal(count) + " " + scale.one
    }

    private fun underThousand(value: Int): String {
        if (value < 100) return underHundred(value)
        val hundred = value / 100; val rest = value % 100
        val base = hundreds[hundred].orEmpty()
        return if (rest == 0) base else base + " و" + underHundred(rest)
    }

    private fun underHundred(value: Int): String {
        if (value < 20) return units[value]
        val ten = value / 10 * 10; val unit = value % 10
        val tenText = tens[ten] ?: value.toString()
        // The unit comes before the tens word, so 25 becomes "خمسة وعشرون".
        return if (unit == 0) tenText else units[unit] + " و" + tenText
    }

    private fun digitByDigit(value: String) = value.toCharArray().joinToString(" ") { ch ->
        when (ch) {
            '0' -> "صفر"; '1' -> "واحد"; '2' -> "اثنان"; '3' -> "ثلاثة"; '4' -> "أربعة"
            '5' -> "خمسة"; '6' -> "ستة"; '7' -> "سبعة"; '8' -> "ثمانية"; '9' -> "تسعة"
            else -> ch.toString()
        }
    }

    private val units = arrayOf("صفر", "واحد", "اثنان", "ثلاثة", "أربعة", "خمسة", "ستة", "سبعة", "ثمانية", "تسعة", "عشرة", "أحد عشر", "اثنا عشر", "ثلاثة عشر", "أربعة عشر", "خمسة عشر", "ستة عشر", "سبعة عشر", "ثمانية عشر", "تسعة عشر")
    private val tens = mapOf(20 to "عشرون", 30 to "ثلاثون", 40 to "أربعون", 50 to "خمسون", 60 to "ستون", 70 to "سبعون", 80 to "ثمانون", 90 to "تسعون")
    private val hundreds = mapOf(1 to "مئة", 2 to "مئتان", 3 to "ثلاثمئة", 4 to "أربعمئة", 5 to "خمسمئة", 6 to "ستمئة", 7 to "سبعمئة", 8 to "ثمانمئة", 9 to "تسعمئة")
}
