/*
 * Hosts a right-to-left settings flow that shows either an access view or the paged settings. It
 * keeps the current page, a transient status message and a sign-out flag here, and hands them to
 * settingsPages along with change callbacks. Navigation callbacks pass straight through. Back
 * presses return to the Main page before leaving. The access flag is checked before the back
 * handler and the permission launcher are set up.
 */
package com.pelbevex.erp.feature.settings

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser

@Composable
fun SettingsScreen(
    graph: AppGraph,
    user: AuthUser?,
    onBack: () -> Unit,
    onSignedOut: () -> Unit,
    onUsers: () -> Unit,
    onAppLock: () -> Unit,
    onSync: () -> Unit,
    onBackups: () -> Unit,
    onLanguageInput: () -> Unit,
    onSubscription: () -> Unit,
    onOwnerApprovals: (() -> Unit)?,
    onPaymentDevices: () -> Unit,
    onPosPolicy: () -> Unit,
    onOnlineStoreSettings: () -> Unit,
    onStorePlatformAdmin: () -> Unit,
    onParity: () -> Unit,
    onAbout: () -> Unit,
    onOpenRoute: (String) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Page and access survive configuration changes and process recreation through
    // rememberSaveable, while message and signingOut reset whenever this composable is rebuilt
    // from scratch.
    var page by rememberSaveable { mutableStateOf(SettingsPage.Main) }
    var message by remember { mutableStateOf<String?>(null) }
    var signingOut by remember { mutableStateOf(false) }
    var access by rememberSaveable { mutableStateOf(false) }

    // While access is true this returns early, so neither the back handler nor the launcher below
    // is registered; settingsContent's onClose clears the flag, which recomposes into the normal
    // pages.
    if (access) {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            settingsContent(graph, onClose = { access = false })
        }
        return
    }

    // Example: on a sub-page, Back only sets page to Main; a second Back, now on Main, calls
    // onBack.
    BackHandler {
        if (page != SettingsPage.Main) page = SettingsPage.Main else onBack()
    }

    // The result callback writes one of two status messages into message, chosen by whether the
    // permission was granted; the launcher itself goes down to settingsPages so a page can start
    // the request.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        message = if (granted) "تم تفعيل إشعارات Android" else "لم يُمنح إذن الإشعارات"
    }

    // Both branches wrap their content in the same RTL provider, so layout direction does not
    // change when switching between access and pages.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        settingsPages(
            page = page,
            onPageChange = { page = it },
            graph = graph,
            user = user,
            onSync = onSync,
            onSubscription = onSubscription,
            onLanguageInput = onLanguageInput,
            onAbout = onAbout,
            onAccess = { access = true },
            scope = scope,
            onSignedOut = onSignedOut,
            onPaymentDevices = onPaymentDevices,
            onPosPolicy = onPosPolicy,
            onOnlineStoreSettings = onOnlineStoreSettings,
            onStorePlatformAdmin = onStorePlatformAdmin,
            onParity = onParity,
            context = context,
            notificationPermission = notificationPermission,
            onAppLock = onAppLock,
            onOwnerApprovals = onOwnerApprovals,
            onUsers = onUsers,
            onBackups = onBackups,
            onOpenRoute = onOpenRoute,
            signingOut = signingOut,
            onSigningOutChange = { signingOut = it },
            message = message,
            onMessageChange = { message = it },
        )
    }
}
