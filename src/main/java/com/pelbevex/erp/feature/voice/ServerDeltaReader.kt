/*
 * Feeds every server delta, in arrival order, through LiveTalkScreenAnswer.take, using the same
 * turn generation, text buffer, cutter and sentence channel.
 */
package com.pelbevex.erp.feature.voice

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.Channel

internal suspend fun readServerDeltas(
    serverDeltas: Channel<String>,
    gen: Long,
    generation: AtomicLong,
    said: StringBuilder,
    cutter: SentenceCutter,
    sentences: Channel<String>,
) {
    // Suspends while the channel is empty and ends only once it is closed and drained.
    for (d in serverDeltas) {
        LiveTalkScreenAnswer.take(gen, generation, said, cutter, sentences, d)
    }
}
