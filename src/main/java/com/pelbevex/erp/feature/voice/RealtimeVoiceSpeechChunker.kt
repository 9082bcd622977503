/*
 * Splits streamed text into speakable phrases: offer appends each delta and returns the phrases
 * that are ready, and finish flushes whatever remains. Both share one buffer and a count of
 * emitted phrases, and that count gives the first phrase shorter limits (target 28, minimum 12)
 * than later ones (target 62, minimum 22). Each cut phrase is trimmed, links and other patterns
 * are replaced with spaces, and a result that is blank is dropped.
 */
package com.pelbevex.erp.feature.voice

import kotlin.math.max

internal class RealtimeVoiceSpeechChunker {
    private val buffer = StringBuilder()
    /**
     * Counts the non-blank phrases returned so far; zero selects the first-phrase limits.
     */
    private var emitted = 0

    @Synchronized
    fun offer(delta: String): List<String> {
        if (delta.isNotEmpty()) buffer.append(delta)
        return drain(finished = false)
    }

    @Synchronized
    fun finish(): List<String> = drain(finished = true)

    private fun drain(finished: Boolean): List<String> {
        val output = mutableListOf<String>()
        while (true) {
            // Leading whitespace is stripped first so the length limits measure only real text.
            while (buffer.isNotEmpty() && buffer.first().isWhitespace()) buffer.deleteCharAt(0)
            if (buffer.isEmpty()) break
            val target = if (emitted == 0) 28 else 62
            val min = if (emitted == 0) 12 else 22
            // Looks for a boundary up to 16 characters past the target; for a later phrase that is
            // the range 22 to 78.
            var cut = naturalBoundary(min, target + 16)
            // With no natural boundary, once the buffer reaches the target, cut at the last
            // whitespace in min..target, or hard at the target, e.g. 62 for a later phrase.
            if (cut < 0 && buffer.length >= target) {
                cut = whitespaceBoundary(min, target)
                if (cut < 0) cut = target.coerceAtMost(buffer.length)
            }
            // A buffer still shorter than the target waits for more text unless finish was called,
            // in which case it is all taken.
            if (cut < 0) {
                if (finished) cut = buffer.length else break
            }
            // While more text may follow, hold back a phrase that ends in a
            // continuation word so it is spoken together with the next words.
            val head = buffer.substring(0, cut)
            if (!finished && endsWithContinuationWord(head) && buffer.length < target + 34) break
            val phrase = buffer.substring(0, cut).trim()
            // The raw cut length is deleted, not the trimmed length, so the buffer stays aligned
            // with cut.
            buffer.delete(0, cut)
            val clean = phrase
                .replace(Regex(""), " ")
                .replace(Regex(""), "$1")
                .replace(Regex(""), " ")
                .replace(Regex(""), "$1")
                .replace(URL_PATTERN, " ")
                .replace(Regex(""), " ")
                .trim()
            // A phrase that cleans to nothing does not increment emitted, so the next phrase still
            // uses the first-phrase limits.
            if (clean.isBlank()) continue
            output.add(clean)
            emitted += 1
        }
        return output
    }


    private fun naturalBoundary(minimum: Int, maximum: Int): Int {
        val safeMax = maximum.coerceAtMost(buffer.length)
        val safeMin = minimum.coerceAtMost(safeMax)
        for (index in safeMin until safeMax) {
            if (buffer[index] in charArrayOf()) return index + 1
        }
        // The second pass starts later: at 20 or more for the first phrase, or 34 or more for
        // later ones.
        val softMinimum = max(safeMin, if (emitted == 0) 20 else 34)
        for (index in softMinimum until safeMax) {
            if (buffer[index] in charArrayOf()) return index + 1
        }
        return -1
    }


    private fun endsWithContinuationWord(value: String): Boolean {
        val trimmed = value.trim().trimEnd(*charArrayOf())
        val lastWord = trimmed.substringAfterLast(' ').trim()
        return lastWord in CONTINUATION_WORDS
    }

    private fun whitespaceBoundary(min: Int, max: Int): Int {
        val safeMax = max.coerceAtMost(buffer.length)
        // Scans backwards so the cut is as close to max as possible; the returned index is the
        // whitespace itself, which the next loop pass strips.
        for (index in safeMax - 1 downTo min.coerceAtMost(safeMax - 1)) {
            if (buffer[index].isWhitespace()) return index
        }
        return -1
    }

    private companion object {
        val CONTINUATION_WORDS = setOf(
            "", "",
            "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            ""
        )
        val URL_PATTERN = Regex("""https?://\S+""")
    }
}
