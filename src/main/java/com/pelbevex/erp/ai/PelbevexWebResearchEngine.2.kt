/*
 * Scores text for how well it supports a query. The query and each sentence pass through the same
 * normalization. The query becomes at most twelve distinct terms, with stop words dropped. A
 * sentence's score is the share of those terms it contains.
 */
package com.pelbevex.erp.ai

import java.util.Locale

private val WEB_STOP_WORDS = setOf(
    "عن", "في", "من", "الى", "إلى", "على", "ما", "هو", "هي", "كيف",
    "لماذا", "هل", "مع", "او", "أو", "و", "ثم", "the", "a", "an", "of",
    "to", "in", "on", "for", "and", "or", "is", "are", "how", "what"
)

/**
 * Removes Arabic diacritics and tatweel and folds alef and ya variants, so spelling variants
 * compare equal; other symbols collapse to single spaces.
 */
private fun normalizeForGrounding(value: String): String {
    return value
        .lowercase(Locale.ROOT)
        .replace(Regex("[ًٌٍَُِّْـ]"), "")
        .replace('أ', 'ا')
        .replace('إ', 'ا')
        .replace('آ', 'ا')
        .replace('ى', 'ي')
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
}

private fun queryTermsForGrounding(value: String): List<String> {
    return normalizeForGrounding(value)
        .split(' ')
        .map { it.trim() }
        .filter { it.length >= 2 && it !in WEB_STOP_WORDS }
        .distinct()
        .take(12)
}

private fun evidenceSentenceScore(
    sentence: String,
    terms: List<String>
): Double {
    if (terms.isEmpty()) return 1.0
    val normalized = normalizeForGrounding(sentence)
    // Matching is by substring, so with four terms of which two appear the score is 0.5.
    val hits = terms.count { normalized.contains(it) }
    return hits.toDouble() / terms.size.coerceAtLeast(1)
}

private fun displayPublishedDate(value: String?): String? {
    val raw = value?.trim().orEmpty()
    if (raw.isBlank()) return null
    // An ISO date anywhere in the text wins; otherwise the first 24 characters are shown.
    val isoMatch = Regex("\\d{4}-\\d{2}-\\d{2}").find(raw)
    if (isoMatch != null) return isoMatch.value
    return raw.take(24)
}
