/*
 * Turns pasted chat text into a merged list of requested items with quantities and units, and
 * scores how alike two item names are. parse reads the text line by line, takes a sender from
 * header matches, and sends system lines and greetings to a skipped list. It splits the remaining
 * lines into pieces and hands each one to item, which strips filler, finds a quantity and unit at
 * the start or end of the words, and keeps the rest as the name. Pieces whose keys are equal are
 * merged in first-seen order. likeness scores two names from their keys, mixing a bigram Dice
 * score with word coverage, so it shares normalize and tokens with the merging.
 */
package com.pelbevex.erp.data

import kotlin.math.abs

object ItemText {

    /**
     * Bidi and direction marks plus the byte-order mark; parse strips them from the raw text, and
     * normalize strips them again.
     */
    private val marks = Regex("[\\u200e\\u200f\\u202a-\\u202e\\u2066-\\u2069\\ufeff]")
    private val tashkeel = Regex("")
    private val bracketHead = Regex("")
    private val dashHead = Regex("")
    private val numbering = Regex("")
    private val emoji = Regex("")

    /** وحدات القياس المعروفة. */
    val units = listOf(
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", ""
    )

    /** كلمات تعني اثنين، مع الوحدة المقابلة لكل منها. */
    private val duals = mapOf("" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "")

    /** أعداد مكتوبة بالحروف. */
    private val words = mapOf(
        "" to 1.0, "" to 1.0, "" to 1.0,
        "" to 2.0, "" to 2.0, "" to 2.0,
        "" to 3.0, "" to 3.0, "" to 3.0,
        "" to 4.0, "" to 4.0, "" to 4.0, "" to 4.0,
        "" to 5.0, "" to 5.0, "" to 5.0,
        "" to 6.0, "" to 6.0, "" to 6.0,
        "" to 7.0, "" to 7.0,
        "" to 8.0, "" to 8.0,
        "" to 9.0, "" to 9.0,
        "" to 10.0, "" to 10.0, "" to 10.0,
        "" to 12.0
    )

    /** كلمات حشو تُحذف من نص البند. */
    private val filler = listOf(
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", ""
    )

    /** تحيات وردود تُتجاهل وتُعرض للمراجعة. */
    private val noise = listOf(
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", ""
    )

    /** أسطر نظاميّة في تصدير المحادثة تُتجاهل. */
    private val systemLines = listOf(
        "<media omitted>", "<الوسائط غير مضمنة>", "تم استبعاد الوسائط",
        "تم حذف هذه الرسالة", "this message was deleted", "you deleted this message",
        "الرسائل والمكالمات مشفرة", "messages and calls are end-to-end encrypted",
        "حذفت هذه الرسالة", "null", "", "رسالة صوتية", "voice message",
        "sticker omitted", "", "image omitted", ""
    )

    // ─────────────────────────────────────────────────────────────────────────
    // تطبيع
    // ─────────────────────────────────────────────────────────────────────────

    fun normalize(s: String): String {
        // Alef variants fold to bare alef, taa marbuta to haa, alef maqsura and hamza-on-yaa to
        // yaa, and hamza-on-waw to waw. Any character that is not a letter, a digit or '.' becomes
        // a space, so punctuation splits words.
        val spaced = s.replace(marks, "").replace(tashkeel, "")
            .let { text ->
                buildString(text.length) {
                    for (ch in text) {
                        // Both Arabic-Indic digit ranges map to ASCII by offset: for '٣', ch minus
                        // '٠' is 3, and '0' plus 3 gives '3'.
                        append(when (ch) {
                            'أ', 'إ', 'آ', 'ٱ' -> 'ا'
                            'ة' -> 'ه'
                            'ى' -> 'ي'
                            'ؤ' -> 'و'
                            'ئ' -> 'ي'
                            in '٠'..'٩' -> ('0' + (ch - '٠'))
                            in '۰'..'۹' -> ('0' + (ch - '۰'))
                            else -> {
                                if (ch.isLetterOrDigit() || ch == '.') ch.lowercaseChar()
                                else ' '
                            }
                        })
                    }
                }
            }
        return spaced.replace(Regex(""), " ").trim()
    }

    fun tokens(s: String): List<String> = normalize(s)
        .split(*charArrayOf()).filter { it.isNotBlank() }
        .map { t ->
            when {
                // The length check keeps short words whole; a five-letter word that loses two
                // characters still keeps three.
                t.length > 4 && t.startsWith("") -> t.drop(2)
                t.length > 4 && t.startsWith("") -> t.drop(3)
                else -> t
            }
        }

    /**
     * Canonical form used by parse to merge repeats and by likeness to compare; names with equal
     * token lists get equal keys.
     */
    fun key(s: String): String = tokens(s).joinToString(" ")

    private fun number(s: String): Double? {
        // A comma is accepted as the decimal point, so "2,5" gives 2.5; otherwise the words map is
        // tried, which gives null for unknown text.
        normalize(s).replace(',', '.').toDoubleOrNull()?.let { return it }
        return words[normalize(s)]
    }

    private fun isUnit(s: String): Boolean {
        val n = normalize(s)
        // Compares normalized forms so spelling variants of a unit still match; every entry is
        // normalized again on each call.
        return units.any { normalize(it) == n }
    }

    /** يحذف كلمة المثنّى من الموضع i ويعيد وحدتها، أو null إن لم تكن كلمة مثنّى. */
    private fun takeDual(parts: MutableList<String>, i: Int): String? {
        // parts changes only on a match, so callers can chain ?: to try other rules on the
        // unchanged list.
        val u = duals[parts[i]] ?: return null
        parts.removeAt(i); return u
    }

    // ─────────────────────────────────────────────────────────────────────────
    // استخراج البند
    // ─────────────────────────────────────────────────────────────────────────

    fun item(piece: String): RequestItem? {
        var t = piece.replace(emoji, " ")
        t = t.replace(numbering, "").trim().trim(*charArrayOf())
        // A piece that is empty after stripping yields null, and parse then records it as skipped.
        if (t.isBlank()) return null

        for (f in filler) t = t.replace(Regex("" + Regex.escape(f) + ""), " ")
        t = t.replace(Regex(""), " ").trim()

        // qty stays null and unit stays empty when no rule below finds them.
        var qty: Double? = null
        var unit = ""

        Regex("")
            .find(t)?.let { m ->
                qty = number(m.groupValues[1].ifBlank { m.groupValues[2] }); t = t.removeRange(m.range).trim()
            }

        var parts = t.split(*charArrayOf()).filter { it.isNotBlank() }.toMutableList()

        // A leading dual word sets qty 2 and its unit. A leading number is taken only if another
        // word follows, and a unit after it only if a name word still remains after that.
        if (parts.isNotEmpty() && qty == null) {
            takeDual(parts, 0)?.let { unit = it; qty = 2.0 }
                ?: number(parts[0])?.let { n ->
                    if (parts.size > 1) { qty = n; parts.removeAt(0)
                        if (parts.size > 1 && isUnit(parts[0])) unit = parts.removeAt(0) }
                }
        }

        // Trailing rules run only when nothing was found at the start. They are tried in order:
        // dual word, number then unit, unit then number, and a bare number with a digit that does
        // not match the excluded pattern. parts.size > 2 keeps one name word: for [A, 3, U] with U
        // in units, unit is U, qty is 3.0 and parts becomes [A].
        if (parts.size > 1 && qty == null) {
            val last = parts.last()
            takeDual(parts, parts.lastIndex)?.let { unit = it; qty = 2.0 }
                ?: run {
                    if (isUnit(last) && parts.size > 2 && number(parts[parts.size - 2]) != null) {
                        unit = last
                        qty = number(parts[parts.size - 2])
                        parts = parts.dropLast(2).toMutableList()
                    } else if (number(last) != null && parts.size > 2 && isUnit(parts[parts.size - 2])) {
                        unit = parts[parts.size - 2]
                        qty = number(last)
                        parts = parts.dropLast(2).toMutableList()
                    } else if (number(last) != null && last.any { it.isDigit() }
                               && !Regex("", RegexOption.IGNORE_CASE).matches(last)) {
                        qty = number(last); parts.removeAt(parts.lastIndex)
                    }
                }
        }

        // A unit still at the end after a quantity was found elsewhere moves into unit, as long as
        // a name word stays.
        if (unit.isBlank() && parts.size > 1 && isUnit(parts.last()) && qty != null) {
            unit = parts.removeAt(parts.lastIndex)
        }

        val name = parts.joinToString(" ").trim().trim(*charArrayOf())
        // Names shorter than two characters, or made only of digits and spaces, are rejected.
        if (name.length < 2) return null
        if (name.all { it.isDigit() || it.isWhitespace() }) return null
        return RequestItem(name = name, qty = qty, unit = unit)
    }

    // ─────────────────────────────────────────────────────────────────────────
    // لصق محادثة كاملة
    // ─────────────────────────────────────────────────────────────────────────

    fun parse(text: String): ParsedText {
        // Keeps each sender once, in first-seen order.
        val senders = linkedSetOf<String>()
        val pieces = mutableListOf<String>()
        val skipped = mutableListOf<SkippedLine>()

        // Removing \r stops CRLF endings from leaving a stray character before header matching.
        for (raw in text.replace("\r", "").replace(marks, "").lines()) {
            var line = raw.trim()
            if (line.isBlank()) continue

            // Either header pattern gives the sender in group 1 and the message in group 2.
            val m = bracketHead.matchEntire(line) ?: dashHead.matchEntire(line)
            if (m != null) { senders.add(m.groupValues[1].trim()); line = m.groupValues[2].trim() }

            val n = normalize(line)
            if (line.isBlank()) continue

            // أسطر نظاميّة تُضاف إلى الأسطر المتجاهَلة
            if (systemLines.any { n.contains(normalize(it)) &&
                n.length < normalize(it).length + 12 }) {
                skipped.add(SkippedLine(line, "ليست نصًا"))
                continue
            }

            // تحيات وردود تُعرض للمراجعة فقط
            if (noise.any { t -> val nt = normalize(t); n == nt || (n.startsWith(nt) && n.length <= nt.length + 6) }) {
                skipped.add(SkippedLine(line, "تحية أو رد"))
                continue
            }

            line.split(*charArrayOf())
                .map { it.trim() }.filter { it.isNotBlank() }
                .forEach { pieces.add(it) }
        }

        // تجميع مرتّب مع دمج الأصناف المتكررة.
        val merged = linkedMapOf<String, RequestItem>()
        for (p in pieces) {
            val ri = item(p)
            if (ri == null) {
                // Single-character rejects are dropped silently; longer ones are listed with a
                // reason.
                if (p.length > 1) skipped.add(SkippedLine(p, "ليس صنفًا"))
                continue
            }
            val k = key(ri.name)
            val existing = merged[k]
            merged[k] = if (existing == null) {
                // seenQty starts with the quantity if one is known, else it is empty.
                ri.copy(seenQty = listOfNotNull(ri.qty))
            } else {
                // يزيد عدد الذكرات ويحتفظ بآخر كمية ووحدة معروفتين.
                existing.copy(
                    times = existing.times + 1,
                    qty = ri.qty ?: existing.qty,
                    unit = ri.unit.ifBlank { existing.unit },
                    seenQty = existing.seenQty + listOfNotNull(ri.qty)
                )
            }
        }
        // Items come in first-mention order. Skipped lines list system and greeting lines first,
        // then rejected pieces.
        return ParsedText(merged.values.toList(), skipped, senders.toList())
    }

    // ─────────────────────────────────────────────────────────────────────────
    // أشكال كتابة للصنف الواحد (Bigram Dice + مطابقة مقطعيّة)
    // ─────────────────────────────────────────────────────────────────────────

    private fun grams(s: String): List<String> {
        // Inner spaces are removed and one space pads each side, so "ab" becomes " ab " and gives
        // " a", "ab", "b ". A key of n letters gives n+1 bigrams.
        val t = " " + s.replace(" ", "") + " "
        return (0 until t.length - 1).map { t.substring(it, it + 2) }
    }

    fun likeness(a: String, b: String): Double {
        val ka = key(a); val kb = key(b)
        if (ka.isBlank() || kb.isBlank()) return 0.0
        if (ka == kb) return 1.0
        val ga = grams(ka); val gb = grams(kb).toMutableList()
        var bd = 0
        // Each bigram of b is removed once it matches, so repeated bigrams are not counted twice.
        for (g in ga) { val i = gb.indexOf(g); if (i >= 0) { bd++; gb.removeAt(i) } }
        // Dice is 2 × shared / total. "ab" and "ac" share only " a", so the score is 2 × 1 / 6 ≈
        // 0.33.
        val bDice = 2.0 * bd / (ga.size + grams(kb).size)
        val ta = ka.split(*charArrayOf()); val tb = kb.split(*charArrayOf())
        // Two words match when they are equal. Words of three or more characters also match when
        // one is a prefix of the other or small allows them.
        fun inA(t: String, xs: List<String>) = xs.any { s ->
            s == t || (t.length >= 3 && s.length >= 3 &&
                (s.startsWith(t) || t.startsWith(s) || small(t, s)))
        }
        // covB is the share of a's words found in b, and covA is the share of b's words found in
        // a.
        val covB = ta.count { inA(it, tb) }.toDouble() / ta.size
        val covA = tb.count { inA(it, ta) }.toDouble() / tb.size
        // The blend weights a's coverage at 0.9 but never falls below the plain average. covB 1
        // and covA 0.5 give 0.95, which times 0.97 is about 0.92.
        val cov = (covB * 0.9 + covA * 0.1).coerceAtLeast((covB + covA) / 2.0)
        // The cap at 0.99 means only identical keys score 1.0.
        return minOf(0.99, maxOf(bDice, 0.97 * cov))
    }

    // هل تختلف الكلمتان (أربعة أحرف فأكثر) بتعديل واحد على الأكثر: إضافة حرف أو حذفه أو استبداله.
    private fun small(x: String, y: String): Boolean {
        // Lengths more than one apart, or a shorter word under four characters, return false at
        // once.
        if (abs(x.length - y.length) > 1) return false
        if (minOf(x.length, y.length) < 4) return false
        var i = 0; var j = 0; var errors = 0
        while (i < x.length && j < y.length) {
            if (x[i] == y[j]) { i++; j++ } else {
                errors++
                if (errors > 1) return false
                // On a mismatch, the index of the longer word moves on; with equal lengths both
                // move, which counts as a substitution.
                if (x.length > y.length) i++ else if (x.length < y.length) j++ else { i++; j++ }
            }
        }
        // Leftover characters count as edits. "abcd" against "abcde" matches four characters and
        // leaves one over, so it passes.
        errors += (x.length - i) + (y.length - j)
        return errors <= 1
    }
}
