/*
 * Renders PosPolicyScreen with a no-op back action inside a Robolectric activity and checks that
 * each of the four listed discount and tax labels is present as a node.
 */
package com.pelbevex.erp.feature.pos

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The read-only discount and tax policy page lists the POS policies. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PosPolicyJobTest {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Order 0 makes this rule wrap the compose rule, so it is in place before the compose rule
     * starts and after it ends.
     */
    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()

    @Test
    fun policyPageListsDiscountAndTaxRules() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { PosPolicyScreen(onBack = {}) }
        listOf("خصم المندوب", "خصم النقطة", "خصم الصنف", "ضريبة التبغ").forEach { compose.onNodeWithText(it).assertExists() }
    }
}
