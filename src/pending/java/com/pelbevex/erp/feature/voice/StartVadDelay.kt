/*
 * Handles a turn's voice-activity trigger: a still-current turn calls interrupt, and listening
 * restarts after a short pause if the session is running.
 */
package com.pelbevex.erp.feature.voice

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal suspend fun startVadDelay(
    gen: Long,
    generation: AtomicLong,
    voice: LiveTalkVoice,
    turnJob: MutableState<Job?>,
    vadJob: MutableState<Job?>,
    speakingLine: MutableState<String>,
    running: MutableState<Boolean>,
    listenNow: MutableState<() -> Unit>,
) {
    // Only the turn that is still current may interrupt and restart listening.
    if (gen != generation.get()) return
    // interrupt gets the shared generation, voice, both job holders and the spoken line.
    interrupt(generation, voice, turnJob, vadJob, speakingLine)
    delay(120)
    // running is read after the 120 ms pause, so a session stopped meanwhile does not restart
    // listening.
    if (running.value) listenNow.value()
}
