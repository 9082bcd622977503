/*
 * Hosts the whole Compose UI and ties it to the app lock. onCreate reads any launch intent, then
 * builds an AppLockController and initializes it on the lifecycle scope. It then composes a root
 * that the lock state switches between the brand surface, the lock screen and the app. onStart and
 * onStop report foreground and background to the controller. onNewIntent sends later intents
 * through the same readOpenRequest, which reaches screens only by setting shared observable values
 * on ItemRequestStore, AfyaInbox and AppUpdates.
 */
package com.pelbevex.erp

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelbevex.erp.core.security.AppLockController
import com.pelbevex.erp.core.security.AppLockState
import com.pelbevex.erp.data.AppAppearance
import com.pelbevex.erp.data.AppLanguage
import com.pelbevex.erp.data.ItemRequestStore
import com.pelbevex.erp.feature.afya.AfyaInbox
import com.pelbevex.erp.feature.apps.AppUpdates
import com.pelbevex.erp.feature.security.AppLockScreen
import com.pelbevex.erp.feature.security.face.PelbevexFaceVerificationDialog
import com.pelbevex.erp.feature.splash.LaunchBrandSurface
import com.pelbevex.erp.ui.PelbevexApp
import com.pelbevex.erp.ui.PelbevexNavigationState
import com.pelbevex.erp.ui.SessionAccessPolicy
import com.pelbevex.erp.ui.theme.PelbevexTheme
import kotlinx.coroutines.delay

/**
 * The single activity. A FragmentActivity because AppLockController is
 * built on one; everything else is Compose.
 */
class MainActivity : FragmentActivity() {

    /**
     * Needs both the activity and the graph, so it is created in onCreate; onStart and onStop
     * check isInitialized before using it.
     */
    private lateinit var appLockController: AppLockController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Ask for the display's fastest refresh rate.
        preferFastestDisplay()

        enableEdgeToEdge()
        // Allow screenshots and screen recording.
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)

        val graph = (application as PelbevexApplication).graph
        // Runs before setContent, so the shared values are already set when the UI first composes.
        readOpenRequest(intent)
        appLockController = AppLockController(
            this,
            graph.settings,
            graph.authRepository
        )
        // Initialized before setContent builds the UI that collects its state and
        // face-verification flows.
        appLockController.initialize(lifecycleScope)

        setContent {
            // Until the settings flows emit, the initial values apply: system appearance and
            // Arabic, so the first frames are laid out right to left.
            val appearance by graph.settings.appearanceFlow
                .collectAsStateWithLifecycle(initialValue = AppAppearance.SYSTEM)
            val language by graph.settings.languageFlow
                .collectAsStateWithLifecycle(initialValue = AppLanguage.ARABIC)
            val lockState by appLockController.state.collectAsStateWithLifecycle()
            val faceVerificationRequest by appLockController.faceVerificationRequest.collectAsStateWithLifecycle()
            // remember keeps one navigation state across recompositions; the Locked branch's
            // sign-out resets its current value.
            val navigationState = remember { PelbevexNavigationState() }

            // Start endpoint discovery shortly after the first frame.
            LaunchedEffect(Unit) {
                // LaunchedEffect(Unit) is not restarted by recomposition, only when the activity
                // is recreated, so discovery starts 320 ms after each new composition.
                delay(320)
                graph.apiEndpointResolver.startAutomaticDiscovery()
            }

            PelbevexTheme(appearance = appearance) {
                CompositionLocalProvider(
                    LocalLayoutDirection provides
                        if (language == AppLanguage.ARABIC) LayoutDirection.Rtl
                        else LayoutDirection.Ltr
                ) {
                    // The lock state decides what the root shows.
                    when (lockState) {
                        AppLockState.Checking -> LaunchBrandSurface()

                        // The sign-out runs in order: clear the session in the repository, reset
                        // navigation to the signed-out state, then tell the controller.
                        AppLockState.Locked -> AppLockScreen(appLockController) {
                            graph.authRepository.signOut()
                            navigationState.current.value = SessionAccessPolicy.signedOutState()
                            appLockController.onSignedOut()
                        }

                        AppLockState.Unlocked -> {
                            PelbevexApp(graph, appLockController, navigationState)
                            // The dialog shows only while a request is pending. Cancel completes
                            // it with false and a match with true; onNotRegistered does nothing
                            // here.
                            faceVerificationRequest?.let { request ->
                                PelbevexFaceVerificationDialog(
                                    engine = appLockController.independentFace,
                                    title = request.title,
                                    subtitle = request.subtitle,
                                    onCancel = {
                                        appLockController.completeIndependentFaceVerification(false)
                                    },
                                    onMatched = {
                                        appLockController.completeIndependentFaceVerification(true)
                                    },
                                    onNotRegistered = {}
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles shared text and the "open" extra ("afya", "about", "apps")
     * that asks the app to show a particular screen.
     */
    private fun readOpenRequest(intent: Intent?) {
        // ACTION_SEND (item sharing): another app's share sheet can hand us
        // text. Stash it, capped at 40000 characters, for the item request.
        if (
            intent?.action == Intent.ACTION_SEND &&
            intent.type?.startsWith("text/") == true
        ) {
            // Blank text is ignored; a 50000-character share is stored as its first 40000
            // characters.
            intent.getStringExtra(Intent.EXTRA_TEXT)?.takeIf { it.isNotBlank() }?.let {
                ItemRequestStore.shared.value = it.take(40000)
            }
            // Consume it: on rotation/recreation the same text must not
            // be stashed again as a fresh share.
            intent.action = Intent.ACTION_MAIN
        }
        // Each value is checked on its own. The extra is removed after a match, so reading the
        // same intent again on recreation does not reopen the screen.
        if (intent?.getStringExtra("open") == "afya") {
            AfyaInbox.openRequest.value = true
            intent.removeExtra("open")
        }
        if (intent?.getStringExtra("open") == "about") {
            AppUpdates.openAbout.value = true
            intent.removeExtra("open")
        }
        if (intent?.getStringExtra("open") == "apps") {
            AppUpdates.openApps.value = true
            intent.removeExtra("open")
        }
    }

    /** A Share tap while the app is already RUNNING arrives here, not
     *  through onCreate — same handling, or the text is silently lost. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent, with the action and extras that
        // readOpenRequest has consumed.
        setIntent(intent)
        readOpenRequest(intent)
    }

    override fun onStart() {
        super.onStart()
        if (::appLockController.isInitialized) {
            // Called on every start, including the first one after onCreate.
            appLockController.onForegrounded(lifecycleScope)
        }
    }

    override fun onStop() {
        // Configuration changes don't count as leaving the app.
        if (::appLockController.isInitialized && !isChangingConfigurations) {
            // Reported before super.onStop, and only when the activity is really leaving the
            // foreground.
            appLockController.onBackgrounded()
        }
        super.onStop()
    }
}

/*
 * Extension on Activity that asks its window to use the display's fastest refresh mode at the
 * current resolution; runCatching swallows any failure, so callers never see an exception from it.
 */
fun Activity.preferFastestDisplay() {
    // Prefer the highest refresh rate among modes that keep the current physical resolution,
    // so density and layout stay unchanged.
    runCatching {
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            display
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay
        } ?: return
        val current = display.mode
        val fastest = display.supportedModes
            .filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
            .maxByOrNull { it.refreshRate }
            ?: return
        // The attributes are rewritten only when the fastest mode is not already active or
        // requested, and reassigning window.attributes is what pushes the change to the window.
        if (fastest.modeId != current.modeId || window.attributes.preferredDisplayModeId != fastest.modeId) {
            window.attributes = window.attributes.apply { preferredDisplayModeId = fastest.modeId }
        }
    }
}
