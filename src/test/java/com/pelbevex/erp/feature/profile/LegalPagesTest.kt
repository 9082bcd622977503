/*
 * Checks the legal pages in two ways. First, picking the privacy row must open LegalDocPage with
 * that page's first heading and paragraph shown. Second, ours must accept only the vendor domain
 * and its subdomains. The first test switches between PrivacyPage and LegalDocPage through one
 * WebDoc state.
 */
package com.pelbevex.erp.feature.profile

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.LegalTexts
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A row of the privacy list opens its legal page, which shows its text at once. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LegalPagesTest {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()

    @Test
    fun privacyRowOpensThePageWithItsText() {
        // The keystore install runs before AppGraph is built, as in the other tests that construct
        // a graph.
        AndroidKeyStoreStandIn.install()
        val graph = AppGraph(ApplicationProvider.getApplicationContext<Context>())
        // Wired as ProfileScreen wires them: the list hands the WebDoc on, LegalDocPage shows it.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            val doc = remember { mutableStateOf<WebDoc?>(null) }
            val d = doc.value
            // A null doc shows the list. onDoc stores the chosen WebDoc, which recomposes into
            // LegalDocPage, and its onBack clears the state to return to the list.
            if (d == null) PrivacyPage(onBack = {}, onDoc = { doc.value = it }) else LegalDocPage(graph, d, onBack = { doc.value = null })
        }
        compose.onNodeWithText("سياسة الخصوصية").performClick()
        // The first string of the privacy entry holds a heading and a paragraph joined by '|'. The
        // destructuring needs at least two parts, or it throws before any assertion.
        val (heading, paragraph) = LegalTexts.pages.getValue("privacy").second.first().split('|')
        compose.onNodeWithText(heading).assertExists()
        compose.onNodeWithText(paragraph).assertExists()
    }

    @Test
    fun onlyTheVendorHostStaysInsideTheDocumentView() {
        assertTrue(ours("vendor.example") && ours("api.vendor.example"))
        // "othervendor.example" ends with the vendor name but not on a dot boundary, so it must be
        // rejected, as must a null host.
        assertFalse(ours("othervendor.example") || ours(null))
    }
}
