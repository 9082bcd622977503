/*
 * Re-arms recognition after a pause, reading both shared states only once the wait ends.
 */
package com.pelbevex.erp.feature.voice

import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.voice.PelbevexPrivateSpeechRecognizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** After a short delay, restart the recognizer if the session is still running and listening. */
suspend fun CoroutineScope.liveTalkWatchdog(
    ears: PelbevexPrivateSpeechRecognizer,
    running: MutableState<Boolean>,
    state: MutableState<LiveState>,
) {
    delay(60)
    // Checking after the delay means a stop or state change during the 60 ms wait cancels the
    // restart.
    if (running.value && state.value == LiveState.Listening) ears.start(false)
}
