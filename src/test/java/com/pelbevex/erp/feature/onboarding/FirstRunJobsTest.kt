/*
 * Launches MainActivity under Robolectric and checks the two first-run flags kept in the
 * application graph's settings: onboarding and initial setup. Each test sets the flags before
 * launch, follows the screens by their text, and reads the result back from graph.settings after
 * the scenario closes. The @After step then writes back Arabic and a completed onboarding,
 * whatever the test changed.
 */
package com.pelbevex.erp.feature.onboarding

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.MainActivity
import com.pelbevex.erp.PelbevexApplication
import com.pelbevex.erp.data.AppLanguage
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A first start walks the introduction to sign-in; the first signed-in start asks for the interface language. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class FirstRunJobsTest {
    /**
     * Order 1 makes Compose the inner rule, with ApplySnapshotWrites at order 0 wrapped around it.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()
    private val standIn = StandIn()
    private val graph = ApplicationProvider.getApplicationContext<PelbevexApplication>().graph

    @After fun down() {
        runBlocking { graph.settings.setLanguage(AppLanguage.ARABIC); graph.settings.setOnboardingCompleted(true) }
        standIn.stop()
    }

    /**
     * Polls for up to 20 seconds until any node contains the text; a timeout throws and fails the
     * test.
     */
    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun theIntroductionLeadsToSignInAndIsNotShownAgain() {
        runBlocking { graph.settings.setOnboardingCompleted(false) }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("أعمالك في مكان واحد")
            // Three clicks on the next button leave the introduction for the sign-in screen
            // awaited below.
            repeat(3) { compose.onNodeWithText("التالي").performClick() }
            waitForText("متابعة باستخدام البريد الإلكتروني")
        }
        assertTrue(runBlocking { graph.settings.onboardingCompleted() })
    }

    @Test
    fun theFirstSignedInStartAsksForTheLanguage() {
        // Signing up first gives the launch a session, so the start goes past sign-in to the setup
        // screen.
        standIn.signUp("setup@shop.example")
        runBlocking { graph.settings.setOnboardingCompleted(true); graph.settings.setInitialSetupCompleted(false) }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("الإعداد الأولي")
            compose.onNodeWithText("English").performClick()
            compose.onNodeWithText("متابعة إلى الرئيسية").performClick()
            // Polls the stored flag, not screen text, so the language is read only once setup has
            // been saved.
            compose.waitUntil(20_000) { runBlocking { graph.settings.initialSetupCompleted() } }
        }
        assertEquals(AppLanguage.ENGLISH, runBlocking { graph.settings.languageFlow.first() })
    }
}
