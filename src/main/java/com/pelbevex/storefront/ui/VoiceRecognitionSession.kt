/*
 * Wraps the private speech recognizer behind start, stop and destroy, and passes its callbacks on
 * to the caller's lambdas. A final result arrives as a one-element list. Errors are packed into
 * VoiceFailure along with their retry flag. Callers start the session, then stop and destroy it
 * when done.
 */
package com.pelbevex.storefront.ui

import android.content.Context
import com.pelbevex.storefront.voice.PelbevexPrivateSpeechRecognizer

internal class VoiceRecognitionSession(
    context: Context,
    biasingPhrases: List<String>,
    private val onReady: () -> Unit,
    private val onSpeechStarted: () -> Unit,
    private val onSpeechEnded: () -> Unit,
    private val onAmplitude: (Float) -> Unit,
    private val onPreparation: (String) -> Unit,
    private val onPartial: (String) -> Unit,
    private val onFinal: (List<String>) -> Unit,
    private val onFailure: (VoiceFailure) -> Unit
) {
    /**
     * Created with the session, so each session owns exactly one recognizer.
     */
    private val recognizer = PelbevexPrivateSpeechRecognizer(
        context = context,
        onReady = onReady,
        onSpeechStarted = onSpeechStarted,
        onSpeechEnded = onSpeechEnded,
        onAmplitude = onAmplitude,
        onPreparation = onPreparation,
        onPartial = onPartial,
        onFinal = { normalized -> onFinal(listOf(normalized)) },
        onFailure = { message, retryOnce ->
            onFailure(VoiceFailure(message = message, retryOnce = retryOnce))
        }
    )

    fun start() = recognizer.start()

    fun stop() = recognizer.stop()

    fun destroy() = recognizer.destroy()
}
