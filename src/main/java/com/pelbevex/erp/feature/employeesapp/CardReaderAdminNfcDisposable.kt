/*
 * Ends NFC reader mode when the effect that returns it leaves composition.
 */
package com.pelbevex.erp.feature.employeesapp

import android.app.Activity
import android.nfc.NfcAdapter
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** يُلغي وضعَ القراءة عند مغادرة الشاشة. */
class CardReaderAdminNfcDisposable(
    private val scope: DisposableEffectScope,
    private val activity: Activity?,
    private val adapter: NfcAdapter?,
) : DisposableEffectResult {

    override fun dispose() {
        // Runs only if both are present and swallows any exception from the call.
        runCatching { if (activity != null && adapter != null) adapter.disableReaderMode(activity) }
    }
}
