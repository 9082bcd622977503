/*
 * Builds a device identifier from the Android ID and a random per-installation UUID kept in
 * private shared preferences.
 */
package com.pelbevex.erp.core.security

import android.content.Context
import android.provider.Settings
import java.util.UUID

class DeviceIdentity(private val context: Context) {
    private val prefs = context.getSharedPreferences("pelbevex_device", Context.MODE_PRIVATE)

    val installationId: String by lazy {
        // Reuses the stored UUID if there is one; otherwise it generates a new one and saves it
        // asynchronously.
        prefs.getString(KEY_INSTALLATION_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_INSTALLATION_ID, it).apply()
        }
    }

    val deviceId: String by lazy {
        // A null or blank Android ID becomes unknown, giving for example android:unknown:<uuid>.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            .orEmpty().ifBlank { "unknown" }
        "android:$androidId:$installationId"
    }

    private companion object {
        const val KEY_INSTALLATION_ID = "installation_id"
    }
}
