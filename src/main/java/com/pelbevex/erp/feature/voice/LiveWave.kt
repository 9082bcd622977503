/*
 * Parses a RIFF/WAVE byte array into channel count, sample rate and raw 16-bit PCM. After checking
 * the header, it walks the chunks from offset 12, reading format fields from "fmt " and copying
 * the "data" chunk.
 */
package com.pelbevex.erp.feature.voice

import kotlin.ranges.coerceIn
import kotlin.text.Charsets

internal class LiveWave(val channels: Int, val sampleRate: Int, val pcm: ByteArray) {
    companion object {
        fun parse(b: ByteArray): LiveWave {
            require(b.size >= 44 && b.ascii(0) == "RIFF" && b.ascii(8) == "WAVE") { "رد الصوت ليس ملف WAV" }
            // Used when no "fmt " chunk appears: mono, 22050 Hz, 16 bits.
            var at = 12; var ch = 1; var sr = 22050; var bits = 16; var pcm: ByteArray? = null
            while (at + 8 <= b.size) {
                val id = b.ascii(at); val size = b.le32(at + 4); val s = at + 8
                // Truncated or open-ended chunk: take what remains of the data and stop
                if (size < 0 || size > b.size - s) {
                    if (id == "data") pcm = b.copyOfRange(s, b.size)
                    break
                }
                when (id) {
                    "fmt " -> { ch = b.le16(s + 2); sr = b.le32(s + 4); bits = b.le16(s + 14) }
                    "data" -> pcm = b.copyOfRange(s, s + size)
                }
                // Odd-sized chunks carry one pad byte; for example, size 7 at s=20 puts the next
                // chunk at 28.
                at = s + size + (size and 1)
            }
            require(bits == 16) { "صيغة الصوت غير مدعومة ($bits بت)" }
            // The channel count is clamped to 1..2, and a missing data chunk throws.
            return LiveWave(ch.coerceIn(1, 2), sr, pcm ?: error("ملف الصوت بلا بيانات"))
        }
        private fun ByteArray.ascii(i: Int) = String(this, i, 4, Charsets.US_ASCII)
        private fun ByteArray.le16(i: Int) = (this[i].toInt() and 255) or ((this[i + 1].toInt() and 255) shl 8)
        /**
         * A size with the top bit set comes out negative, which the size check treats as
         * open-ended.
         */
        private fun ByteArray.le32(i: Int) = le16(i) or (le16(i + 2) shl 16)
    }
}
