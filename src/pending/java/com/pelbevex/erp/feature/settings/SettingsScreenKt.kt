/*
 * Runs the settings area through MutableState holders that the caller owns: pageState picks the
 * current SettingsPage, and accessState opens or closes the access page. SettingsScaffold reads
 * the page to set the top bar's title and back action. It then passes every callback, every state
 * holder and the scaffold padding to SettingsScreenContent. Both back paths reset the page
 * straight to SettingsPage.Main, so going back never steps through earlier sub-pages.
 */
package com.pelbevex.erp.feature.settings

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.feature.access.AccessScreen
import com.pelbevex.erp.feature.common.erpSettingsPageColor
import kotlinx.coroutines.CoroutineScope

// Access page: leaving AccessScreen closes the access page again.
@Composable
private fun SettingsAccessContent(graph: AppGraph, accessState: MutableState<Boolean>) {
    // The delegate reads and writes accessState.value, so the assignment in the callback below
    // changes the caller's state and triggers recomposition.
    var access by accessState
    AccessScreen(graph) { access = false }
}

// Back from a sub-page returns to the settings home; back from the home leaves settings.
private fun handleSettingsBack(onBack: () -> Unit, pageState: MutableState<SettingsPage>) {
    var page by pageState
    // For example, on Main this calls onBack and leaves the page as it is; on any other page it
    // sets Main and does not call onBack.
    if (page == SettingsPage.Main) {
        onBack()
    } else {
        page = SettingsPage.Main
    }
}

// Settings scaffold: the top bar shows a back action only on sub-pages.
@Composable
private fun SettingsScaffold(
    pageState: MutableState<SettingsPage>,
    graph: AppGraph,
    user: AuthUser,
    onSync: () -> Unit,
    onSubscription: () -> Unit,
    onLanguageInput: () -> Unit,
    onAbout: () -> Unit,
    accessState: MutableState<Boolean>,
    scope: CoroutineScope,
    onSignedOut: () -> Unit,
    onPaymentDevices: () -> Unit,
    onPosPolicy: () -> Unit,
    onOnlineStoreSettings: () -> Unit,
    onStorePlatformAdmin: () -> Unit,
    onParity: () -> Unit,
    context: Context,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    onAppLock: () -> Unit,
    onOwnerApprovals: () -> Unit,
    onUsers: () -> Unit,
    onBackups: () -> Unit,
    onOpenRoute: (String) -> Unit,
    signingOutState: MutableState<Boolean>,
    messageState: MutableState<String?>,
) {
    // Reading the page through the delegate during composition makes the top bar recompose when it
    // changes. The back lambda below writes Main through the same holder.
    var page by pageState
    Scaffold(
        topBar = {
            SettingsTopBar(
                page.title,
                if (page == SettingsPage.Main) null else { { page = SettingsPage.Main } },
            )
        },
        containerColor = erpSettingsPageColor(),
    ) { padding ->
        SettingsScreenContent(
            graph, user, onSync, pageState, onSubscription, onLanguageInput, onAbout,
            accessState, scope, onSignedOut, onPaymentDevices, onPosPolicy,
            onOnlineStoreSettings, onStorePlatformAdmin, onParity, context,
            notificationPermission, onAppLock, onOwnerApprovals, onUsers, onBackups,
            onOpenRoute, signingOutState, messageState, padding,
        )
    }
}
