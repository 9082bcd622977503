package com.pelbevex.erp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.pelbevex.erp.data.SignupCodeRequired
import com.pelbevex.stubs.backend.BackendServer
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B test -Dtest=StartErpApp`), not part of the test run: starts the
 * backend stand-in on loopback, lets Robolectric create PelbevexApplication, points the app at the
 * stand-in by its saved server address, opens an account there (the app's sign-up with the e-mailed
 * code), then starts MainActivity, signs in on its sign-in screen with e-mail and password, and saves
 * the screen it reaches to target/erp-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartErpApp {
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()

    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val server = BackendServer().start()
        try {
            val app = RuntimeEnvironment.getApplication() as PelbevexApplication
            val auth = app.graph.authRepository
            val email = "owner@shop.example"
            val password = "secret-pass-1"
            runBlocking {
                app.graph.settings.setBaseUrl(server.erpBaseUrl)
                app.graph.settings.setOnboardingCompleted(true)
                app.graph.settings.setInitialSetupCompleted(true)
                check(auth.signUp(email, password).exceptionOrNull() is SignupCodeRequired)
                auth.signUp(email, password, server.outbox.last().getString("text").takeLast(6)).getOrThrow()
            }
            auth.signOut()
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                waitForText("متابعة باستخدام البريد الإلكتروني")
                compose.onNodeWithText("متابعة باستخدام البريد الإلكتروني").performClick()
                compose.onNode(hasSetTextAction()).performTextInput(email)
                compose.onNodeWithText("استمرار").performClick()
                compose.onNode(hasSetTextAction()).performTextInput(password)
                compose.onNodeWithText("تسجيل الدخول").performClick()
                waitForText("إجراءات سريعة")
                compose.waitForIdle()
                val out = File(System.getProperty("screen.out", "target/erp-screen.png"))
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                check(auth.hasSession())
                println("ERP screen saved to ${out.absolutePath}; backend stand-in was at ${server.erpBaseUrl}")
            }
        } finally {
            server.stop()
        }
    }
}
