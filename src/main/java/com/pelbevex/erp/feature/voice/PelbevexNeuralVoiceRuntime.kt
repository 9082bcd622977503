/*
 * Lazily builds one shared engine with double-checked locking. Later calls ignore their arguments
 * and return the first engine.
 */
package com.pelbevex.erp.feature.voice

import android.content.Context
import com.pelbevex.erp.core.network.PelbevexLaptopVoiceClient

object PelbevexNeuralVoiceRuntime {
    @Volatile
    private var shared: PelbevexNeuralVoiceEngine? = null

    fun get(context: Context, laptopVoice: PelbevexLaptopVoiceClient): PelbevexNeuralVoiceEngine {
        shared?.let { return it }
        synchronized(this) {
            return shared ?: PelbevexNeuralVoiceEngine(context.applicationContext, laptopVoice).also { shared = it }
        }
    }
}
