/*
 * Plays Arabic speech on the phone by asking a laptop voice client for WAV bytes and streaming
 * their PCM samples through an AudioTrack. prepareAsync runs a one-time warm-up on a background
 * thread and sets the ready flag, and speak works only after that. speak normalizes the text
 * chunks, then synthesizes and plays them one after another on its own thread. A shared generation
 * counter ties everything together: each speak or stop increments it, and every playback step
 * throws CancellationException once a newer generation exists. Callbacks are always posted to the
 * main looper, and the nested PcmWave parser checks the RIFF layout and extracts the data chunk
 * before playback.
 */
package com.pelbevex.erp.feature.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.pelbevex.erp.core.network.PelbevexLaptopVoiceClient
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking

/**
 * مشغل PELBEVEX الرئيسي على الهاتف.
 *
 * الهاتف يطلب WAV من خادم اللابتوب، ثم يشغّل PCM عبر AudioTrack.
 */
class PelbevexNeuralVoiceEngine(
    private val context: Context,
    private val laptopVoice: PelbevexLaptopVoiceClient,
) {
    /**
     * All status, ready, chunk and error callbacks are posted through this handler, so callers
     * receive them on the main thread whichever worker thread produced them.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Monotonic playback token: any increment invalidates work started under an older value, which
     * is how stop and a new speak cancel a running thread without interrupting it.
     */
    private val generation = AtomicLong(0L)
    /**
     * Allows only one preparation thread at a time; it is reset in the finally block whether
     * warm-up succeeded or failed.
     */
    private val preparing = AtomicBoolean(false)
    /**
     * Lock guarding activeTrack, so stop and the playing thread never both treat the same track as
     * current.
     */
    private val playbackGate = Any()

    /**
     * Set only after the warm-up wave has played through; speak refuses to run while this is
     * false.
     */
    @Volatile
    private var ready = false

    /**
     * Last failure text, already trimmed and capped at 240 characters by safeMessage; cleared on
     * successful preparation and on shutdown.
     */
    @Volatile
    var lastError: String? = null
        private set

    /**
     * The track currently playing, if any; stop takes it from here to halt it from another thread.
     */
    @Volatile
    private var activeTrack: AudioTrack? = null

    /**
     * Kept only on API 26 and above, so abandonAudioFocus can release the exact request object
     * that was used.
     */
    @Volatile
    private var focusRequest: AudioFocusRequest? = null

    private val audioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Returns at once with onReady(true) if already prepared; a call made while another
     * preparation is running is dropped, so none of its callbacks ever fire.
     */
    fun prepareAsync(onStatus: (String) -> Unit, onReady: (Boolean) -> Unit) {
        if (ready) {
            main.post { onReady(true) }
            return
        }
        if (!preparing.compareAndSet(false, true)) return

        // Warm-up blocks on the network and on playback, so it runs on its own daemon thread
        // instead of the caller's.
        Thread({
            try {
                main.post { onStatus("أجهز الصوت العربي...") }
                // runBlocking bridges the suspending client call into this plain thread.
                val wave = runBlocking { laptopVoice.prepare() }
                // The warm-up wave gets its own generation and is actually played; a stop during
                // it increments the counter, playPcmWave throws CancellationException, and the
                // catch below reports preparation as failed.
                val preparedGeneration = generation.incrementAndGet()
                playPcmWave(wave, preparedGeneration) { }

                lastError = null
                ready = true
                main.post {
                    onStatus("جاهز")
                    onReady(true)
                }
            } catch (t: Throwable) {
                ready = false
                lastError = safeMessage(t, "تعذر تجهيز الصوت العربي على اللابتوب")
                Log.e(TAG, "voice preparation failed", t)
                main.post {
                    onStatus(lastError ?: "تعذر تجهيز الصوت العربي")
                    onReady(false)
                }
            } finally {
                preparing.set(false)
            }
        }, "PELBEVEX-LaptopVoice-Prepare").apply {
            // Daemon, so this thread does not keep the process alive; the handler only logs
            // anything that escapes the try.
            isDaemon = true
            uncaughtExceptionHandler =
                Thread.UncaughtExceptionHandler { _, error ->
                    Log.e(TAG, "prepare thread uncaught error isolated", error)
                }
            start()
        }
    }

    /**
     * Plays the chunks in order, and each chunk is synthesized only after the previous one
     * finished playing, so there is a pause for every request in flight.
     */
    fun speak(
        chunks: List<String>,
        onStart: () -> Unit,
        onChunkStart: (Int, String) -> Unit = { _, _ -> },
        onDone: () -> Unit,
        onError: (String) -> Unit,
    ) {
        // Chunks that normalize to blank are dropped, so the indices passed to onChunkStart refer
        // to this filtered list: if the second of three chunks normalizes to blank, the third is
        // reported as index 1.
        val prepared = chunks
            .map { PelbevexArabicSpeechNormalizer.normalize(it) }
            .filter { it.isNotBlank() }

        if (prepared.isEmpty()) {
            main.post { onError("لا يوجد نص صالح للنطق") }
            return
        }
        if (!ready) {
            main.post {
                onError(lastError ?: "صوت PELBEVEX على اللابتوب غير جاهز بعد")
            }
            return
        }

        // Cancels any earlier speech before taking a new generation, so only the newest call can
        // still pass ensureGeneration.
        stop()
        val myGeneration = generation.incrementAndGet()

        Thread({
            try {
                // Lets onStart fire exactly once, when the first chunk's audio is queued, not when
                // the request is made.
                var firstAudioStarted = false
                prepared.forEachIndexed { index, phrase ->
                    ensureGeneration(myGeneration)
                    val wave = runBlocking {
                        laptopVoice.synthesizeWave(
                            text = phrase,
                            speed = 1.04f,
                        )
                    }
                    // Checked again after the blocking request, so a stop issued during synthesis
                    // does not start playing its result.
                    ensureGeneration(myGeneration)
                    playPcmWave(
                        wav = wave,
                        generationId = myGeneration,
                        onPlaybackStarted = {
                            if (!firstAudioStarted) {
                                firstAudioStarted = true
                                main.post { onStart() }
                            }
                            main.post { onChunkStart(index, phrase) }
                        },
                    )
                }
                // onDone is posted only if no stop or newer speak happened after the last chunk.
                if (generation.get() == myGeneration) main.post { onDone() }
            } catch (_: CancellationException) {
                // مُلغى لأن المستخدم بدأ كلاماً جديداً أو أوقف الصوت.
            } catch (t: Throwable) {
                Log.e(TAG, "server voice playback failed", t)
                // Errors from a superseded generation are logged but not reported, so a cancelled
                // request that fails late cannot raise an error over newer speech.
                if (generation.get() == myGeneration) {
                    lastError = safeMessage(t, "تعذر تشغيل صوت PELBEVEX من اللابتوب")
                    main.post { onError(lastError ?: "تعذر تشغيل صوت PELBEVEX") }
                }
            }
        }, "PELBEVEX-LaptopVoice-Speak").apply {
            isDaemon = true
            uncaughtExceptionHandler =
                Thread.UncaughtExceptionHandler { _, error ->
                    Log.e(TAG, "speak thread uncaught error isolated", error)
                    // Applies the same generation check to errors that escape the catch blocks
                    // above.
                    if (generation.get() == myGeneration) {
                        main.post { onError(safeMessage(error, "تعذر تشغيل الصوت")) }
                    }
                }
            start()
        }
    }

    fun stop() {
        // Incrementing first means every worker loop fails its next ensureGeneration even before
        // the track is halted.
        generation.incrementAndGet()
        runCatching { laptopVoice.cancelActiveSynthesis() }
        // The track is detached under the lock so the playing thread's finally block sees it is no
        // longer active; each control call is wrapped in runCatching because that thread may
        // already have stopped or released it.
        val track = synchronized(playbackGate) {
            val current = activeTrack
            activeTrack = null
            current
        }
        if (track != null) {
            runCatching { track.pause() }
            runCatching { track.flush() }
            runCatching { track.stop() }
        }
        abandonAudioFocus()
    }

    /**
     * After shutdown, speak fails until prepareAsync has run again.
     */
    fun shutdown() {
        stop()
        ready = false
        lastError = null
    }

    /**
     * Plays one WAV synchronously on the calling thread and returns only after the audio has
     * played or the deadline has passed, which lets speak play chunks back to back.
     */
    private fun playPcmWave(
        wav: ByteArray,
        generationId: Long,
        onPlaybackStarted: () -> Unit,
    ) {
        ensureGeneration(generationId)
        val parsed = PcmWave.parse(wav)
        // Only 16-bit linear PCM (format tag 1), mono or stereo, at 8 to 96 kHz is accepted;
        // anything else throws IllegalArgumentException, which speak reports as an error.
        require(parsed.bitsPerSample == 16) {
            "صيغة WAV غير مدعومة: ${parsed.bitsPerSample}-bit"
        }
        require(parsed.audioFormat == 1) { "خادم الصوت أعاد WAV غير PCM" }
        require(parsed.channels in 1..2) { "عدد قنوات الصوت غير مدعوم" }
        require(parsed.sampleRate in 8_000..96_000) { "معدل عينات الصوت غير صالح" }
        require(parsed.pcm.isNotEmpty()) { "ملف الصوت لا يحتوي عينات" }

        val mask = if (parsed.channels == 1) {
            AudioFormat.CHANNEL_OUT_MONO
        } else {
            AudioFormat.CHANNEL_OUT_STEREO
        }
        val minimumBuffer = AudioTrack.getMinBufferSize(
            parsed.sampleRate,
            mask,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        require(minimumBuffer > 0) { "الهاتف لا يستطيع إنشاء مسار تشغيل PCM" }
        // Twice the device minimum, at least 32 KiB and at most 512 KiB; for example, a minimum of
        // 10,000 bytes gives max(20,000, 32,768) = 32,768.
        val bufferSize = maxOf(minimumBuffer * 2, 32 * 1024).coerceAtMost(512 * 1024)

        // Focus is requested before the track is built and abandoned in the finally block below,
        // and also by stop.
        requestAudioFocus()
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(parsed.sampleRate)
                    .setChannelMask(mask)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(bufferSize)
            .build()

        try {
            require(track.state == AudioTrack.STATE_INITIALIZED) {
                "تعذر تهيئة سماعة الهاتف"
            }
            // The generation check and the assignment happen under one lock, so a concurrent stop
            // either sees this track and halts it or has already incremented the counter, in which
            // case this throws.
            synchronized(playbackGate) {
                ensureGeneration(generationId)
                activeTrack = track
            }
            track.setVolume(1.0f)
            track.play()

            var offset = 0
            var started = false
            while (offset < parsed.pcm.size) {
                ensureGeneration(generationId)
                // Writes at most 32 KiB per call, so cancellation is checked between blocks and
                // not only after the whole clip.
                val count = minOf(32 * 1024, parsed.pcm.size - offset)
                var written = track.write(
                    parsed.pcm,
                    offset,
                    count,
                    AudioTrack.WRITE_BLOCKING,
                )
                if (written < 0) error("فشل إرسال الصوت إلى السماعة: $written")
                // A zero-byte write makes no progress; sleeping 4 ms before retrying avoids a busy
                // spin.
                if (written == 0) {
                    SystemClock.sleep(4)
                    continue
                }
                offset += written
                // onPlaybackStarted fires after the first successful write, once data is queued,
                // not when sound is confirmed.
                if (!started) {
                    started = true
                    onPlaybackStarted()
                }
            }
            // Frames are derived from the byte length: 2 bytes per 16-bit sample times the channel
            // count.
            val frameSize = parsed.channels * 2
            val totalFrames = parsed.pcm.size / frameSize
            // The wait allows the clip's duration plus 2 s, capped at 60 s; for example, 48,000
            // mono frames at 24,000 Hz last 2,000 ms, so the deadline is now plus 4,000 ms.
            val deadline = SystemClock.elapsedRealtime() +
                ((totalFrames * 1_000L / parsed.sampleRate) + 2_000L)
                    .coerceAtMost(60_000L)
            while (generation.get() == generationId &&
                SystemClock.elapsedRealtime() < deadline
            ) {
                // playbackHeadPosition is an unsigned 32-bit frame count held in an Int; the mask
                // reads it as a non-negative Long.
                val played = track.playbackHeadPosition.toLong() and 0xFFFF_FFFFL
                // Blocking writes return once data is buffered, so this loop waits for the play
                // head to reach the last frame before the track is stopped, which would otherwise
                // cut off the tail.
                if (played >= totalFrames) break
                SystemClock.sleep(12)
            }
            // Throws if stop arrived during the drain wait, so a cancelled clip never returns
            // normally into speak's loop.
            ensureGeneration(generationId)
        } finally {
            // Clears the field only if it still holds this track, so a track set by a newer call
            // is left in place.
            synchronized(playbackGate) {
                if (activeTrack === track) activeTrack = null
            }
            runCatching { track.stop() }
            runCatching { track.release() }
            abandonAudioFocus()
        }
    }

    /**
     * The result of requestAudioFocus is ignored and any exception is swallowed, so playback goes
     * ahead even when focus is not granted.
     */
    private fun requestAudioFocus() {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val request = AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                )
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .setOnAudioFocusChangeListener { }
                    .build()
                // Stored before the request so abandonAudioFocus can release it even if the
                // request was denied.
                focusRequest = request
                audioManager.requestAudioFocus(request)
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    null,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                )
            }
        }
    }

    /**
     * Called both from playPcmWave's finally block and from stop; on API 26 and above a second
     * call finds focusRequest null and does nothing.
     */
    private fun abandonAudioFocus() {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
                focusRequest = null
            } else {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(null)
            }
        }
    }

    /**
     * Throws java.util.concurrent.CancellationException, which speak catches separately so that
     * cancellation stays silent.
     */
    private fun ensureGeneration(expected: Long) {
        if (generation.get() != expected) throw CancellationException("voice playback cancelled")
    }

    /**
     * Uses the exception's own message, trimmed and cut to 240 characters, and falls back when
     * that message is null or blank.
     */
    private fun safeMessage(t: Throwable, fallback: String): String {
        return t.message
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.take(240)
            ?: fallback
    }

    /**
     * Result of parsing a RIFF/WAVE byte array: the fmt chunk fields plus a copy of the data
     * chunk's samples.
     */
    private data class PcmWave(
        val audioFormat: Int,
        val channels: Int,
        val sampleRate: Int,
        val bitsPerSample: Int,
        val pcm: ByteArray,
    ) {
        companion object {
            /**
             * Walks the chunks from byte 12, after the RIFF header and WAVE tag, reading a 4-byte
             * ASCII id and a little-endian 32-bit size for each; chunks with other ids are
             * skipped.
             */
            fun parse(bytes: ByteArray): PcmWave {
                // 44 bytes is the size of a minimal header holding the RIFF, fmt and data chunk
                // headers.
                require(bytes.size >= 44) { "ملف WAV أقصر من الرأس القياسي" }
                require(
                    bytes.ascii(0, 4) == "RIFF" &&
                        bytes.ascii(8, 4) == "WAVE",
                ) { "استجابة الصوت ليست WAV" }

                var offset = 12
                // These stay 0 if no fmt chunk of at least 16 bytes is found, which then fails the
                // 16-bit check in playPcmWave.
                var format = 0
                var channels = 0
                var sampleRate = 0
                var bits = 0
                var pcm: ByteArray? = null

                while (offset + 8 <= bytes.size) {
                    val id = bytes.ascii(offset, 4)
                    val size = bytes.le32(offset + 4)
                    // A size with its top bit set reads as negative from le32 and is rejected
                    // here.
                    require(size >= 0) { "حجم مقطع WAV غير صالح" }
                    val bodyStart = offset + 8
                    // Computed as Long so that an offset plus a size near Int.MAX_VALUE cannot
                    // overflow before the bounds check.
                    val bodyEnd = bodyStart.toLong() + size.toLong()
                    require(bodyEnd <= bytes.size.toLong()) { "مقطع WAV غير مكتمل" }

                    when (id) {
                        "fmt " -> if (size >= 16) {
                            format = bytes.le16(bodyStart)
                            channels = bytes.le16(bodyStart + 2)
                            sampleRate = bytes.le32(bodyStart + 4)
                            // Bytes 14 and 15 of the fmt body hold bits per sample; bytes 8 to 13
                            // are not read.
                            bits = bytes.le16(bodyStart + 14)
                        }
                        "data" -> {
                            // If several data chunks appear, the last one wins.
                            pcm = bytes.copyOfRange(
                                bodyStart,
                                bodyStart + size,
                            )
                        }
                    }
                    // أحجام RIFF الفردية تحتاج padding byte إلى حجم زوجي.
                    offset = (bodyStart + size) + (size and 1)
                }

                // A missing data chunk throws IllegalArgumentException, like the other header
                // checks.
                return PcmWave(
                    audioFormat = format,
                    channels = channels,
                    sampleRate = sampleRate,
                    bitsPerSample = bits,
                    pcm = pcm ?: throw IllegalArgumentException("WAV بلا data"),
                )
            }

            private fun ByteArray.ascii(start: Int, count: Int): String {
                return String(this, start, count, Charsets.US_ASCII)
            }

            /**
             * Little-endian unsigned 16-bit read; masking with 0xFF stops Kotlin's signed bytes
             * from sign-extending.
             */
            private fun ByteArray.le16(index: Int): Int {
                return (this[index].toInt() and 0xFF) or
                    ((this[index + 1].toInt() and 0xFF) shl 8)
            }

            /**
             * The top byte shifts into the sign bit, so values of 2^31 and above come back
             * negative.
             */
            private fun ByteArray.le32(index: Int): Int {
                return (this[index].toInt() and 0xFF) or
                    ((this[index + 1].toInt() and 0xFF) shl 8) or
                    ((this[index + 2].toInt() and 0xFF) shl 16) or
                    ((this[index + 3].toInt() and 0xFF) shl 24)
            }
        }
    }

    companion object {
        private const val TAG = "PELBEVEX-LaptopVoice"
    }
}
