package com.pelbevex.erp.feature.profile

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.security.AppLockController
import com.pelbevex.erp.data.AppAppearance
import com.pelbevex.erp.data.LegalTexts
import com.pelbevex.erp.ui.Screen
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The account page with the days left to complete the profile, its shortcuts, the appearance menu, and sharing the invite. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w420dp-h2400dp")
class AccountPageTest {
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()
    private val standIn = StandIn()
    private val opened = mutableListOf<Any>()

    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    /**
     * A getter, so after recreate it returns the new activity rather than the first one.
     */
    private val activity get() = controller.get()

    @After fun stop() { controller.destroy(); standIn.stop() }

    private fun show(): AppGraph {
        standIn.signUp("owner@acme.example")
        // render runs on the new graph, and the graph is returned for tests that read its
        // settings.
        return AppGraph(standIn.context).also(::render)
    }

    private fun render(graph: AppGraph) {
        val user = graph.authRepository.cachedSessionUser()
        val profile = runBlocking { graph.authRepository.accountProfile().getOrThrow() }
        val lock = AppLockController(activity, graph.settings, graph.authRepository)
        activity.setContent {
            // Days left is passed only while the profile is pending; the last two callbacks record
            // the complete-profile tap and each opened screen.
            ProfileScreen(graph, user, lock, {}, {}, {}, {}, {}, {}, {}, {}, {}, profile.takeIf { it.pending }?.daysLeft,
                { opened += "complete" }, { opened += it })
        }
    }

    @Test
    fun accountPageShowsDaysLeftAndOpensShortcuts() {
        show()
        // A new sign-up shows 7 days left to complete the profile.
        compose.onNodeWithText("متبقٍ 7 يوم").performClick()
        compose.onNodeWithText("الإعدادات").performClick()
        compose.onNodeWithText("بريد الشركة").performClick()
        assertEquals(listOf<Any>("complete", Screen.Settings, Screen.CompanyMail), opened)
    }

    @Test
    fun appearanceMenuSavesTheChoice() {
        val graph = show()
        compose.onNodeWithText("المظهر").performClick()
        compose.onNodeWithText("داكن").performClick()
        // Waits until the stored appearance becomes DARK, not only until the menu text changes.
        compose.waitUntil(10_000) { runBlocking { graph.settings.appearance() } == AppAppearance.DARK }
        compose.onNodeWithText("داكن").assertExists()
        assertTrue(opened.isEmpty())
    }

    @Test
    fun openLegalPageKeepsItsTextWhenRecreated() {
        val graph = show()
        compose.onNodeWithText("الخصوصية").performClick()
        compose.onNodeWithText("سياسة الخصوصية").performClick()
        controller.recreate()
        // The recreated activity has no content until render sets it again, and the open legal
        // page must come back with its text.
        render(graph)
        // The first entry of the privacy page, cut at its first '|'.
        compose.onNodeWithText(LegalTexts.pages.getValue("privacy").second.first().substringBefore('|')).assertExists()
    }

    @Test
    fun inviteLinkIsSharedWithTheReferralCode() {
        standIn.signUp("owner@acme.example")
        val user = AppGraph(standIn.context).authRepository.cachedSessionUser()!!
        activity.setContent { ShareFriendPage(user) {} }
        compose.onNodeWithText("شارك").performClick()
        // Sharing starts a chooser whose EXTRA_INTENT holds the send intent and its text.
        val chooser = shadowOf(activity).nextStartedActivity
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The ref code keeps the id's letters and digits, takes the first 8 and uppercases them;
        // an id ab-12cd-34ef gives AB12CD34.
        assertTrue(text.endsWith("/api/v1/apps/erp/get?ref=" + user.id.filter { it.isLetterOrDigit() }.take(8).uppercase()))
    }
}
