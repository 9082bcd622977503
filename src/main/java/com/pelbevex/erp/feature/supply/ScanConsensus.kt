/*
 * Accepts a scanned text only after it shows up often enough within a sliding time window. It then
 * ignores that same text for as long as it keeps reappearing.
 */
package com.pelbevex.erp.feature.supply

class ScanConsensus(
    private val window: Long = 500,
    private val rest: Long = 1_100,
) {
    /**
     * Holds the hit timestamps for each text. Only entries newer than now minus window are kept.
     */
    private val hits = HashMap<String, ArrayDeque<Long>>()
    private var last = ""
    private var lastSeen = 0L

    fun progress(text: String, frames: Int): Float =
        ((hits[text]?.size ?: 0).toFloat() / frames).coerceIn(0f, 1f)

    /** يعيد النص بعد ظهوره في عدد كافٍ من الإطارات خلال النافذة، ويتجاهل تكرار آخر كود مقبول أثناء فترة الراحة. */
    fun offer(read: Checked, now: Long): String? {
        // Each repeat refreshes lastSeen, so a code held in view stays ignored until it has been
        // absent for longer than rest.
        if (read.text == last && now - lastSeen <= rest) {
            lastSeen = now
            return null
        }

        val fresh = hits.getOrPut(read.text) { ArrayDeque() }
        fresh.addLast(now)
        // With window 500 and now 600, a hit at 0 is dropped.
        hits.values.forEach { old ->
            while (old.isNotEmpty() && old.first() < now - window) old.removeFirst()
        }
        hits.entries.removeAll { it.value.isEmpty() }

        if ((hits[read.text]?.size ?: 0) < read.frames) return null

        // Clearing makes every text start counting again after an acceptance.
        hits.clear()
        last = read.text
        lastSeen = now
        return read.text
    }
}
