/*
 * Supports an AI chat screen by starting platform speech recognition, handling back navigation and
 * wrapping the main content in a modal drawer. listen builds a recognition intent and hands it to
 * a launcher the caller registered, and it reports failure through the shared notice state.
 * handleBack either closes the drawer on the given scope, or saves the chat lines, session and
 * conversation list to SharedPreferences and then calls onBack. aiScreenDrawer passes the same
 * state lists and mutable holders to both the drawer and the main content, so a change made in one
 * shows in the other.
 */
package com.pelbevex.erp.feature.ai

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.ai.PelbevexWebResearchEngine
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads the State when called, so each launch uses the language selected at that moment rather
 * than one captured earlier.
 */
internal fun voiceLanguageValue(voiceLanguage: State<String>) = voiceLanguage.value

/** فتح مربع الإدخال الصوتي. */
internal fun listen(
    voice: ManagedActivityResultLauncher<Intent, ActivityResult>,
    voiceLanguage: State<String>,
    notice: MutableState<String>,
) {
    // Uses the free-form model for open-ended requests, and falls back to the "ar" tag whenever
    // SettingsRepository.speechTag returns null.
    val speech = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(
            RecognizerIntent.EXTRA_LANGUAGE,
            SettingsRepository.speechTag(voiceLanguageValue(voiceLanguage)) ?: "ar",
        )
        .putExtra(RecognizerIntent.EXTRA_PROMPT, "تحدث بطلبك")
    // The launcher delivers the recognition result later through its own callback, not through
    // this function.
    try {
        voice.launch(speech)
    } catch (e: ActivityNotFoundException) {
        // Catching ActivityNotFoundException means a device with no recognizer shows this notice
        // instead of crashing.
        notice.value = "الإدخال الصوتي غير متاح على هذا الجهاز."
    }
}

/** يغلق درج المحادثات إن كان مفتوحاً، وإلا يحفظ المحادثة ثم يرجع. */
internal fun handleBack(
    drawerState: DrawerState,
    scope: CoroutineScope,
    onBack: () -> Unit,
    lines: SnapshotStateList<AiChatLine>,
    session: AiChatSession,
    conversations: SnapshotStateList<AiConversation>,
    prefs: SharedPreferences,
) {
    if (drawerState.isOpen) {
        // close() suspends while the drawer animates, so it needs a coroutine, and this path saves
        // nothing because the screen stays open.
        scope.launch { drawerState.close() }
    } else {
        // Saving happens before onBack so the conversation is stored before navigation leaves the
        // screen.
        persist(lines, session, conversations, prefs)
        onBack()
    }
}

@Composable
internal fun aiScreenDrawer(
    drawerState: DrawerState,
    lines: SnapshotStateList<AiChatLine>,
    session: AiChatSession,
    conversations: SnapshotStateList<AiConversation>,
    prefs: SharedPreferences,
    scope: CoroutineScope,
    onNavigate: (Any?) -> Unit,
    graph: AppGraph,
    listState: LazyListState,
    context: Context,
    web: PelbevexWebResearchEngine,
    mainHandler: Handler,
    rootMode: Boolean,
    onBack: () -> Unit,
    suggestions: List<String>,
    firstName: String,
    draft: MutableState<String>,
    webSearch: MutableState<Boolean>,
    modelId: MutableState<String>,
    level: MutableState<String>,
    agentMode: MutableState<String>,
    notice: MutableState<String>,
    voiceLanguage: State<String>,
    voice: ManagedActivityResultLauncher<Intent, ActivityResult>,
    voiceOpen: MutableState<Boolean>,
    plusMenu: MutableState<Boolean>,
    models: MutableState<List<String>>,
) {
    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet(Modifier.width(300.dp), drawerContainerColor = Color.White) {
                // The drawer receives drawerState so it can close itself, and onNavigate so it can
                // leave the screen.
                PelbevexDrawerContent(lines, session, conversations, prefs, scope, drawerState, onNavigate)
            }
        },
        drawerState = drawerState,
    ) {
        // Receives the same lines, session, conversations and drawerState as the drawer, so both
        // work on one shared state.
        PelbevexAiMainContent(
            graph,
            lines,
            session,
            conversations,
            prefs,
            onNavigate,
            listState,
            context,
            scope,
            web,
            mainHandler,
            drawerState,
            rootMode,
            onBack,
            suggestions,
            firstName,
            draft,
            webSearch,
            modelId,
            level,
            agentMode,
            notice,
            voiceLanguage,
            voice,
            voiceOpen,
            plusMenu,
            models,
        )
    }
}
