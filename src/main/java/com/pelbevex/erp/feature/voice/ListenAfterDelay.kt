/*
 * Waits briefly, then starts listening only if the session is still running and in the Listening
 * state.
 */
package com.pelbevex.erp.feature.voice

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun listenAfterDelay(
    running: MutableState<Boolean>,
    state: MutableState<LiveState>,
    listenNow: MutableState<() -> Unit>,
) {
    delay(150)
    // Both values are rechecked after the delay because either may change meanwhile.
    if (running.value && state.value == LiveState.Listening) {
        listenNow.value.invoke()
    }
}
