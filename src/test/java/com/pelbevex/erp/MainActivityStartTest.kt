// The app starts (PelbevexApplication, then MainActivity), a new account is made with the
// e-mailed code against the backend stand-in, the app reaches Home, and a later start restores the session.
package com.pelbevex.erp

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.stubs.backend.BackendServer
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import org.junit.Before
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Intent
import com.pelbevex.erp.data.ItemRequestStore
import org.junit.Assert.assertEquals
import java.io.File

/**
 * Robolectric runs the activity on the JVM. The qualifiers fix the screen at 411x891 dp at xxhdpi.
 * Native graphics mode lets view.draw produce real pixels for the PNG below.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityStartTest {
    companion object {
        private lateinit var backend: BackendServer
        /**
         * One server serves every test in the class, so its outbox keeps mail from earlier tests.
         * Each test reads outbox.last() straight after its own sign-up.
         */
        @BeforeClass @JvmStatic fun up() { backend = BackendServer().start() }
        @AfterClass @JvmStatic fun down() = backend.stop()
    }


    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * The rule with order 0 wraps the one with order 1. The snapshot write observer is therefore
     * registered before the compose rule starts and disposed only after it ends.
     */
    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()

    // Tokens are kept encrypted under a Keystore key; Robolectric has no Android Keystore.
    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    /**
     * waitUntil polls for up to 20 seconds and throws on timeout. substring = true lets a label
     * match inside longer text.
     */
    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun signUpWithCodeReachesHomeAndNextStartRestoresTheSession() {
        val app = ApplicationProvider.getApplicationContext<PelbevexApplication>()
        // These settings are stored before the activity launches, so MainActivity reads them on
        // its first start.
        runBlocking {
            app.graph.settings.setBaseUrl(backend.erpBaseUrl)
            app.graph.settings.setOnboardingCompleted(true)
            app.graph.settings.setInitialSetupCompleted(true)
        }
        val email = "owner@shop.example"
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("متابعة باستخدام البريد الإلكتروني")
            compose.onNodeWithText("متابعة باستخدام البريد الإلكتروني").performClick()
            // onNode needs exactly one match. This step relies on a single editable field being on
            // screen at that moment.
            compose.onNode(hasSetTextAction()).performTextInput(email)
            compose.onNodeWithText("إنشاء حساب جديد بهذا البريد").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("secret123")
            compose.onNodeWithText("إنشاء الحساب").performClick()
            waitForText("رمز التحقق")
            // The code is the first run of six digits in the newest mail's text. The !! fails the
            // test if no such run exists.
            val code = Regex("""\d{6}""").find(backend.outbox.last().getString("text"))!!.value
            // The field is matched by both its edit action and its label, so it is found even when
            // several editable fields are shown.
            compose.onNode(hasSetTextAction() and hasText("رمز التحقق", substring = true)).performTextInput(code)
            compose.onNodeWithText("تأكيد الرمز وإنشاء الحساب").performClick()
            waitForText("إجراءات سريعة")
            // The README's start command keeps this picture of Home (target/start-home.png).
            it.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's laid-out size. At xxhdpi (3x) that is 1233 x
                // 2673 px.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start-home.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
            }
        }
        // This check runs after the scenario has closed, so the session must outlive the activity.
        assertTrue(app.graph.authRepository.hasSession())
        // A second start goes through the splash gate to Home without signing in again.
        ActivityScenario.launch(MainActivity::class.java).use { waitForText("الرئيسية") }
    }

    @Test
    fun textSharedIntoTheAppBecomesAnItemRequest() {
        val app = ApplicationProvider.getApplicationContext<PelbevexApplication>()
        val auth = app.graph.authRepository
        runBlocking {
            app.graph.settings.setBaseUrl(backend.erpBaseUrl)
            app.graph.settings.setOnboardingCompleted(true)
            app.graph.settings.setInitialSetupCompleted(true)
            auth.signUp("share@shop.example", "secret123")
            // The first call sends the code. The second passes the last six characters of that
            // mail as the code, and getOrThrow fails the test on an error result.
            auth.signUp("share@shop.example", "secret123", backend.outbox.last().getString("text").takeLast(6)).getOrThrow()
        }
        // ItemRequestStore is shared by all tests in the JVM, so it is cleared before launch.
        ItemRequestStore.shared.value = null
        val share = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "قلم\n".repeat(12_500))
        try {
            // Item requests opens and files the text (its first 40000 characters) as a new request, then lets it go.
            ActivityScenario.launch<MainActivity>(share).use { waitForText("مشاركة نص") }
            val request = ItemRequestStore.requests.value.first()
            assertEquals(listOf(40_000, "new"), listOf(request.text.length, request.status))
            assertEquals(null, ItemRequestStore.shared.value)
        } finally {
            // The reset also runs when an assertion fails.
            ItemRequestStore.shared.value = null
        }
    }
}
