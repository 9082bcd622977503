/*
 * Turns text into speech through the client and plays the returned WAV bytes on a streaming
 * AudioTrack off the main thread. play and stop share the volatile track field: stop clears it,
 * which ends play's write and wait loops so that play's finally block stops and releases the
 * track.
 */
package com.pelbevex.erp.feature.voice

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.pelbevex.erp.ai.PelbevexLiveTalkClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min

class LiveTalkVoice(private val client: PelbevexLiveTalkClient) {
    /**
     * Checked by identity in play to notice a stop() call or a newer play call that replaced this
     * track.
     */
    @Volatile private var track: AudioTrack? = null

    suspend fun synthesize(text: String): PelbevexLiveTalkClient.Spoken = client.speak(text, 1.0f).getOrThrow()

    suspend fun play(wav: ByteArray) = withContext(Dispatchers.IO) {
        val w = LiveWave.parse(wav)
        val ch = if (w.channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        val min = AudioTrack.getMinBufferSize(w.sampleRate, ch, AudioFormat.ENCODING_PCM_16BIT)
        val t = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(w.sampleRate)
                    .setChannelMask(ch)
                    .build())
            .setBufferSizeInBytes(max(min, 8192))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track = t
        try {
            t.play()
            var off = 0
            while (off < w.pcm.size && isActive && track === t) {
                // Writes at most 4096 bytes per call; for example, 10000 bytes go out as 4096,
                // 4096 and 1808.
                val n = t.write(w.pcm, off, min(4096, w.pcm.size - off))
                // A zero or negative result (an error code) ends writing early.
                if (n <= 0) break
                off += n
            }
            // Each frame holds two bytes per channel, so 88200 stereo bytes make 22050 frames.
            val frames = w.pcm.size / (w.channels * 2)
            // Wait until the track has actually played every written frame
            while (isActive && track === t && t.playbackHeadPosition < frames) delay(20)
        } finally {
            // Clears the field only if it still holds this track, so a newer play call's track is
            // left in place.
            if (track === t) track = null
            runCatching { t.stop() }
            runCatching { t.release() }
        }
    }

    /**
     * Only pauses and flushes; the running play call sees the cleared field, leaves its loops and
     * releases the track itself.
     */
    fun stop() {
        val t = track.also { track = null } ?: return
        runCatching { t.pause() }
        runCatching { t.flush() }
    }
}
