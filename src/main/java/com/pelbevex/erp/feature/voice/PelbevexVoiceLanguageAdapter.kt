package com.pelbevex.erp.feature.voice

import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.text.Normalizer

/**
 * Adapter for recognized speech in Arabic dialects and local ERP vocabulary.
 *
 * It performs deterministic normalization of common Saudi conversational aliases and
 * corrects near-miss terms against loaded ERP master data.
 */
class PelbevexVoiceLanguageAdapter {
    /**
     * Returned by adapt: the adapted text, how many lexicon corrections were applied, and how many
     * dialect alias occurrences were replaced.
     */
    data class Result(
        val text: String,
        val correctedTerms: Int,
        val dialectAliases: Int,
    )

    /**
     * A lexicon entry: display is the text written into the output when the entry wins, normalized
     * is the form compared against speech, and tokenCount decides which window size the entry
     * competes in.
     */
    private data class LexiconTerm(
        val display: String,
        val normalized: String,
        val tokenCount: Int,
    )

    /**
     * Cache key, compared by identity, so passing a different snapshot instance rebuilds the
     * lexicon even if its contents are equal.
     */
    private var cachedSnapshot: NativeErpSnapshot? = null
    private var lexicon: List<LexiconTerm> = emptyList()

    /**
     * Cleans the text, rewrites dialect aliases, then slides windows of one to four tokens over
     * the words and replaces each window that is a close, unambiguous near-miss of a lexicon term
     * of the same token count.
     */
    fun adapt(raw: String, snapshot: NativeErpSnapshot?): Result {
        val cleaned = cleanup(raw)
        if (cleaned.isBlank()) return Result("", 0, 0)
        val dialectText = normalizeSaudiConversationalAliases(cleaned)
        var text = dialectText.first
        val dialectCount = dialectText.second
        val terms = snapshot?.let { lexiconFor(it) }.orEmpty()
        // Without a snapshot, or with an empty lexicon, only the dialect rewrite is applied.
        if (terms.isEmpty()) return Result(text, 0, dialectCount)
        val tokens = text.split(' ').filter { it.isNotBlank() }.toMutableList()
        if (tokens.isEmpty()) return Result(text, 0, dialectCount)
        var correctedTerms = 0
        val byTokenCount = terms.groupBy { it.tokenCount }
        // Larger windows run first, so a multi-word term is matched before its single words can be
        // corrected one by one.
        for (windowSize in byTokenCount.keys.sortedDescending()) {
            if (windowSize !in 1..4 || windowSize > tokens.size) continue
            var index = 0
            // The bound is re-read on every pass because a replacement shrinks tokens by
            // windowSize minus one.
            while (index <= tokens.size - windowSize) {
                val spoken = tokens.subList(index, index + windowSize).joinToString(" ")
                val normalizedSpoken = normalizeMatch(spoken)
                if (!eligibleWindow(normalizedSpoken)) {
                    index++
                    continue
                }
                // Scores are normalized edit distances; the best match must also clearly beat the runner-up.
                var best: LexiconTerm? = null
                var bestScore = 1.0
                var secondBestScore = 1.0
                for (term in byTokenCount[windowSize].orEmpty()) {
                    // A term identical to the spoken window means it was heard right, so no
                    // neighbour may replace it.
                    if (term.normalized == normalizedSpoken) { best = null; break }
                    // Cheap length filter: the length difference alone is a lower bound on the
                    // edit distance, so terms beyond the term's budget are skipped before the DP
                    // runs.
                    if (kotlin.math.abs(term.normalized.length - normalizedSpoken.length) > maxEditDistance(term.normalized.length)) continue
                    val distance = levenshtein(normalizedSpoken, term.normalized, maxEditDistance(term.normalized.length))
                    if (distance < 0) continue
                    // Distance divided by the longer length, e.g. one edit between two
                    // six-character strings gives 1/6 ≈ 0.167.
                    val score = distance.toDouble() / maxOf(normalizedSpoken.length, term.normalized.length).coerceAtLeast(1)
                    if (score < bestScore) {
                        // A score equal to the current best lands in the else branch as second
                        // best, so a tie leaves a gap of zero and blocks the correction.
                        secondBestScore = bestScore
                        bestScore = score
                        best = term
                    } else if (score < secondBestScore) {
                        secondBestScore = score
                    }
                }
                // With one edit, a six-character pair scores 0.167 and passes, but a
                // five-character pair scores 0.2 and fails.
                val threshold = if (normalizedSpoken.length <= 6) 0.17 else 0.21
                val scoreGap = secondBestScore - bestScore
                // If only one candidate scored, secondBestScore stays 1.0 and the gap requirement
                // is easily met.
                if (best != null && bestScore <= threshold && scoreGap >= 0.055) {
                    // The display string becomes a single list element even if it contains spaces,
                    // so later, smaller windows treat it as one token; advancing index skips it in
                    // this pass.
                    repeat(windowSize) { tokens.removeAt(index) }
                    tokens.add(index, best.display)
                    correctedTerms++
                    index += 1
                } else {
                    index += 1
                }
            }
        }
        text = tokens.joinToString(" ")
        // Whitespace is collapsed again because inserted display strings are joined with the
        // remaining tokens.
        return Result(text.replace(Regex("\\s+"), " ").trim(), correctedTerms, dialectCount)
    }

    /**
     * Builds the lexicon from master-data names plus fixed finance terms; an empty result is
     * rebuilt on every call since the cache check requires a non-empty list.
     */
    private fun lexiconFor(snapshot: NativeErpSnapshot): List<LexiconTerm> {
        if (cachedSnapshot === snapshot && lexicon.isNotEmpty()) return lexicon
        // Insertion order is kept, which matters because take(4500) keeps the earliest entries,
        // products first.
        val raw = LinkedHashSet<String>(4096)
        snapshot.products.forEach { product ->
            addRawTerm(raw, product.arabicName)
            addRawTerm(raw, product.englishName)
            addRawTerm(raw, product.brand)
            addRawTerm(raw, product.mainCategory)
            addRawTerm(raw, product.subCategory)
            addRawTerm(raw, product.branch)
            addRawTerm(raw, product.unit)
            addRawTerm(raw, product.baseUnit)
            addRawTerm(raw, product.purchaseUnit)
            addRawTerm(raw, product.saleUnit)
        }
        snapshot.suppliers.forEach {
            addRawTerm(raw, it.arabicName)
            addRawTerm(raw, it.englishName)
        }
        snapshot.customers.forEach {
            addRawTerm(raw, it.arabicName)
            addRawTerm(raw, it.englishName)
        }
        snapshot.units.forEach {
            addRawTerm(raw, it.arabicName)
            addRawTerm(raw, it.englishName)
            addRawTerm(raw, it.symbol)
        }
        snapshot.warehouses.forEach {
            addRawTerm(raw, it.name)
            addRawTerm(raw, it.branch)
            addRawTerm(raw, it.location)
        }
        snapshot.hrBranches.forEach {
            addRawTerm(raw, it.arabicName)
            addRawTerm(raw, it.englishName)
            addRawTerm(raw, it.city)
        }
        snapshot.employees.forEach {
            addRawTerm(raw, it.fullName)
            addRawTerm(raw, it.department)
            addRawTerm(raw, it.position)
            addRawTerm(raw, it.branch)
        }
        // Appended last, so these fixed terms are the first dropped when master data fills the
        // 4500 limit.
        listOf("NORVEX", "نورفكس", "ضريبة القيمة المضافة", "ضريبة", "حد إعادة الطلب", "سعر التجزئة", "سعر الجملة", "تكلفة المخزون", "ذمم مدينة", "ذمم دائنة", "ريال سعودي", "ريال", "دولار", "يورو").forEach { addRawTerm(raw, it) }
        lexicon = raw.asSequence()
            .mapNotNull { display ->
                val normalized = normalizeMatch(display)
                // Token count is taken from the normalized form, since punctuation removal can
                // merge or drop words.
                val tokenCount = normalized.split(' ').count { it.isNotBlank() }
                if (eligibleLexiconTerm(normalized, tokenCount)) LexiconTerm(display, normalized, tokenCount) else null
            }
            .distinctBy { it.normalized }
            .take(4500)
            .toList()
        cachedSnapshot = snapshot
        return lexicon
    }

    /**
     * Ignores nulls and keeps only terms of 3 to 64 characters after whitespace collapsing.
     */
    private fun addRawTerm(raw: MutableSet<String>, value: String?) {
        val clean = value?.trim()?.replace(Regex("\\s+"), " ") ?: return
        if (clean.length in 3..64) raw.add(clean)
    }

    /**
     * Padding with spaces lets the lookarounds match whole words at the start and end; cleanup
     * removes the padding again.
     */
    private fun normalizeSaudiConversationalAliases(value: String): Pair<String, Int> {
        var text = " $value "
        var count = 0
        val replacements = listOf(
            Regex("(?<!\\S)(?:ابغى|أبغى|ابي|أبي|ودّي|ودي)(?!\\S)") to "أريد",
            Regex("(?<!\\S)(?:عطني|اعطيني|أعطيني)(?!\\S)") to "أعطني",
            Regex("(?<!\\S)(?:ورني|وريني)(?!\\S)") to "اعرض لي",
            Regex("(?<!\\S)(?:الحين)(?!\\S)") to "الآن",
        )
        replacements.forEach { (pattern, replacement) ->
            val matches = pattern.findAll(text).count()
            if (matches > 0) {
                count += matches
                text = pattern.replace(text, replacement)
            }
        }
        return cleanup(text) to count
    }

    /**
     * Applies NFKC, turns the listed punctuation characters into spaces, strips the characters in
     * the listed ranges, and collapses whitespace.
     */
    private fun cleanup(value: String): String {
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFKC)
            .replace('،', ' ')
            .replace('؛', ' ')
            .replace('؟', ' ')
        return normalized
            .replace(Regex("[\\u064B-\\u065F\\u0670\\u06D6-\\u06ED]"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Folds letter variants to one form so differing spellings compare equal, e.g. "إدارة" becomes
     * "اداره", then drops everything but letters, digits and spaces.
     */
    private fun normalizeMatch(value: String): String = cleanup(value)
        .lowercase()
        .replace('أ', 'ا')
        .replace('إ', 'ا')
        .replace('آ', 'ا')
        .replace('ى', 'ي')
        .replace('ؤ', 'و')
        .replace('ئ', 'ي')
        .replace('ة', 'ه')
        .replace("ـ", "")
        .replace(Regex("[^\\p{L}\\p{N} ]"), "")
        .replace(Regex("\\s+"), " ")
        .trim()

    /**
     * Rejects short terms, terms with more than four tokens, all-digit terms, and common words,
     * which are stored in normalized form.
     */
    private fun eligibleLexiconTerm(value: String, tokenCount: Int): Boolean {
        if (value.length < 3 || tokenCount !in 1..4) return false
        if (value.all { it.isDigit() }) return false
        return value !in COMMON_WORDS
    }

    /**
     * A window needs at least one character that is neither a digit nor a space, so windows of
     * numbers are never corrected.
     */
    private fun eligibleWindow(value: String): Boolean =
        value.length >= 3 && value !in COMMON_WORDS && value.any { !it.isDigit() && it != ' ' }

    /**
     * Length 4 or less allows no edits, and identical terms are skipped, so terms that short never
     * produce a correction.
     */
    private fun maxEditDistance(length: Int): Int = when {
        length <= 4 -> 0
        length <= 7 -> 1
        length <= 12 -> 2
        else -> 3
    }

    /**
     * Two-row DP that returns -1 once the distance must exceed maxDistance.
     */
    private fun levenshtein(a: String, b: String, maxDistance: Int): Int {
        if (a == b) return 0
        if (kotlin.math.abs(a.length - b.length) > maxDistance) return -1
        var previous = IntArray(b.length + 1) { it }
        var current = IntArray(b.length + 1)
        for (i in a.indices) {
            current[0] = i + 1
            var rowMin = current[0]
            for (j in b.indices) {
                val cost = if (a[i] == b[j]) 0 else 1
                current[j + 1] = minOf(current[j] + 1, previous[j + 1] + 1, previous[j] + cost)
                if (current[j + 1] < rowMin) rowMin = current[j + 1]
            }
            // Values never decrease from one row to the next, so a row minimum above the budget
            // means the final distance is also above it.
            if (rowMin > maxDistance) return -1
            val swap = previous
            previous = current
            current = swap
        }
        // After the last swap, previous holds the final row.
        return previous[b.length].takeIf { it <= maxDistance } ?: -1
    }

    companion object {
        /**
         * Words too generic to correct toward or from, written in the normalizeMatch form so they
         * compare directly.
         */
        private val COMMON_WORDS = setOf(
            "هذا", "هذه", "ذلك", "الذي", "التي", "منتج", "صنف", "عميل", "مورد", "مخزون", "مبيعات", "مشتريات", "سعر", "كم", "متي", "اليوم", "الان", "اريد", "اعطني", "اعرض", "ريال", "وحده", "قطعه", "كرتون", "حبه", "فرع", "مخزن", "warehouse", "product", "customer", "supplier", "sales", "stock", "inventory",
        )
    }
}
