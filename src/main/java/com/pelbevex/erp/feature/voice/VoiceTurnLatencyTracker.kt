/*
 * Records timestamps for each voice turn, keyed by a serial number, and logs stage-to-stage
 * durations as each stage arrives. A turn starts with begin; markFirstAi and markFirstAudio keep
 * only the first value for that serial; complete or cancel removes the entry and logs a summary.
 * Calls for a serial that was never begun, has finished or was evicted are ignored. One lock
 * guards the map, and logging happens outside it.
 */
package com.pelbevex.erp.feature.voice

import android.os.SystemClock
import android.util.Log

/**
 * Tracks the latency stages of a voice turn and logs the durations between them.
 *
 * Timestamps are [android.os.SystemClock.elapsedRealtime] values. At most eight
 * turns are tracked at once; the oldest are dropped first.
 */
internal class VoiceTurnLatencyTracker {
    private val lock = Any()
    /**
     * Insertion order makes keys.first() the oldest begun turn; calling begin again for an
     * existing serial replaces its trace but keeps its original position.
     */
    private val active = LinkedHashMap<Long, Trace>()

    fun begin(
        serial: Long,
        speechEndpointAt: Long,
        sttFinalAt: Long,
        transcriptChars: Int
    ) {
        val trace = Trace(serial, speechEndpointAt, sttFinalAt, transcriptChars)
        synchronized(lock) {
            active[serial] = trace
            // For example, a ninth begin evicts the earliest serial, so later marks or complete
            // for it return silently.
            while (active.size > 8) active.remove(active.keys.first())
        }
        Log.d(
            TAG,
            "turn=$serial begin endpoint->sttFinal=${delta(speechEndpointAt, sttFinalAt)}ms " +
                "chars=$transcriptChars"
        )
    }

    fun markFirstAi(serial: Long, at: Long, source: String) {
        val trace = synchronized(lock) {
            active[serial]?.also {
                // Zero means unset, so only the first mark is kept, and a mark whose at is 0
                // leaves the field unset.
                if (it.firstAiAt == 0L) {
                    it.firstAiAt = at
                    it.firstAiSource = source
                }
            }
        } ?: return
        // Equality with at shows this call stored the value, so repeat marks are not logged unless
        // they carry the same time.
        if (trace.firstAiAt == at) {
            Log.d(
                TAG,
                "turn=$serial sttFinal->firstAI=${delta(trace.sttFinalAt, at)}ms source=$source"
            )
        }
    }

    fun markFirstAudio(serial: Long, at: Long) {
        val trace = synchronized(lock) {
            active[serial]?.also {
                if (it.firstAudioAt == 0L) it.firstAudioAt = at
            }
        } ?: return
        // If firstAiAt is still 0, the firstAI->audio delta logs as -1.
        if (trace.firstAudioAt == at) {
            Log.d(
                TAG,
                "turn=$serial firstAI->audio=${delta(trace.firstAiAt, at)}ms " +
                    "endpoint->audio=${delta(trace.speechEndpointAt, at)}ms"
            )
        }
    }

    fun complete(serial: Long, at: Long) {
        val trace = synchronized(lock) { active.remove(serial) } ?: return
        Log.i(
            TAG,
            "turn=$serial COMPLETE " +
                "endpoint->sttFinal=${delta(trace.speechEndpointAt, trace.sttFinalAt)}ms " +
                "sttFinal->firstAI=${delta(trace.sttFinalAt, trace.firstAiAt)}ms " +
                "firstAI->audio=${delta(trace.firstAiAt, trace.firstAudioAt)}ms " +
                "endpoint->audio=${delta(trace.speechEndpointAt, trace.firstAudioAt)}ms " +
                "endpoint->done=${delta(trace.speechEndpointAt, at)}ms " +
                "source=${trace.firstAiSource.ifBlank { "unknown" }}"
        )
    }

    fun cancel(serial: Long, reason: String) {
        // Cancel takes no timestamp, so it measures up to the current elapsedRealtime.
        val trace = synchronized(lock) { active.remove(serial) } ?: return
        Log.d(
            TAG,
            "turn=$serial CANCEL reason=$reason endpoint->cancel=" +
                "${delta(trace.speechEndpointAt, SystemClock.elapsedRealtime())}ms"
        )
    }

    // Returns -1 when either timestamp is missing or out of order.
    private fun delta(from: Long, to: Long): Long =
        if (from > 0L && to >= from) to - from else -1L

    private data class Trace(
        val serial: Long,
        val speechEndpointAt: Long,
        val sttFinalAt: Long,
        val transcriptChars: Int,
        var firstAiAt: Long = 0L,
        var firstAiSource: String = "",
        var firstAudioAt: Long = 0L
    )

    private companion object {
        const val TAG = "PELBEVEX-VoiceLatency"
    }
}
