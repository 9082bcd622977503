/*
 * Captures 16 kHz mono microphone audio and turns it into Arabic text with an offline Vosk model,
 * reporting progress through callbacks that always run on the main thread. A start call obtains
 * the model asynchronously, then a daemon thread opens the recorder, feeds optional carried-over
 * PCM and then live frames to the decoder, and decides from signal levels and decoder activity
 * when speech began and when it ended. The atomic running and stopRequested flags and the volatile
 * destroyed flag are shared between the caller's thread and the capture thread, and the capture
 * loop checks them between reads. After the loop, the recorder is always released, the transcript
 * is assembled and exactly one of onFinal or onFailure is posted.
 */
package com.pelbevex.storefront.voice

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Arabic speech-to-text for the PRIVATE profile.
 *
 * This class uses PelbevexOfflineArabicSttRuntime ONLY. It never falls back to
 * Android SpeechRecognizer.
 */
class PelbevexPrivateSpeechRecognizer(
    context: Context,
    private val conversationalMode: Boolean = false,
    private val onReady: () -> Unit,
    private val onSpeechStarted: () -> Unit,
    private val onSpeechEnded: () -> Unit,
    private val onAmplitude: (Float) -> Unit,
    private val onPcmFrame: (ShortArray, Int) -> Unit = { _, _ -> },
    private val onPreparation: (String) -> Unit = {},
    private val onPartial: (String) -> Unit = {},
    private val onFinal: (String) -> Unit,
    private val onFailure: (message: String, retryable: Boolean) -> Unit,
) {
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private val running = AtomicBoolean(false)
    private val stopRequested = AtomicBoolean(false)
    private val sessionGeneration = AtomicInteger(0)
    private val threadSession = ThreadLocal<Int>()
    @Volatile private var destroyed = false
    @Volatile private var recorder: AudioRecord? = null
    @Volatile private var readyCueForCurrentStart = true

    // Turns false only after destroy; nothing here sets it back, so a destroyed instance stays
    // unusable.
    val available: Boolean
        get() = !destroyed

    val unavailableReason: String
        get() = if (destroyed) "انتهت جلسة الصوت." else ""

    // Every callback goes through this post to the main looper; a block that was queued before
    // destroy but runs after it is dropped, so listeners never hear from a destroyed session.
    private fun ui(block: () -> Unit) {
        mainHandler.post {
            if (!destroyed) block()
        }
    }

    // Clears running at once on the calling thread so a later start is accepted, and resets the
    // level meter before reporting the error.
    private fun fail(message: String, retryable: Boolean) {
        running.set(false)
        ui {
            onAmplitude(0f)
            onFailure(message, retryable)
        }
    }

    // Blocks the calling thread for about 58 ms so the 45 ms beep can finish before the tone is
    // released; any failure to create or play the tone is ignored and capture goes on without a
    // cue.
    private fun playReadyCue() {
        val tone = runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 14) }.getOrNull() ?: return
        runCatching {
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 45)
            Thread.sleep(58)
        }
        runCatching { tone.release() }
    }

    // Only one session runs at a time: the compareAndSet makes a second call while running, or any
    // call after destroy, return without effect.
    fun start(playReadyCue: Boolean = true, preRollPcm: ShortArray? = null) {
        if (destroyed || !running.compareAndSet(false, true)) return
        val session = sessionGeneration.incrementAndGet()
        readyCueForCurrentStart = playReadyCue
        stopRequested.set(false)
        // An empty pre-roll counts as none, and a non-empty one is copied, so later changes to the
        // caller's array do not reach the capture thread.
        val carriedPcm = preRollPcm?.takeIf { it.isNotEmpty() }?.copyOf()

        ui {
            onPreparation("جارٍ تجهيز محرك PELBEVEX الصوتي المحلي...")
        }

        // The model arrives through callbacks: status text goes to onPreparation, the loaded model
        // goes to the success lambda, and a load error becomes a retryable failure.
        PelbevexOfflineArabicSttRuntime.obtainModel(
            appContext,
            { status -> ui { onPreparation(status) } },
            { model ->
                if (destroyed || stopRequested.get()) {
                    running.set(false)
                } else {
                    thread(
                        isDaemon = true,
                        name = "PELBEVEX-Local-Arabic-STT",
                    ) {
                        threadSession.set(session)
                        captureAndRecognize(model, carriedPcm)
                    }
                }
            },
            { message -> fail(message, retryable = true) },
        )
    }

    // Only raises a flag: the capture loop sees it after its current blocking read, then finishes
    // normally, so the words already heard can still arrive through onFinal.
    fun stop() {
        stopRequested.set(true)
    }

    // Releases the recorder right away from the calling thread instead of waiting for the capture
    // loop; clearing running also makes that loop exit.
    fun cancel() {
        stopRequested.set(true)
        running.set(false)
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        ui { onAmplitude(0f) }
    }

    // The flag is set before cancel, so the amplitude reset that cancel queues is dropped by ui().
    fun destroy() {
        destroyed = true
        cancel()
    }

    // Runs on the capture thread and has one exit path per outcome: microphone setup failure,
    // decoder setup failure, capture exception, or normal end, which is followed by transcript
    // assembly.
    private fun captureAndRecognize(model: Model, preRollPcm: ShortArray?) {
        val session = threadSession.get()
        val sampleRate = 16_000
        val minBuffer = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minBuffer <= 0) {
            fail("تعذر تهيئة الميكروفون.", retryable = true)
            return
        }

        var permissionDenied = false
        // Three times the platform minimum with a floor of 12,288 bytes; for example, a minimum of
        // 1,280 gives 3,840, so 12,288 is used.
        val bufferSize = max(minBuffer * 3, 12_288)
        // The sources are tried in this order and the first one that reaches STATE_INITIALIZED is
        // used; conversational mode tries the voice-communication source first, the other mode
        // tries the plain microphone first.
        val audioSources = if (conversationalMode) {
            intArrayOf(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.MIC,
                MediaRecorder.AudioSource.DEFAULT,
            ).distinct()
        } else {
            intArrayOf(
                MediaRecorder.AudioSource.MIC,
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                MediaRecorder.AudioSource.DEFAULT,
            ).distinct()
        }

        var openRecorder: AudioRecord? = null
        for (source in audioSources) {
            val candidate = try {
                AudioRecord(
                    source,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize,
                )
            } catch (e: SecurityException) {
                // A SecurityException on any source is remembered, so the final message points to
                // the permission and the failure is reported as not retryable.
                permissionDenied = true
                null
            } catch (e: Throwable) {
                null
            }
            if (candidate?.state == AudioRecord.STATE_INITIALIZED) {
                openRecorder = candidate
                break
            }
            // A candidate that was built but did not initialize is released before the next source
            // is tried.
            runCatching { candidate?.release() }
        }

        val activeRecorder = openRecorder
        if (activeRecorder == null) {
            fail(
                if (permissionDenied) {
                    "يلزم السماح باستخدام الميكروفون."
                } else {
                    "تعذر فتح الميكروفون. أعد المحاولة."
                },
                retryable = !permissionDenied,
            )
            return
        }
        // Published in the volatile field so cancel on another thread can stop and release it.
        recorder = activeRecorder

        val decoder = try {
            Recognizer(model, sampleRate.toFloat())
        } catch (e: Throwable) {
            // The recorder is opened before the decoder, so a decoder failure must release it
            // here, since the finally block below is not reached yet.
            runCatching { activeRecorder.release() }
            recorder = null
            fail("تعذر تهيئة محرك PELBEVEX الصوتي المحلي.", retryable = true)
            return
        }
        // Both endpointer calls are wrapped in runCatching, so a library or model that rejects
        // them leaves the decoder with its own settings instead of failing the session;
        // conversational mode passes smaller values.
        runCatching { decoder.javaClass.getMethod("setEndpointerMode", Int::class.java).invoke(decoder, 1) }
        runCatching {
            if (conversationalMode) {
                decoder.javaClass.getMethod("setEndpointerDelays", Float::class.java, Float::class.java, Float::class.java).invoke(decoder, 4.0f, 0.32f, 15.0f)
            } else {
                decoder.javaClass.getMethod("setEndpointerDelays", Float::class.java, Float::class.java, Float::class.java).invoke(decoder, 5.0f, 0.55f, 18.0f)
            }
        }

        // Conversational mode reads 320 samples, or 20 ms at 16 kHz, per frame for quick
        // reactions; the other mode reads at least 1,024 samples, which is 64 ms.
        val shortRead = ShortArray(if (conversationalMode) 320 else max(1_024, minBuffer / 4))
        val finalSegments = mutableListOf<String>()
        var latestPartial = ""
        // Keeps the longest transcript preview seen so far; it feeds the end-of-speech rules and
        // can replace a shorter decoded result at the end.
        var bestPartialText = ""
        var totalSamples = 0
        var speechStarted = false
        var speechStartedAt = 0L
        var lastVoiceAt = 0L
        var lastDecoderActivityAt = 0L
        var lastSpeechPartialAt = 0L
        var voicedConfidenceMs = 0L
        // Running estimate of background RMS, updated only before speech starts, that scales every
        // speech threshold below.
        var adaptiveNoiseFloor = 0.0035f
        var transientReadErrors = 0
        val startedAt = System.currentTimeMillis()
        var recorderReadyAt = 0L
        var firstSpeechPartialAt = 0L
        // If the transcript ends with one of these words, conversational mode waits longer before
        // ending the turn.
        val conversationalContinuationWords = if (conversationalMode) {
            setOf("و", "او", "أو", "لكن", "يعني", "لان", "لأن", "ثم", "مع", "في", "من", "على", "اذا", "إذا")
        } else {
            emptySet()
        }
        var echoCanceler: AcousticEchoCanceler? = null
        var noiseSuppressor: NoiseSuppressor? = null
        var gainControl: AutomaticGainControl? = null

        // Records the start time and fires onSpeechStarted only once per session, but refreshes
        // lastVoiceAt every time, which is what the silence timers measure from.
        fun markSpeechStarted(now: Long) {
            if (!speechStarted) {
                speechStarted = true
                speechStartedAt = now
                ui(onSpeechStarted)
            }
            lastVoiceAt = now
        }

        try {
            // Each effect is created only if the device reports it, on the recorder's audio
            // session, and a failed creation just leaves it null; echo cancellation is used only
            // in conversational mode. All three are released in finally.
            if (conversationalMode && AcousticEchoCanceler.isAvailable()) {
                echoCanceler = runCatching {
                    AcousticEchoCanceler.create(activeRecorder.audioSessionId)?.apply { setEnabled(true) }
                }.getOrNull()
            }
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = runCatching {
                    NoiseSuppressor.create(activeRecorder.audioSessionId)?.apply { setEnabled(true) }
                }.getOrNull()
            }
            if (AutomaticGainControl.isAvailable()) {
                gainControl = runCatching {
                    AutomaticGainControl.create(activeRecorder.audioSessionId)?.apply { setEnabled(true) }
                }.getOrNull()
            }

            // The cue plays before recording starts, so the beep itself is not captured.
            if (readyCueForCurrentStart) {
                playReadyCue()
            }
            activeRecorder.startRecording()
            // startRecording can return without recording, so the state is checked and a failure
            // becomes the retryable error in the catch below.
            if (activeRecorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                throw IllegalStateException("AudioRecord did not enter RECORDING state")
            }
            recorderReadyAt = System.currentTimeMillis()
            ui(onReady)

            // Carried-over audio is decoded before any live frame, so words spoken just before
            // this session are treated as speech already under way.
            if (preRollPcm?.isNotEmpty() == true) {
                totalSamples += preRollPcm.size
                val preRollAt = System.currentTimeMillis()
                val preRollFinal = decoder.acceptWaveForm(preRollPcm, preRollPcm.size)
                if (preRollFinal) {
                    val segment = decoder.result.jsonText("text")
                    if (segment.isNotBlank()) {
                        markSpeechStarted(preRollAt)
                        lastDecoderActivityAt = preRollAt
                        finalSegments += segment
                    }
                } else {
                    val partial = decoder.partialResult.jsonText("partial")
                    if (partial.isNotBlank()) {
                        markSpeechStarted(preRollAt)
                        lastDecoderActivityAt = preRollAt
                        lastSpeechPartialAt = preRollAt
                        if (firstSpeechPartialAt == 0L) firstSpeechPartialAt = preRollAt
                    latestPartial = partial
                        bestPartialText = (finalSegments + partial)
                            .joinToString(" ")
                            .trim()
                        ui { onPartial(bestPartialText) }
                    }
                }
            }

            // Each pass reads one frame, updates the level and speech estimate, feeds the decoder,
            // then checks the end rules; stop, cancel or destroy end the loop after the current
            // read.
            while (!destroyed && running.get() && !stopRequested.get() && session == sessionGeneration.get()) {
                val read = activeRecorder.read(shortRead, 0, shortRead.size, AudioRecord.READ_BLOCKING)
                // Zero or negative reads are skipped; eight in a row count as a broken microphone
                // and end the session with a retryable error, and any good read resets the count.
                if (read <= 0) {
                    transientReadErrors += 1
                    if (transientReadErrors >= 8) {
                        throw IllegalStateException("Microphone returned repeated read errors: $read")
                    }
                    continue
                }
                transientReadErrors = 0
                totalSamples += read

                if (conversationalMode) {
                    // Called on the capture thread with the shared buffer, which the next read
                    // overwrites, and only the first read samples are valid; exceptions from the
                    // listener are ignored.
                    runCatching { onPcmFrame(shortRead, read) }
                }

                val now = System.currentTimeMillis()
                var sum = 0.0
                var peak = 0f
                for (index in 0 until read) {
                    // The absolute value of -32,768 is clamped to 32,767, so the peak stays below
                    // 1.
                    val rawAmplitude = min(abs(shortRead[index].toInt()), Short.MAX_VALUE.toInt())
                val amplitude = rawAmplitude / 32_768f
                    if (amplitude > peak) peak = amplitude
                    val normalized = shortRead[index] / 32_768.0
                    sum += normalized * normalized
                }
                val rms = sqrt(sum / max(read, 1)).toFloat().coerceIn(0f, 1f)
                if (!speechStarted) {
                    // Before speech, the floor follows the signal as an average weighted 94 to 6
                    // during the first 300 ms and afterwards only for frames at most max(0.010,
                    // twice the floor), so loud sounds do not raise it; it stays within 0.0015 to
                    // 0.025.
                    val calibrationCeiling = max(0.010f, adaptiveNoiseFloor * 2.0f)
                    if (now - startedAt < 300L || rms <= calibrationCeiling) {
                        adaptiveNoiseFloor = (adaptiveNoiseFloor * 0.94f + rms * 0.06f)
                            .coerceIn(0.0015f, 0.025f)
                    }
                }
                // With the starting floor of 0.0035, this is max(0.004, 0.005425) = 0.005425, and
                // the peak threshold is max(0.014, 0.0117) = 0.014 outside conversational mode.
                val adaptiveActivity = max(0.004f, adaptiveNoiseFloor * 1.55f)
                val activeListeningFloor = if (conversationalMode) {
                    max(0.0036f, adaptiveNoiseFloor * 1.55f)
                } else {
                    adaptiveActivity
                }
                val adaptivePeak = max(
                    if (conversationalMode) 0.012f else 0.014f,
                    activeListeningFloor * 2.15f,
                )
                val activeSpeech = rms >= activeListeningFloor || peak >= adaptivePeak
                // Meter value, for example RMS 0.03 over the 0.0035 floor gives 0.636, and peak
                // 0.1 gives 0.32, so 0.636 is shown.
                val levelRaw = ((rms - adaptiveNoiseFloor) * 24f).coerceIn(0f, 1f)
                val level = max(levelRaw, (peak * 3.2f).coerceIn(0f, 1f))
                ui { onAmplitude(level) }

                // Frame length in ms, clamped to 10–120; 320 samples give 20 ms.
                val frameMs = (read * 1000L / sampleRate).coerceIn(10L, 120L)
                // Voiced frames add their length up to 600 ms, quiet frames take away twice their
                // length, so short bursts fade fast; speech starts at 60 ms in conversational
                // mode, that is three voiced 20 ms frames, or 120 ms otherwise.
                voicedConfidenceMs = if (activeSpeech) {
                    min(voicedConfidenceMs + frameMs, 600L)
                } else {
                    max(voicedConfidenceMs - frameMs * 2L, 0L)
                }
                if (voicedConfidenceMs >= if (conversationalMode) 60L else 120L) {
                    markSpeechStarted(now)
                }

                val isFinal = decoder.acceptWaveForm(shortRead, read)
                if (isFinal) {
                    val segment = decoder.result.jsonText("text")
                    if (segment.isNotBlank()) {
                        markSpeechStarted(now)
                        lastDecoderActivityAt = now
                        finalSegments += segment
                    }
                } else {
                    val partial = decoder.partialResult.jsonText("partial")
                    // A partial equal to the last one is ignored, so a stalled decoder neither
                    // resends the preview nor counts as new activity.
                    if (partial.isNotBlank() && partial != latestPartial) {
                        markSpeechStarted(now)
                        lastDecoderActivityAt = now
                        lastSpeechPartialAt = now
                        if (firstSpeechPartialAt == 0L) firstSpeechPartialAt = now
                        latestPartial = partial
                        val visibleTranscript = (finalSegments + partial)
                            .joinToString(" ")
                            .trim()
                        // Keep the longest preview seen so far.
                        if (visibleTranscript.length > bestPartialText.length) {
                            bestPartialText = visibleTranscript
                        }
                        ui { onPartial(visibleTranscript) }
                    }
                }

                // Conversational mode ends the turn after a quiet tail whose length depends on the
                // transcript; the other mode waits 620 ms after the last voice, caps a turn at 16
                // s, and both give up after 6.5 s with no speech.
                if (speechStarted) {
                    if (conversationalMode) {
                        // Quiet time is measured from the later of voice energy and new decoder
                        // output, so words still being decoded keep the turn open.
                        val mostRecentDecode = max(lastVoiceAt, lastDecoderActivityAt)
                        val quietMs = now - mostRecentDecode
                        val partialStableMs = if (lastSpeechPartialAt > 0L) {
                            now - lastSpeechPartialAt
                        } else {
                            0L
                        }
                        val hasTranscript = latestPartial.isNotBlank() || finalSegments.isNotEmpty()
                        val transcriptWordCount = bestPartialText.split(' ').count { it.isNotBlank() }
                        val lastTranscriptWord = bestPartialText.trim().substringAfterLast(' ', "")
                        val expectsMore = lastTranscriptWord in conversationalContinuationWords
                        // For example, five words and a partial unchanged for 200 ms give a 280 ms
                        // tail, while a trailing continuation word gives 650 ms; any turn that has
                        // run 220 ms can end, and every turn ends at 12 s.
                        val adaptiveTailMs = when {
                            hasTranscript && expectsMore -> 650L
                            hasTranscript && transcriptWordCount >= 4 && partialStableMs >= 160L -> 280L
                            hasTranscript && transcriptWordCount >= 2 && partialStableMs >= 150L -> 320L
                            hasTranscript && partialStableMs >= 220L -> 420L
                            else -> 560L
                        }
                        if (quietMs >= adaptiveTailMs && now - speechStartedAt >= 220L) break
                        if (now - speechStartedAt >= 12_000L) break
                    } else {
                        if (now - lastVoiceAt >= 620L && now - speechStartedAt >= 300L) break
                        if (now - speechStartedAt >= 16_000L) break
                    }
                } else if (now - startedAt > 6_500L) {
                    break
                }
            }
        } catch (e: SecurityException) {
            runCatching { decoder.close() }
            if (session == sessionGeneration.get()) fail("يلزم السماح باستخدام الميكروفون.", retryable = false)
            return
        } catch (e: Throwable) {
            runCatching { decoder.close() }
            if (session == sessionGeneration.get()) fail("انقطعت جلسة الميكروفون. أعد المحاولة.", retryable = true)
            return
        } finally {
            runCatching { echoCanceler?.release() }
            runCatching { noiseSuppressor?.release() }
            runCatching { gainControl?.release() }
            runCatching { activeRecorder.stop() }
            runCatching { activeRecorder.release() }
            if (session == sessionGeneration.get()) {
                recorder = null
                running.set(false)
                ui { onAmplitude(0f) }
            }
        }

        // After destroy, or once a newer session has started, the decoder is closed and nothing
        // else is reported.
        if (destroyed || session != sessionGeneration.get()) {
            runCatching { decoder.close() }
            return
        }

        if (speechStarted) ui(onSpeechEnded)

        // The decoder is asked for its remaining text once capture stops; if that fails, the tail
        // is empty and the segments already found are still used.
        val tail = runCatching { decoder.finalResult.jsonText("text") }.getOrDefault("")
        runCatching { decoder.close() }

        val assembledText = (finalSegments + tail)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .replace(Regex("\\s+"), " ")
            .trim()
        // If the final decoding dropped text, the longest preview is used instead; for example,
        // with a 50-character preview, a result under 38 characters is replaced.
        val text = if (
            conversationalMode &&
            bestPartialText.length >= 8 &&
            assembledText.length < (bestPartialText.length * 0.76f).toInt()
        ) {
            bestPartialText
        } else {
            assembledText
        }

        if (conversationalMode) {
            val finalReadyAt = System.currentTimeMillis()
            val endpointAt = max(lastVoiceAt, lastDecoderActivityAt)
            // Each latency is logged as -1 when its timestamps were never set or are out of order.
            val readyToSpeechLatency = if (recorderReadyAt > 0L && speechStartedAt >= recorderReadyAt) {
                speechStartedAt - recorderReadyAt
            } else {
                -1L
            }
            val speechToPartialLatency = if (speechStartedAt > 0L && firstSpeechPartialAt >= speechStartedAt) {
                firstSpeechPartialAt - speechStartedAt
            } else {
                -1L
            }
            val endpointToFinal = if (endpointAt > 0L && finalReadyAt >= endpointAt) {
                finalReadyAt - endpointAt
            } else {
                -1L
            }
            val speechToFinal = if (speechStartedAt > 0L && finalReadyAt >= speechStartedAt) {
                finalReadyAt - speechStartedAt
            } else {
                -1L
            }
            Log.d(
                "PELBEVEX-VoiceLatency",
                "mic-ready->speech=${readyToSpeechLatency}ms " +
                    "speech->partial=${speechToPartialLatency}ms " +
                    "endpoint->final=${endpointToFinal}ms " +
                    "speech->final=${speechToFinal}ms",
            )
        }

        if (text.isBlank()) {
            // Fewer than 4,000 samples, a quarter second, means almost no audio arrived, so a
            // different message is chosen than when audio was heard but not understood.
            val message = if (totalSamples < sampleRate / 4) {
                "لم يصل صوت من الميكروفون. تحقق من إذن الميكروفون وأعد المحاولة."
            } else {
                "لم أتعرف على العبارة بوضوح. تحدث قريبًا من الميكروفون وأعد المحاولة."
            }
            fail(message, retryable = true)
        } else {
            // Text can be decoded even though the level rules never marked speech, so a start and
            // end pair is posted first and listeners always see both before onFinal.
            if (!speechStarted) {
                ui {
                    onSpeechStarted()
                    onSpeechEnded()
                }
            }
            ui { onFinal(text) }
        }
    }

    // Reads one field from the decoder's JSON output; a missing field or bad JSON gives an empty
    // string, which the callers treat as no text.
    private fun String.jsonText(key: String): String =
        runCatching { JSONObject(this).optString(key).trim() }.getOrDefault("")
}
