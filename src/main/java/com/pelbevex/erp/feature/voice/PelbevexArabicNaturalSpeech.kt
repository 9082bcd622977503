/*
 * Rewrites chat-style text into Arabic wording for a speech engine, turning dates, times, riyal
 * amounts, percentages, Saudi mobile numbers, abbreviations and bare numbers into words. `prepare`
 * trims the input, checks a bounded LRU cache and otherwise calls `prepareUncached`.
 * `prepareUncached` runs a fixed chain of regex passes over one string, so the order of those
 * passes decides which rule claims a run of digits. Number words come from
 * `ArabicNumberWords.cardinal`, and digit-by-digit reading comes from `digitWord`.
 */
package com.pelbevex.erp.feature.voice

import java.text.Normalizer

object PelbevexArabicNaturalSpeech {
    private const val MAX_CACHE_ENTRIES = 160

    // Access-ordered map, so the least recently used entry is evicted first.
    private val cache = object : LinkedHashMap<String, String>(MAX_CACHE_ENTRIES, 0.75f, true) {
        // Called after every put; once the map holds more than 160 keys, the least recently read
        // or written entry is dropped, so the size never exceeds the cap.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean =
            size > MAX_CACHE_ENTRIES
    }

    /**
     * Index 0 is empty so a month number indexes directly; `spokenDate` rejects months outside
     * 1..12 before indexing.
     */
    private val monthNames = arrayOf(
        "", "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
        "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"
    )

    /**
     * Index 0 is empty so the day number is the index; only the range 1..31 is checked, not the
     * length of the month.
     */
    private val dayOrdinals = arrayOf(
        "", "الأول", "الثاني", "الثالث", "الرابع", "الخامس", "السادس", "السابع", "الثامن", "التاسع", "العاشر",
        "الحادي عشر", "الثاني عشر", "الثالث عشر", "الرابع عشر", "الخامس عشر", "السادس عشر", "السابع عشر", "الثامن عشر", "التاسع عشر",
        "العشرون", "الحادي والعشرون", "الثاني والعشرون", "الثالث والعشرون", "الرابع والعشرون", "الخامس والعشرون", "السادس والعشرون", "السابع والعشرون", "الثامن والعشرون", "التاسع والعشرون",
        "الثلاثون", "الحادي والثلاثون"
    )

    /**
     * A linked map keeps the listed order, so the replacements always run in this sequence,
     * case-insensitively and only on whole words.
     */
    private val abbreviations: LinkedHashMap<Regex, String> = linkedMapOf(
        Regex("(?i)\\bNORVEX\\b") to "نورفكس",
        Regex("(?i)\\bERP\\b") to "إي آر بي",
        Regex("(?i)\\bPOS\\b") to "نقطة البيع",
        Regex("(?i)\\bVAT\\b") to "ضريبة القيمة المضافة",
        Regex("(?i)\\bSKU\\b") to "إس كيو يو",
        Regex("(?i)\\bAPI\\b") to "إيه بي آي",
        Regex("(?i)\\bAI\\b") to "الذكاء الاصطناعي",
        Regex("(?i)\\bSAR\\b") to "ريال سعودي"
    )

    /**
     * The lookarounds stop a match inside a longer run of letters or digits, so "123/4/2024" is
     * not read as a date.
     */
    private val DATE_DMY = Regex("""(?<![\p{L}\d])(\d{1,2})[/-](\d{1,2})[/-](\d{4})(?![\p{L}\d])""")
    private val DATE_ISO = Regex("""(?<![\p{L}\d])(\d{4})-(\d{1,2})-(\d{1,2})(?![\p{L}\d])""")
    /**
     * Consumes the word "الساعة" together with the time, because `spokenTime` adds its own
     * "الساعة" and the word would otherwise be spoken twice.
     */
    private val TIME_WITH_LABEL = Regex("""الساعة\s*(\d{1,2}):(\d{2})(?![\p{L}\d])""")
    private val TIME_HM = Regex("""(?<![\p{L}\d])(\d{1,2}):(\d{2})(?![\p{L}\d])""")

    /**
     * Accepts either comma-grouped thousands such as "1,250.5" or plain digits such as "1250.50",
     * with at most two decimals; this is group 1 in both currency patterns.
     */
    private val MONEY_TOKEN =
        """([0-9]{1,3}(?:,[0-9]{3})+(?:\.[0-9]{1,2})?|[0-9]+(?:\.[0-9]{1,2})?)"""

    private val CURRENCY_BEFORE = Regex(
        """(?i)(?:SAR|(?<![\p{L}\d])ر\.?\s*س\.?|ريال(?:\s+سعودي)?)\s*$MONEY_TOKEN"""
    )

    private val CURRENCY_AFTER = Regex(
        """(?i)$MONEY_TOKEN\s*(?:SAR|ر\.?\s*س\.?(?![\p{L}\d])|ريال(?:\s+سعودي)?)"""
    )

    private val PERCENT = Regex("""(?<![\p{L}\d])(-?[0-9]+(?:[.,][0-9]+)?)\s*%""")

    /**
     * Matches "+9665", "9665" or "05" followed by eight digits, with no digit directly before or
     * after.
     */
    private val SAUDI_MOBILE = Regex("""(?<!\d)(?:\+?9665|05)\d{8}(?!\d)""")

    /**
     * The grouped patterns run before the plain ones, and decimals before integers, so "1,234.5"
     * is read whole and not split at its comma or dot.
     */
    private val GROUPED_DECIMAL = Regex("""(?<![\p{L}\d])(-?[0-9]{1,3}(?:,[0-9]{3})+\.[0-9]+)(?![\p{L}\d])""")
    private val GROUPED_INTEGER = Regex("""(?<![\p{L}\d])(-?[0-9]{1,3}(?:,[0-9]{3})+)(?![\p{L}\d])""")
    private val DECIMAL = Regex("""(?<![\p{L}\d])(-?[0-9]+\.[0-9]+)(?![\p{L}\d])""")
    private val INTEGER = Regex("""(?<![\p{L}\d])(-?[0-9]+)(?![\p{L}\d])""")

    /**
     * Synchronized because an access-ordered `LinkedHashMap` changes its order even on a read.
     */
    @Synchronized
    fun prepare(raw: String): String {
        val key = raw.trim()
        // Blank input returns an empty string and is never cached.
        if (key.isBlank()) return ""
        cache[key]?.let { return it }
        val prepared = prepareUncached(key)
        cache[key] = prepared
        return prepared
    }

    internal fun prepareUncached(raw: String): String {
        // NFKC folds compatibility forms, Arabic-Indic digits become ASCII so the `[0-9]` patterns
        // below see them, and tatweel is removed.
        var text = Normalizer
            .normalize(raw, Normalizer.Form.NFKC)
            .replaceArabicIndicDigits()
            .replace("\u0640", "")

        // Fenced blocks are removed before inline backticks; otherwise the inline rule would pair
        // up the fence backticks.
        text = text.replace(Regex("```[\\s\\S]*?```"), " ")
        text = text.replace(Regex("`([^`]*)`"), "$1")
        text = text.replace(Regex("\\[(.*?)]\\((.*?)\\)"), "$1")
        text = text.replace(Regex("https?://\\S+", RegexOption.IGNORE_CASE), " ")
        text = text.replace(Regex("[*_#>]+"), " ")

        // Dates run before times and plain numbers, so their digits are not spoken as separate
        // cardinals; a failed check keeps the text, and later number passes read it.
        text = DATE_DMY.replace(text) { match ->
            val day = match.groupValues[1].toIntOrNull()
            val month = match.groupValues[2].toIntOrNull()
            val year = match.groupValues[3].toLongOrNull()
            spokenDate(day, month, year) ?: match.value
        }

        text = DATE_ISO.replace(text) { match ->
            val year = match.groupValues[1].toLongOrNull()
            val month = match.groupValues[2].toIntOrNull()
            val day = match.groupValues[3].toIntOrNull()
            spokenDate(day, month, year) ?: match.value
        }

        // Out-of-range values such as "25:00" are left as they are and reach the number passes
        // later.
        text = TIME_WITH_LABEL.replace(text) { match ->
            val hour = match.groupValues[1].toIntOrNull()
            val minute = match.groupValues[2].toIntOrNull()
            if (hour == null || minute == null || hour !in 0..23 || minute !in 0..59) {
                match.value
            } else {
                spokenTime(hour, minute)
            }
        }

        text = TIME_HM.replace(text) { match ->
            val hour = match.groupValues[1].toIntOrNull()
            val minute = match.groupValues[2].toIntOrNull()
            if (hour == null || minute == null || hour !in 0..23 || minute !in 0..59) {
                match.value
            } else {
                spokenTime(hour, minute)
            }
        }

        // Amounts are handled before the abbreviation pass, so "SAR 10" becomes one spoken amount
        // rather than a currency name next to a bare number.
        text = CURRENCY_BEFORE.replace(text) { match ->
            spokenMoney(match.groupValues[1]) ?: match.value
        }

        text = CURRENCY_AFTER.replace(text) { match ->
            spokenMoney(match.groupValues[1]) ?: match.value
        }

        text = PERCENT.replace(text) { match ->
            spokenDecimal(match.groupValues[1].replace(',', '.'))?.let { "$it بالمئة" } ?: match.value
        }

        // The "+" is dropped, and each digit is spoken alone: "0501234567" becomes ten digit words
        // rather than one large cardinal.
        text = SAUDI_MOBILE.replace(text) { match ->
            match.value.filter(Char::isDigit).toCharArray().joinToString(" ") { digitWord(it) }
        }

        abbreviations.forEach { (pattern, spoken) ->
            text = pattern.replace(text, spoken)
        }

        // Turns any "ر.س" symbol that no amount pattern consumed into the full currency name.
        text = text.replace(Regex("(?<![\\p{L}\\d])ر\\.?\\s*س\\.?(?![\\p{L}\\d])"), "ريال سعودي")

        text = GROUPED_DECIMAL.replace(text) { match ->
            spokenDecimal(match.value) ?: match.value
        }
        // Commas are removed before parsing, so "12,500" is read as 12500.
        text = GROUPED_INTEGER.replace(text) { match ->
            val value = match.value.replace(",", "").toLongOrNull()
            value?.let { ArabicNumberWords.cardinal(it) } ?: match.value
        }
        text = DECIMAL.replace(text) { match ->
            spokenDecimal(match.value) ?: match.value
        }
        // Values beyond the `Long` range fail to parse and keep their digits.
        text = INTEGER.replace(text) { match ->
            val value = match.value.toLongOrNull() ?: return@replace match.value
            ArabicNumberWords.cardinal(value)
        }

        text = text.replace('؛', '،')
        text = text.replace(Regex("[•▪◦]+"), "، ")
        // Every Latin or Arabic comma ends up as an Arabic comma followed by exactly one space.
        text = text.replace(Regex("""\s*[,،]\s*"""), "، ")
        text = text.replace(Regex("""\s*([.!؟])\s*"""), "$1 ")
        text = text.replace(Regex("""\s+"""), " ").trim()
        return text
    }

    /**
     * Returning null tells the caller to keep the original match.
     */
    private fun spokenDate(day: Int?, month: Int?, year: Long?): String? {
        if (day == null || month == null || year == null) return null
        if (day !in 1..31 || month !in 1..12) return null
        return "${dayOrdinals[day]} من ${monthNames[month]} عام ${spokenYear(year)}"
    }

    /**
     * Years outside 2000..2099 are spoken as a plain cardinal.
     */
    private fun spokenYear(year: Long): String {
        if (year !in 2000..2099) {
            return ArabicNumberWords.cardinal(year)
        }

        // For 2024, rest is 24; its cardinal, with the tens word changed to genitive, is appended
        // to "ألفين و".
        val rest = (year - 2000L).toInt()
        if (rest == 0) return "ألفين"
        // Tens take the genitive form after "ألفين و".
        val cardinal = ArabicNumberWords.cardinal(rest.toLong())
            .replace("عشرون", "عشرين")
            .replace("ثلاثون", "ثلاثين")
            .replace("أربعون", "أربعين")
            .replace("خمسون", "خمسين")
            .replace("ستون", "ستين")
            .replace("سبعون", "سبعين")
            .replace("ثمانون", "ثمانين")
            .replace("تسعون", "تسعين")

        return "ألفين و$cardinal"
    }

    private fun spokenTime(hour: Int, minute: Int): String {
        // Converts to a 12-hour clock: 0 becomes 12 and 13 becomes 1, so `displayHour` is always
        // 1..12.
        val displayHour = when {
            hour == 0 -> 12
            hour > 12 -> hour - 12
            else -> hour
        }

        val hourNames = arrayOf(
            "", "الواحدة", "الثانية", "الثالثة", "الرابعة", "الخامسة", "السادسة",
            "السابعة", "الثامنة", "التاسعة", "العاشرة", "الحادية عشرة", "الثانية عشرة"
        )

        // The period is picked from the 24-hour value: 14 gives "ظهرًا", and hours 21..23 and 0..4
        // give "ليلًا".
        val period = when {
            hour in 5..11 -> "صباحًا"
            hour in 12..16 -> "ظهرًا"
            hour in 17..20 -> "مساءً"
            else -> "ليلًا"
        }

        return when (minute) {
            0 -> "الساعة ${hourNames[displayHour]} $period"
            15 -> "الساعة ${hourNames[displayHour]} والربع $period"
            30 -> "الساعة ${hourNames[displayHour]} والنصف $period"
            45 -> {
                // For 10:45 this says eleven minus a quarter; 12 wraps to 1, and the period still
                // comes from the original hour.
                val next = if (displayHour == 12) 1 else displayHour + 1
                "الساعة ${hourNames[next]} إلا الربع $period"
            }
            else -> "الساعة ${hourNames[displayHour]} و${ArabicNumberWords.cardinal(minute.toLong())} دقيقة $period"
        }
    }

    private fun spokenMoney(number: String): String? {
        val cleaned = number.replace(",", "").trim()
        val parts = cleaned.split('.')
        val riyals = parts.getOrNull(0)?.toLongOrNull() ?: return null
        // Only the first two decimals count, padded on the right: "5.5" gives 50 halalas and
        // "5.05" gives 5; zero halalas are left unspoken.
        val halalas = parts.getOrNull(1)
            ?.take(2)
            ?.padEnd(2, '0')
            ?.toIntOrNull() ?: 0

        val base = ArabicNumberWords.cardinal(riyals) + " ريال سعودي"
        return if (halalas > 0) {
            base + " و" + ArabicNumberWords.cardinal(halalas.toLong()) + " هللة"
        } else {
            base
        }
    }

    /**
     * Commas are removed first, so they act only as group separators; "-3.14" becomes "سالب", the
     * cardinal for 3, "فاصلة", then the digit words for 1 and 4.
     */
    private fun spokenDecimal(number: String): String? {
        val normalized = number.replace(",", "")
        val negative = normalized.startsWith('-')
        val unsigned = normalized.removePrefix("-")
        val parts = unsigned.split('.')
        val integer = parts.getOrNull(0)?.toLongOrNull() ?: return null
        val fraction = parts.getOrNull(1)?.takeIf { it.isNotBlank() }

        val sign = if (negative) "سالب " else ""
        if (fraction == null) {
            return sign + ArabicNumberWords.cardinal(integer)
        }

        val spokenFraction = fraction.toCharArray().joinToString(" ") { digitWord(it) }
        return sign + ArabicNumberWords.cardinal(integer) + " فاصلة " + spokenFraction
    }

    /**
     * Both the Arabic-Indic and the Extended Arabic-Indic digit ranges are mapped to ASCII by
     * their offset from their own zero.
     */
    private fun String.replaceArabicIndicDigits(): String {
        return buildString(length) {
            for (char in this@replaceArabicIndicDigits) {
                append(
                    when (char) {
                        in '٠'..'٩' -> '0' + (char - '٠')
                        in '۰'..'۹' -> '0' + (char - '۰')
                        else -> char
                    }
                )
            }
        }
    }

    /**
     * Any character that is not an ASCII digit is returned unchanged.
     */
    private fun digitWord(char: Char): String {
        return when (char) {
            '0' -> "صفر"
            '1' -> "واحد"
            '2' -> "اثنان"
            '3' -> "ثلاثة"
            '4' -> "أربعة"
            '5' -> "خمسة"
            '6' -> "ستة"
            '7' -> "سبعة"
            '8' -> "ثمانية"
            '9' -> "تسعة"
            else -> char.toString()
        }
    }
}
