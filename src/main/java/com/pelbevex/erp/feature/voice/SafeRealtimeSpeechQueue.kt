package com.pelbevex.erp.feature.voice

import android.os.Handler
import android.os.Looper
import kotlin.collections.ArrayDeque

/**
 * Queues phrases received from the realtime text stream and speaks them batch by batch.
 * The text shown to the user and the text handed to the voice engine are kept separately.
 */
internal class SafeRealtimeSpeechQueue(
    private val voice: PelbevexNeuralVoiceEngine,
    private val onFirstAudio: () -> Unit,
    private val onPhraseStart: (String) -> Unit,
    private val onDone: () -> Unit,
    private val onError: (String) -> Unit,
) {
    private val lock = Any()
    private val pending = ArrayDeque<QueuedSpeechPhrase>()
    private val main = Handler(Looper.getMainLooper())
    private var speaking = false
    private var producerFinished = false
    private var firstAudioSent = false
    private var cancelled = false
    private var completionSent = false

    fun enqueue(text: String) {
        val display = text.trim()
        if (display.isBlank()) return
        val spoken = PelbevexArabicNaturalSpeech.prepare(display)
        if (spoken.isBlank()) return
        synchronized(lock) {
            if (cancelled || producerFinished) return
            // Keep the phrase as displayed together with its prepared speech text.
            pending.addLast(QueuedSpeechPhrase(display = display, speech = spoken))
        }
        main.post { pump() }
    }

    fun finish() {
        synchronized(lock) {
            if (cancelled) return
            producerFinished = true
        }
        main.post { pump() }
    }

    fun cancel() {
        synchronized(lock) {
            if (cancelled) return
            cancelled = true
            pending.clear()
        }
        main.post { voice.stop() }
    }

    private fun pump() {
        var phrases: List<QueuedSpeechPhrase> = emptyList()
        var shouldComplete = false
        synchronized(lock) {
            if (cancelled || speaking || completionSent) return
            // One phrase until the first audio has started, then up to three per batch.
            val limit = if (firstAudioSent) 3 else 1
            val local = ArrayList<QueuedSpeechPhrase>(limit)
            while (local.size < limit && pending.isNotEmpty()) local += pending.removeFirst()
            phrases = local
            if (local.isNotEmpty()) speaking = true
            shouldComplete = local.isEmpty() && producerFinished
            if (shouldComplete) completionSent = true
        }
        if (shouldComplete) {
            onDone()
            return
        }
        if (phrases.isEmpty()) return
        voice.speak(
            chunks = phrases.map { it.speech },
            onStart = {
                if (!firstAudioSent) {
                    firstAudioSent = true
                    onFirstAudio()
                }
            },
            onChunkStart = { index, _ ->
                phrases.getOrNull(index)?.let { onPhraseStart(it.display) }
            },
            onDone = {
                synchronized(lock) { speaking = false }
                // Continue with the next batch after a short delay.
                main.postDelayed({ pump() }, 20)
            },
            onError = { reason ->
                synchronized(lock) {
                    speaking = false
                    cancelled = true
                    pending.clear()
                }
                onError(reason)
            },
        )
    }

    private data class QueuedSpeechPhrase(
        val display: String,
        val speech: String,
    )
}
