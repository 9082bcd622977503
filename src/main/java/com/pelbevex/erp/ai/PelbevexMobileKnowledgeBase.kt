/*
 * Loads a bundled JSON asset of titled text entries once, at construction, and answers free-text
 * questions with the single entry that matches best. Entries and queries both pass through the
 * same normalize and tokenize steps, so scoring compares like with like. search scores every entry
 * by title overlap, whole-token matches and substring hits, and returns a Hit only when the top
 * score reaches a fixed threshold. The entry list never changes after construction.
 */
package com.pelbevex.erp.ai

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.Normalizer
import java.util.Locale
import org.json.JSONObject

class PelbevexMobileKnowledgeBase(context: Context) {
    data class Hit(val title: String, val text: String, val score: Int)
    private data class Entry(val title: String, val tags: String, val text: String, val normalized: String, val tokens: Set<String>)
    // Any failure while loading or validating the asset leaves the knowledge base empty.
    private val entries: List<Entry> = runCatching {
        val json = context.applicationContext.assets.open(ASSET).bufferedReader().use { it.readText() }
        val root = JSONObject(json)
        /**
         * When the owner or format field differs, require throws and the knowledge base ends up
         * empty.
         */
        require(root.optString("owner") == "PELBEVEX" && root.optString("format") == "PELBEVEX-MOBILE-KNOWLEDGE-1")
        val array = root.getJSONArray("entries")
        buildList(array.length()) {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val title = item.getString("title")
                val tags = item.optString("tags")
                val text = item.getString("text")
                // Title, tags and text are normalized together, so tag words become searchable
                // tokens and body substrings.
                val normalized = normalize("$title $tags $text")
                add(Entry(title, tags, text, normalized, tokenize(normalized)))
            }
        }
    }.getOrDefault(emptyList())

    fun search(query: String): Hit? {
        if (entries.isEmpty()) return null
        val normalizedQuery = normalize(query)
        val queryTokens = tokenize(normalizedQuery)
        if (queryTokens.isEmpty()) return null
        var best: Entry? = null
        var bestScore = Int.MIN_VALUE
        // Title matches weigh most; a token found in the title skips the weaker body match.
        for (entry in entries) {
            var score = 0
            val normalizedTitle = normalize(entry.title)
            // Containment in either direction adds 12, so a query equal to a title qualifies on
            // its own.
            if (normalizedQuery.contains(normalizedTitle) || normalizedTitle.contains(normalizedQuery)) score += 12
            for (token in queryTokens) {
                if (token.length < 2) continue
                if (entry.tokens.contains(token)) score += 3
                // A token that is a whole entry token and also appears in the title earns 3 + 4 =
                // 7, which alone meets the threshold.
                if (normalizedTitle.contains(token)) score += 4
                else if (entry.normalized.contains(token)) score += 1
            }
            // The strict comparison keeps the earliest entry when scores tie.
            if (score > bestScore) { bestScore = score; best = entry }
        }
        val entry = best ?: return null
        // For example, a single query token that matches only a body word earns 3 + 1 = 4, below
        // 7, so the method returns null.
        return if (bestScore >= 7) Hit(entry.title, entry.text, bestScore) else null
    }

    /**
     * Splitting on single spaces is enough because normalize has already collapsed whitespace
     * runs.
     */
    private fun tokenize(value: String): Set<String> = value.split(' ').map { it.trim() }.filter { it.length >= 2 && it !in STOP }.toSet()

    // Drops Arabic diacritics, unifies alef and yeh forms, and turns other non-alphanumerics into single spaces.
    private fun normalize(raw: String): String {
        val decomposed = Normalizer.normalize(raw, Normalizer.Form.NFKC).lowercase(Locale.ROOT)
        val builder = StringBuilder(decomposed.length)
        for (char in decomposed) {
            when {
                char in '\u064B'..'\u065F' || char == '\u0670' -> Unit
                char == '\u0623' || char == '\u0625' || char == '\u0622' -> builder.append('\u0627')
                char == '\u0649' -> builder.append('\u064A')
                char.isLetterOrDigit() -> builder.append(char)
                else -> builder.append(' ')
            }
        }
        return builder.toString().trim().replace(Regex("\\s+"), " ")
    }

    companion object {
        private const val ASSET = "ai/pelbevex_business_knowledge_ar.json"
        /**
         * Stop words are dropped from both entry and query tokens, so they never add token points.
         */
        private val STOP = setOf("ما", "هو", "هي", "في", "من", "علي", "عن", "كيف", "ماذا", "يعني", "معني", "اشرح", "الفرق", "بين")
    }
}
