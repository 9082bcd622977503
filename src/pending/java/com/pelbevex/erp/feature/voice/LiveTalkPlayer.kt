/*
 * Plays clips from the sounds channel one by one, setting the shared state to Speaking and showing
 * the current line. The gen captured at launch is compared with the shared counter before each
 * clip, so a newer turn stops an older player. startVad is called before every clip with the
 * barge-in, job and listening state.
 */
package com.pelbevex.erp.feature.voice

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive

/** Plays each synthesized sentence in order. */
suspend fun CoroutineScope.liveTalkPlayer(
    sounds: Channel<Pair<String, ByteArray>>,
    gen: Long,
    generation: AtomicLong,
    firstVoiceMs: MutableState<Long?>,
    turnStartedAt: MutableLongState,
    state: MutableState<LiveState>,
    speakingLine: MutableState<String>,
    scope: CoroutineScope,
    voiceBargeIn: MutableState<Boolean>,
    vadJob: MutableState<Job?>,
    voice: LiveTalkVoice,
    turnJob: MutableState<Job?>,
    running: MutableState<Boolean>,
    listenNow: MutableState<() -> Unit>,
    voiceNote: MutableState<String>,
) {
    for ((line, wav) in sounds) {
        if (gen != generation.get()) break  // generation changed — stop playing
        // Only the first clip of a turn records latency, e.g. a clip at 1500 ms for a turn started
        // at 900 ms stores 600.
        if (firstVoiceMs.value == null) {
            firstVoiceMs.value = SystemClock.elapsedRealtime() - turnStartedAt.longValue
        }
        state.value = LiveState.Speaking
        speakingLine.value = line
        startVad(scope, voiceBargeIn, vadJob, generation, voice, turnJob, speakingLine, running, listenNow, gen)
        try {
            voice.play(wav)
        } catch (c: Throwable) {
            // Rethrown only on cancellation; a failed clip is noted and the next one still plays.
            if (!isActive) throw c
            voiceNote.value = "تعذر تشغيل الصوت: ${c.message.orEmpty().take(80)}"
        }
    }
}
