/*
 * Sets up the process before any activity runs: it makes the default locale use Latin digits,
 * calls LanTls.install, and only then builds the shared AppGraph that activities read through
 * graph. The Latin-digit step runs again on every configuration change.
 */
package com.pelbevex.erp

import android.app.Application
import android.content.res.Configuration
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.network.LanTls
import java.util.Locale

class PelbevexApplication : Application() {
    /**
     * Assigned once in onCreate; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()

        latinDigits()

        LanTls.install(this)
        // Built after LanTls.install, so everything the graph creates is made after that call has
        // run.
        graph = AppGraph(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Keep the app's digits Latin after a configuration change.
        latinDigits()
    }

    /**
     * Keep this app's digits 0-9 no matter which language is active.
     * Only the `nu` (numbering system) Unicode extension of the default
     * locale is set to `latn`; the language and every other extension
     * are left untouched. If the locale can't be rebuilt, the default
     * stays as it is.
     */
    private fun latinDigits() {
        val current = Locale.getDefault()
        // A locale with no nu keyword, such as ar-EG, returns null here, so the builder goes on to
        // produce ar-EG-u-nu-latn.
        if (current.getUnicodeLocaleType("nu") == "latn") return
        // Locale.Builder.setLocale throws IllformedLocaleException for a locale that is not
        // well-formed BCP 47; runCatching turns that into null.
        val latin = runCatching {
            Locale.Builder().setLocale(current).setUnicodeLocaleKeyword("nu", "latn").build()
        }.getOrNull() ?: return
        Locale.setDefault(latin)
    }
}
