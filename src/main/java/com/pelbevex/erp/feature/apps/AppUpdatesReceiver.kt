/*
 * Rescheduling, when needed, happens before the check starts, and the broadcast stays pending
 * until the check's callback runs.
 */
package com.pelbevex.erp.feature.apps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Runs a background update check; on boot it also reschedules the checks
 * via [AppUpdates.schedule].
 */
class AppUpdatesReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED) AppUpdates.schedule(context)
        // goAsync keeps the broadcast open after onReceive returns, until finish is called.
        val pending = goAsync()
        AppUpdates.checkInBackground(context) { pending.finish() }
    }
}
