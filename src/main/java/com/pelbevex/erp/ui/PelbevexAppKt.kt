/*
 * Helpers that read and write Compose state holders for app-level navigation, sign-in and notices.
 * AppState carries the current screen, the user and a back stack. navigate pushes onto the stack,
 * navigatePrimary collapses it to one entry, and back pops it. Each of these also sets or clears a
 * separate handoff holder. enterAuthenticated notifies the lock controller, then asynchronously
 * chooses Home or InitialSetup depending on whether initial setup has completed.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.security.AppLockController
import com.pelbevex.erp.data.model.AuthUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun currentAppState(stateDelegate: MutableState<AppState>): AppState {
    val state: AppState = stateDelegate.value
    return state
}

private fun setAppState(stateDelegate: MutableState<AppState>, value: AppState) {
    stateDelegate.value = value
}

private fun currentHandoff(handoffDelegate: MutableState<Screen?>): Screen? {
    val state: Screen? = handoffDelegate.value
    return state
}

private fun setNavigationHandoff(handoffDelegate: MutableState<Screen?>, screen: Screen?) {
    handoffDelegate.value = screen
}

private fun isAfyaRequestOpen(delegate: State<Boolean>): Boolean {
    val state: Boolean = delegate.value
    return state
}

private fun isAboutRequestOpen(delegate: State<Boolean>): Boolean {
    val state: Boolean = delegate.value
    return state
}

private fun sharedItems(delegate: State<String>): String {
    val state: String = delegate.value
    return state
}

private fun isAppsRequestOpen(delegate: State<Boolean>): Boolean {
    val state: Boolean = delegate.value
    return state
}

private fun enterAuthenticated(
    appLockController: AppLockController,
    appScope: CoroutineScope,
    graph: AppGraph,
    appState: MutableState<AppState>,
    user: AuthUser
) {
    appLockController.onSessionAuthenticated()
    // The state change happens inside the coroutine, so right after this returns callers still see
    // the previous AppState; the new state always starts with a one-entry stack.
    appScope.launch {
        val completed: Boolean = graph.settings.initialSetupCompleted()
        appState.value =
            if (completed) AppState(Screen.Home, user, listOf(Screen.Home))
            else AppState(Screen.InitialSetup, user, listOf(Screen.InitialSetup))
    }
}

private fun navigate(
    appState: MutableState<AppState>,
    navigationHandoff: MutableState<Screen?>,
    target: Screen,
    reset: Boolean = false
) {
    // Without reset, navigating to the current screen does nothing. With reset it always proceeds,
    // for example turning [Home, A] into [B].
    if (!reset && target == currentAppState(appState).screen) return
    val nextStack: List<Screen> = if (reset) {
        listOf(target)
    } else if (currentAppState(appState).stack.lastOrNull() == target) {
        currentAppState(appState).stack
    } else {
        currentAppState(appState).stack + target
    }
    // The handoff holds the target only for a non-reset navigation where
    // usesNavigationHandoff(target) holds; otherwise it is cleared.
    setNavigationHandoff(navigationHandoff, if (!reset && usesNavigationHandoff(target)) target else null)
    setAppState(appState, currentAppState(appState).copy(screen = target, stack = nextStack))
}

private fun navigatePrimary(
    appState: MutableState<AppState>,
    navigationHandoff: MutableState<Screen?>,
    target: Screen
) {
    // This is a no-op only when already on the target with a single-entry stack; being on the
    // target with a deeper stack still collapses it to [target].
    if (target == currentAppState(appState).screen && currentAppState(appState).stack.size == 1) return
    setNavigationHandoff(navigationHandoff, null)
    setAppState(appState, currentAppState(appState).copy(screen = target, stack = listOf(target)))
}

private fun subscriptionBlockedNotice(delegate: MutableState<Boolean>): Boolean {
    val state: Boolean = delegate.value
    return state
}

private fun setSubscriptionBlockedNotice(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun workBlockedNotice(delegate: MutableState<Boolean>): Boolean {
    val state: Boolean = delegate.value
    return state
}

private fun setWorkBlockedNotice(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun back(
    appState: MutableState<AppState>,
    navigationHandoff: MutableState<Screen?>
) {
    // With one entry or an empty stack there is nothing to return to, which also keeps
    // trimmed.last() from running on an empty list. For example, [Home, A, B] becomes [Home, A]
    // with screen A.
    if (currentAppState(appState).stack.size <= 1) return
    setNavigationHandoff(navigationHandoff, null)
    val trimmed = currentAppState(appState).stack.dropLast(1)
    setAppState(appState, currentAppState(appState).copy(screen = trimmed.last(), stack = trimmed))
}
