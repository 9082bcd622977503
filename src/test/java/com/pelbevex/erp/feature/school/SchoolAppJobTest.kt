package com.pelbevex.erp.feature.school

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelbevex.erp.ApplySnapshotWrites
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.stubs.backend.StandIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Schools app page: the school management is invited with a one-time code; installing the app stays a server build, which the stand-in refuses. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SchoolAppJobTest {
    /**
     * The snapshot-write rule runs outside the compose rule.
     */
    @get:Rule(order = 0) val apply = ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val standIn = StandIn()
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    @After fun stop() { controller.destroy(); standIn.stop() }

    @Test
    fun schoolManagementGetsAnInviteCode() {
        standIn.signUp("school@acme.example")
        val graph = AppGraph(standIn.context)
        controller.get().setContent { SchoolAppPage(graph) {} }
        // performScrollTo brings each control into view before the click, because both can sit
        // below the first screen.
        compose.onNodeWithText("المزيد").performScrollTo().performClick()
        compose.onNodeWithText("دعوة إدارة المدرسة").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("رمز إدارة المدرسة: ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The node's Text semantics is read directly so the full line, label included, can be
        // matched against the pattern.
        val shown = compose.onNode(hasText("رمز إدارة المدرسة: ", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        assertTrue(shown, Regex("رمز إدارة المدرسة: \\d{6}").matches(shown))
    }
}
