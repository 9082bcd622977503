/*
 * Renders GovernanceScreen opened at "Country:kw" with an empty callback and pins the shown
 * platform through its "تثبيت" button. It then switches to the pinned view and checks that both
 * the view's heading and the portal's title exist. onNodeWithContentDescription fails unless
 * exactly one node matches, so the single pin button also confirms that Kuwait shows just one
 * platform.
 */
package com.pelbevex.erp.feature.governance

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelbevex.erp.ApplySnapshotWrites
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A country's platform (Kuwait has only its portal) is pinned and then listed among the pinned ones. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GovernanceJobTest {
    @get:Rule(order = 0) val apply = ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    @After fun close() { controller.destroy() }

    @Test
    fun pinnedPortalIsListedAmongThePins() {
        // The route key "Country:kw" opens Kuwait directly, without going through a country list.
        controller.get().setContent { GovernanceScreen("Country:kw") {} }
        compose.onNodeWithContentDescription("تثبيت").performClick()
        compose.onNodeWithContentDescription("المثبتة").performClick()
        compose.onNodeWithText("المنصات المثبتة").assertExists()
        compose.onNodeWithText("البوابة الحكومية الرسمية").assertExists()
    }
}
