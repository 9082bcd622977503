/*
 * Turns one repository call into updates of two Compose states that the screen also holds.
 */
package com.pelbevex.erp.feature.manufacturing

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.sync.NativeErpSnapshot

// Runs a suspending save, swaps in the returned snapshot, and surfaces the Arabic result message.
internal class MfgSyncTask(
    private val block: suspend () -> NativeErpSnapshot,
    private val done: String,
    private val snapshot: MutableState<NativeErpSnapshot?>,
    private val message: MutableState<String?>,
) {
    suspend fun run() {
        // On failure the snapshot keeps its old value, and the message falls back to fixed text
        // when the exception carries none.
        runCatching { block() }
            .onSuccess {
                snapshot.value = it
                message.value = done
            }
            .onFailure { message.value = it.message ?: "تعذر الحفظ." }
    }
}
