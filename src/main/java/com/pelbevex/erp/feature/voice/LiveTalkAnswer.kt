/*
 * Turns queued sentences into audio clips in order: each is normalized, synthesized and forwarded
 * with its spoken text, while the voice note reports the engine or the error.
 */
package com.pelbevex.erp.feature.voice

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive

/** Synthesize each incoming sentence to audio; blank or failed sentences are skipped. */
suspend fun CoroutineScope.liveTalkAnswer(
    sentences: Channel<String>,
    voice: LiveTalkVoice,
    sounds: Channel<Pair<String, ByteArray>>,
    voiceNote: MutableState<String>,
) {
    for (sentence in sentences) {
        val text = PelbevexArabicSpeechNormalizer.normalize(PelbevexArabicNaturalSpeech.prepare(sentence))
        if (text.isBlank()) continue
        val wav = try {
            voice.synthesize(text)
        } catch (c: Throwable) {
            // When the coroutine is no longer active the error is rethrown so cancellation
            // propagates; otherwise only this sentence is dropped.
            if (!isActive) throw c
            voiceNote.value = "تعذر نطق جملة: ${c.message.orEmpty().take(80)}"
            null
        } ?: continue
        voiceNote.value = "صوت: ${wav.engine}"
        sounds.send(PelbevexArabicNaturalSpeech.prepare(sentence) to wav.wav)
    }
    // Runs once sentences is closed and drained, so the player's loop over sounds can finish.
    sounds.close()
}
