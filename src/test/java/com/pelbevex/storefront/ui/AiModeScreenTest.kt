package com.pelbevex.storefront.ui

import androidx.compose.ui.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** AI mode: a suggestion and a typed question each reach `ask` with the chat so far, and the answers show. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AiModeScreenTest {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()

    @Test
    fun questionsAreAnsweredWithTheChatSoFar() {
        val asked = mutableListOf<Pair<String, Int>>()
        // A plain activity hosts the page (the test manifest declares no activity to launch by intent).
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            AiModeScreen(
                suggestions = listOf(AiModeSuggestion("اقترح هدية")),
                tasks = emptyList(),
                unlockHint = "ai-mode-test",
                textColor = Color.Blue,
                accentColor = Color.Red,
                ask = { question, _, history -> asked += question to history.size; "**جواب** عن $question" },
            )
        }
        compose.onNodeWithText("اقترح هدية").performClick()
        compose.waitUntil(5_000) { asked.size == 1 }
        compose.onNodeWithText("جواب عن اقترح هدية").assertExists()

        compose.onNodeWithText("اسأل أي شيء").performTextInput("والأرخص؟")
        compose.onNodeWithContentDescription("إرسال").performClick()
        compose.waitUntil(5_000) { asked.size == 2 }
        compose.onNodeWithText("جواب عن والأرخص؟").assertExists()
        // The second question goes with the first question and its answer.
        assertEquals(listOf("اقترح هدية" to 0, "والأرخص؟" to 2), asked)
    }
}
