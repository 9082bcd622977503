/*
 * Re-arms the inbox schedule when the broadcast is the boot completion, then runs one inbox check
 * on a background thread. goAsync keeps the broadcast alive until that check ends.
 */
package com.pelbevex.erp.feature.afya

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelbevex.erp.PelbevexApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The wake-up for the notification inbox: re-arms the schedule after a reboot and runs one inbox
 * check in the background on every broadcast it receives.
 */
class AfyaInboxReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Re-arm first and synchronously, before any background work is started.
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED) {
            AfyaInbox.schedule(context)
        }
        // With no application object or no graph, the receiver returns before goAsync, so no
        // pending result is left open.
        val app = context.applicationContext as? PelbevexApplication ?: return
        val graph = app.graph ?: return
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            // runCatching lets a failing check still reach finish.
            runCatching { AfyaInbox.check(app, graph) }
            pending.finish()
        }
    }
}
