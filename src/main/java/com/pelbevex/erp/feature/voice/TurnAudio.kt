/*
 * Buffers audio samples for one turn, keeping at most the latest 480000; take returns a copy and
 * resets.
 */
package com.pelbevex.erp.feature.voice

internal class TurnAudio {
    private var data = ShortArray(16_000 * 4)
    private var size = 0
    @Synchronized fun clear() { size = 0 }
    @Synchronized fun add(frame: ShortArray, count: Int) {
        if (count <= 0) return
        val maxSize = 16_000 * 30
        if (size + count > maxSize) {
            // The oldest samples are dropped, e.g. 479000 held plus 2000 new drops 1000.
            val dropped = size + count - maxSize
            System.arraycopy(data, dropped, data, 0, size - dropped)
            size -= dropped
        }
        if (size + count > data.size) {
            // Capacity doubles as needed but never exceeds the cap.
            val new = data.copyOf(minOf(maxSize, maxOf(data.size * 2, size + count)))
            data = new
        }
        System.arraycopy(frame, 0, data, size, count)
        size += count
    }
    @Synchronized fun take(): ShortArray = data.copyOf(size).also { size = 0 }
}
