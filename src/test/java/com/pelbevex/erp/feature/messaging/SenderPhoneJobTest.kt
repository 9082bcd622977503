/*
 * Drives SenderPhoneCard in a Robolectric activity through inviting, pairing and unpairing a
 * sender phone. The invite shows a pairing code; the test pairs with it the way the phone's app
 * would, through an unauthenticated API call, then confirms that the card shows the device and its
 * battery level and returns to the unpaired state once unpaired.
 */
package com.pelbevex.erp.feature.messaging

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pelbevex.erp.ApplySnapshotWrites
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Invite a sender phone from its card, the phone pairs with the code, the card shows it, then unpairs it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SenderPhoneJobTest {
    @get:Rule(order = 0) val apply = ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val standIn = StandIn()
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    @After fun stop() { controller.destroy(); standIn.stop() }

    /**
     * Polls for up to ten seconds until a node with exactly this text exists.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun inviteThenPairedPhoneShowsThenUnpair() {
        standIn.signUp("sender@acme.example")
        val graph = AppGraph(standIn.context)
        controller.get().setContent { SenderPhoneCard(graph) }
        waitFor("جوال الإرسال غير مرتبط")
        compose.onNodeWithText("ربط جوال الإرسال").performClick()
        // The only text field on the dialog takes the phone number.
        compose.onNode(hasSetTextAction()).performTextInput("966500000004")
        compose.onNodeWithText("إنشاء رابط التثبيت").performClick()
        waitFor("أُضيفت الدعوة إلى «الرسائل التلقائية» لتُرسل بواتساب.")
        // The code is the one text wrapped in the Unicode left-to-right isolate marks, which are
        // stripped.
        val code = compose.onAllNodes(hasText("\u2066", substring = true)).fetchSemanticsNodes().single()
            .config[SemanticsProperties.Text].single().text.trim('\u2066', '\u2069')
        // The sender phone, in its own app, pairs with the code it was sent.
        runBlocking { graph.apiClient.post("/api/v1/messaging/sender/pair", JSONObject().put("code", code).put("device", "Galaxy A15").put("battery", 80), authenticated = false) }
        // Closing the dialog lets the card show the paired phone.
        compose.onNodeWithText("تم").performClick()
        waitFor("Galaxy A15")
        // The battery figure is followed by the Arabic percent sign.
        compose.onNodeWithText("البطارية 80\u066a").assertExists()

        compose.onNodeWithText("إلغاء ربط هذا الجوال").performClick()
        // The second click confirms the unpairing.
        compose.onNodeWithText("إلغاء الربط").performClick()
        waitFor("جوال الإرسال غير مرتبط")
    }
}
