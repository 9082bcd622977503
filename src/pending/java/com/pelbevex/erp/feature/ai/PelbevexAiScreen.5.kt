/*
 * Thin private helpers for the AI chat screen that read and write its Compose state holders, open
 * the navigation drawer from a coroutine, save the conversation before navigating back, and
 * forward a typed message to send. Each helper only reads or writes its state or delegates, so
 * callers keep ownership of all state.
 */
package com.pelbevex.erp.feature.ai

import android.content.SharedPreferences
import android.os.Handler
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelbevex.erp.ai.PelbevexWebResearchEngine
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads through intValue, so a read during composition is tracked by the snapshot system and later
 * writes can trigger recomposition.
 */
private fun readTallest(tallest: MutableIntState): Int { return tallest.intValue }

private fun writeTallest(tallest: MutableIntState, v: Int) { tallest.intValue = v }

private fun readCurrent(current: MutableIntState): Int { return current.intValue }

private fun writeCurrent(current: MutableIntState, v: Int) { current.intValue = v }

/**
 * DrawerState.open is a suspend function, so it runs in a launched coroutine and this call returns
 * before the drawer finishes opening.
 */
private fun openDrawer(scope: CoroutineScope, drawer: DrawerState) { scope.launch { drawer.open() } }

/** Saves the current conversation before leaving the screen. */
private fun persistAndGoBack(
    onBack: () -> Unit,
    lines: SnapshotStateList<AiChatLine>,
    session: AiChatSession,
    conversations: SnapshotStateList<AiConversation>,
    prefs: SharedPreferences
) {
    // Saving comes before onBack so the write starts before control passes to the navigation
    // callback.
    persist(lines, session, conversations, prefs)
    onBack()
}

private fun sendText(
    text: String,
    session: AiChatSession,
    lines: SnapshotStateList<AiChatLine>,
    onNavigate: (String) -> Unit,
    scope: CoroutineScope,
    draft: MutableState<String>,
    conversations: SnapshotStateList<AiConversation>,
    prefs: SharedPreferences,
    webSearch: MutableState<Boolean>,
    listState: LazyListState,
    web: PelbevexWebResearchEngine,
    graph: AppGraph,
    modelId: MutableState<String>,
    level: MutableState<String>,
    agentMode: MutableState<Boolean>,
    main: Handler
) {
    // All state holders pass through unchanged, and text moves to send's last parameter.
    send(session, lines, onNavigate, scope, draft, conversations, prefs, webSearch, listState, web, graph,
        modelId, level, agentMode, main, text)
}

private fun readOpen(open: MutableState<Boolean>): Boolean { return open.value }

private fun writeOpen(open: MutableState<Boolean>, v: Boolean) { open.value = v }
