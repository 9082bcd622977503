/*
 * Covers the app lock three ways: through the real application's graph and MainActivity, and
 * through an AppLockController on a plain FragmentActivity. The tests check the locked start
 * screen and its switch-account exit, how the chosen timeout decides locking after backgrounding,
 * and a sensitive action that waits for face verification. Settings are written through
 * graph.settings, so down resets the lock to off with timeout 0 after each test. The main looper
 * is driven by hand with settle and idleFor to let settings reads reach the controller.
 */
package com.pelbevex.erp.feature.security

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.MainActivity
import com.pelbevex.erp.PelbevexApplication
import com.pelbevex.erp.core.security.AppLockController
import com.pelbevex.erp.core.security.AppLockState
import com.pelbevex.stubs.backend.StandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The lock at start and its way out, the lock's settings, a sensitive action confirmed by face. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLockJobsTest {
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()
    private val standIn = StandIn()
    /**
     * No application override is set in Config, so this is the app's own PelbevexApplication and
     * its shared graph.
     */
    private val graph = ApplicationProvider.getApplicationContext<PelbevexApplication>().graph

    @After fun down() {
        runBlocking { graph.settings.setAppLockEnabled(false); graph.settings.setAppLockTimeoutSeconds(0) }
        standIn.stop()
    }

    /**
     * Polls up to 20 s for any node containing the text, since the lock screen appears only after
     * settings load.
     */
    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Lets the settings reads and flows (on other threads) reach the main thread. */
    private val NEVER: () -> Boolean = { false }
    /**
     * Idles the main looper up to 250 times, sleeping 20 ms between passes, and stops as soon as
     * until() is true. With the default NEVER it stops after the pass where it is 50, roughly one
     * second.
     */
    private fun settle(until: () -> Boolean = NEVER) {
        repeat(250) { shadowOf(Looper.getMainLooper()).idle(); if (until() || it == 50 && until == NEVER) return; Thread.sleep(20) }
    }

    @Test
    fun aLockedStartLetsTheUserSwitchAccount() {
        standIn.signUp("lock@shop.example")
        // Onboarding is marked done and only the lock is enabled, so MainActivity opens straight
        // onto the lock screen.
        runBlocking { graph.settings.setOnboardingCompleted(true); EnableAppLockOnly(graph)() }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("التطبيق مقفل لحماية بياناتك")
            compose.onNodeWithText("استخدم حسابًا آخر").performClick()
            waitForText("متابعة باستخدام البريد الإلكتروني")
        }
        // Choosing another account from the lock ends the session rather than only hiding the
        // lock.
        assertFalse(graph.authRepository.hasSession())
    }

    @Test
    fun theTimeoutChosenInSettingsDecidesWhenLeavingLocks() {
        standIn.signUp("timeout@shop.example")
        val looper = shadowOf(Looper.getMainLooper())
        val screen = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val activity = screen.get()
        // The controller is built by hand on a plain FragmentActivity, so its state can be stepped
        // directly without MainActivity.
        val lock = AppLockController(activity, graph.settings, graph.authRepository)
        runBlocking { EnableAppLockOnly(graph)(); setAppLockTimeout(graph, LockTimeoutOption(0, "")) }
        lock.initialize(activity.lifecycleScope)
        // The state starts as Checking until settings are read, so the test waits for it to leave
        // that state.
        settle { lock.state.value != AppLockState.Checking }
        assertEquals(AppLockState.Locked, lock.state.value)
        lock.onSessionAuthenticated()
        looper.idleFor(Duration.ofSeconds(3))
        lock.onBackgrounded()                                   // immediate: locks on leaving
        assertEquals(AppLockState.Locked, lock.state.value)
        // settle() after this write lets the new 300 s timeout reach the controller before the
        // next cycle.
        runBlocking { setAppLockTimeout(graph, LockTimeoutOption(300, "")) }
        settle()
        lock.onSessionAuthenticated()
        looper.idleFor(Duration.ofSeconds(3))
        lock.onBackgrounded()
        // Sixty seconds away is well inside the 300 s timeout, so foregrounding leaves the state
        // Unlocked.
        looper.idleFor(Duration.ofSeconds(60))
        lock.onForegrounded(activity.lifecycleScope)
        settle()
        assertEquals(AppLockState.Unlocked, lock.state.value)   // back within five minutes
        screen.destroy()
    }

    @Test
    fun aSensitiveActionWaitsForTheFaceCheck() {
        standIn.signUp("face@shop.example")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var lock: AppLockController
            scenario.onActivity {
                // The controller is a private field of MainActivity, read by reflection so the
                // test uses the same instance that shows the dialog.
                lock = MainActivity::class.java.getDeclaredField("appLockController").apply { isAccessible = true }.get(it) as AppLockController
            }
            var error = ""
            var confirmed = false
            // Before any face is enrolled, the request fails at once through onError with the
            // not-enrolled message.
            lock.requestIndependentFaceVerification(title = "تأكيد حذف الفاتورة", onSuccess = { confirmed = true }, onError = { error = it })
            assertEquals("لم يتم تسجيل وجه PELBEVEX لهذا الحساب بعد.", error)
            // Enrolment is awaited with getOrThrow, so a failed enrolment stops the test here.
            lock.independentFace.enroll(FloatArray(4352) { (it % 7) / 7f }).getOrThrow()
            lock.requestIndependentFaceVerification(title = "تأكيد حذف الفاتورة", onSuccess = { confirmed = true })
            waitForText("تأكيد حذف الفاتورة")                   // MainActivity shows the face dialog
            // Completing with true calls onSuccess and clears faceVerificationRequest, as the two
            // assertions check.
            scenario.onActivity { lock.completeIndependentFaceVerification(true) }   // the dialog's onMatched
            assertTrue(confirmed)
            assertEquals(null, lock.faceVerificationRequest.value)
        }
    }
}
