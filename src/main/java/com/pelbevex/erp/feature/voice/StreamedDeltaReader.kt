/*
 * Passes each streamed delta, in arrival order, to LiveTalkScreenAnswer.take together with the
 * turn's generation, text buffer and sentence cutter.
 */
package com.pelbevex.erp.feature.voice

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.Channel

internal suspend fun readStreamedDeltas(
    deltas: Channel<String>,
    gen: Long,
    generation: AtomicLong,
    said: StringBuilder,
    cutter: SentenceCutter,
    sentences: Channel<String>,
) {
    // Returns once deltas is closed and every queued item has been taken.
    for (d in deltas) {
        LiveTalkScreenAnswer.take(gen, generation, said, cutter, sentences, d)
    }
}
