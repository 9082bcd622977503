/*
 * Accumulates streamed text and returns each complete sentence, ending at a question or
 * exclamation mark, a semicolon, a newline or a period that is not between digits. rest returns
 * whatever is left and clears the buffer.
 */
package com.pelbevex.erp.feature.voice

/** Splits streamed text into complete sentences as it arrives. */
internal class SentenceCutter {
    private val buffer = StringBuilder()
    fun push(delta: String): List<String> {
        buffer.append(delta)
        val out = mutableListOf<String>()
        while (true) {
            val index = buffer.indices.indexOfFirst { position ->
                val character = buffer[position]
                val isTerminalPunctuation = character == '؟' || character == '?' || character == '!' || character == '؛' || character == '\n'
                // Digits on both sides, as in 3.5, mark a decimal point rather than a sentence
                // end.
                val isDecimalPoint = position > 0 && buffer[position - 1].isDigit() && position + 1 < buffer.length && buffer[position + 1].isDigit()
                // A period at the very end of the buffer waits for more text.
                val isPeriod = character == '.' && !isDecimalPoint && position + 1 < buffer.length
                isTerminalPunctuation || isPeriod
            }
            val cut = when {
                index >= 0 -> index
                // Without punctuation, a buffer over 160 characters is cut at the last space at or
                // before index 140, but only if that space lies beyond index 40.
                buffer.length > 160 -> buffer.lastIndexOf(" ", 140).takeIf { it > 40 } ?: -1
                else -> -1
            }
            if (cut < 0) break
            val sentence = buffer.substring(0, cut + 1).trim()
            buffer.delete(0, cut + 1)
            // Fragments with no letter or digit, such as a lone "!", are dropped.
            if (sentence.any { it.isLetterOrDigit() }) out += sentence
        }
        return out
    }
    fun rest(): String = buffer.toString().trim().also { buffer.clear() }
}
