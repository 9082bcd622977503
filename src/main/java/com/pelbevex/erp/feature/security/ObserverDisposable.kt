/*
 * Lets a Compose DisposableEffect return a result that unregisters the given lifecycle observer.
 * When the effect leaves composition, dispose stops the observer from receiving further lifecycle
 * events.
 */
package com.pelbevex.erp.feature.security

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** يزيل مراقب دورة الحياة عند التخلص من التأثير. */
class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
