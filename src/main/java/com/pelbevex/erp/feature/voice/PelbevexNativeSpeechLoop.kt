/*
 * Turns the private speech recognizer into a restartable listening loop that reports state labels,
 * audio levels, partial text and final text through the constructor callbacks. Every recognizer
 * callback is dropped while the loop is destroyed, muted or processing. A final result sets
 * processing, so nothing more is heard until resumeAfterProcessing, interruptAndResume or unmuting
 * clears it. Starts are posted to the main-thread handler and tagged with startGeneration, and any
 * pause, mute, interrupt or destroy bumps that counter so a pending delayed start does nothing.
 */
package com.pelbevex.erp.feature.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.pelbevex.storefront.voice.PelbevexPrivateSpeechRecognizer

/**
 * Native streaming speech recognition loop built on the private speech recognizer.
 *
 * Recognizer callbacks are ignored while the loop is destroyed, muted or processing.
 */
internal class PelbevexNativeSpeechLoop(
    context: Context,
    private val onVadStart: () -> Unit,
    private val onVadEnd: () -> Unit,
    private val onAudioChunk: (ShortArray, Int) -> Unit,
    private val onState: (String, String) -> Unit,
    private val onPartial: (String) -> Unit,
    private val onAudioLevel: (Float) -> Unit,
    private val onSpeechEndpoint: (Long) -> Unit,
    private val onFinal: (String) -> Unit,
    private val onFatal: (String) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var destroyed = false
    private var muted = false
    private var processing = false
    /**
     * Caps silent restarts at one per run of retryable errors; onReady, a final result or a fatal
     * error resets it to zero.
     */
    private var retryCount = 0
    /**
     * Each scheduled start saves this value, and a later increment makes that start do nothing
     * when it runs.
     */
    private var startGeneration = 0L

    private val recognizer = PelbevexPrivateSpeechRecognizer(
        context = context,
        conversationalMode = true,
        onReady = {
            if (!destroyed && !muted && !processing) {
                retryCount = 0
                onAudioLevel(0f)
                onState("listening", "أستمع إليك")
            }
        },
        onSpeechStarted = {
            if (!destroyed && !muted && !processing) {
                onVadStart()
                onState("user_speaking", "أسمعك، تفضل")
            }
        },
        onSpeechEnded = {
            if (!destroyed && !muted && !processing) {
                onVadEnd()
                onSpeechEndpoint(SystemClock.elapsedRealtime())
                onAudioLevel(0f)
                onState("thinking", "فهمت، لحظة...")
            }
        },
        onAmplitude = { rms ->
            if (!destroyed && !muted && !processing) {
                onAudioLevel(rms.coerceIn(0f, 1f))
            }
        },
        onPcmFrame = { pcm, count ->
            if (!destroyed && !muted && !processing) {
                onAudioChunk(pcm, count)
            }
        },
        onPreparation = { status ->
            if (!destroyed && !muted && !processing) {
                onAudioLevel(0f)
                onState("connecting", status)
            }
        },
        onPartial = { text ->
            if (!destroyed && !muted && !processing && text.isNotBlank()) onPartial(text)
        },
        onFinal = { text ->
            if (!destroyed && !muted && !processing && text.isNotBlank()) {
                // Set before forwarding so that later finals, errors and level updates are dropped
                // until the caller resumes the loop.
                processing = true
                retryCount = 0
                onAudioLevel(0f)
                onFinal(text)
            }
        },
        onFailure = { message, retryable ->
            if (!destroyed && !muted && !processing) {
                onAudioLevel(0f)
                // Example: the first retryable error sees 0 < 1, so it sets the count to 1 and
                // restarts after 100 ms. A second retryable error before onReady fails the check
                // and goes to onFatal.
                if (retryable && retryCount < 1) {
                    retryCount += 1
                    onState("connecting", "أعيد تشغيل محرك ORBIT الصوتي...")
                    start(delayMs = 100L, silentCue = true)
                } else {
                    retryCount = 0
                    onFatal(message)
                }
            }
        }
    )

    val available: Boolean get() = !destroyed && recognizer.available
    val unavailableReason: String get() = recognizer.unavailableReason

    fun start(delayMs: Long = 0L, silentCue: Boolean = false, preRollPcm: ShortArray? = null) {
        if (destroyed || muted || processing || !available) return
        startGeneration += 1L
        val generation = startGeneration
        // An empty pre-roll becomes null, and a non-empty one is copied before the delay so later
        // changes to the caller's array are not sent.
        val safePreRoll = preRollPcm?.takeIf { it.isNotEmpty() }?.copyOf()
        handler.postDelayed({
            // Checked again because mute, pause, destroy or a newer start may happen while the
            // post is waiting.
            if (generation != startGeneration || destroyed || muted || processing) return@postDelayed
            onState("connecting", "جارٍ فتح ميكروفون ORBIT...")
            recognizer.start(playReadyCue = !silentCue, preRollPcm = safePreRoll)
        }, delayMs.coerceAtLeast(0L))
    }

    fun pauseForProcessing() {
        processing = true
        // Makes any start still waiting on the handler do nothing, so it cannot reopen the
        // microphone during processing.
        startGeneration += 1L
        onAudioLevel(0f)
        recognizer.cancel()
    }

    fun resumeAfterProcessing(delayMs: Long = 12L) {
        if (destroyed) return
        processing = false
        if (!muted) start(delayMs = delayMs, silentCue = true)
    }

    fun setMuted(value: Boolean) {
        muted = value
        if (muted) {
            startGeneration += 1L
            recognizer.cancel()
            onAudioLevel(0f)
            onState("muted", "الميكروفون مكتوم")
        } else {
            // Unmuting also ends processing, so a final result still being handled no longer
            // blocks listening.
            processing = false
            onState("connecting", "جارٍ إعادة تشغيل الاستماع...")
            start(delayMs = 12L, silentCue = true)
        }
    }

    fun interruptAndResume(preRollPcm: ShortArray = ShortArray(0)) {
        processing = false
        startGeneration += 1L
        recognizer.cancel()
        onAudioLevel(0f)
        // The default empty pre-roll reaches start and is turned into null there.
        if (!muted) start(delayMs = 6L, silentCue = true, preRollPcm = preRollPcm)
    }

    fun destroy() {
        if (destroyed) return
        destroyed = true
        startGeneration += 1L
        // Drops every pending start posted by this loop, and the generation bump covers any start
        // that is already running.
        handler.removeCallbacksAndMessages(null)
        recognizer.destroy()
        onAudioLevel(0f)
    }
}
