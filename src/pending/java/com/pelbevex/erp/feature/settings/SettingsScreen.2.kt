/*
 * Shows the settings area by reading the current page from pageState and drawing the matching page
 * composable, then laying a message banner over it when messageState holds text. All state is
 * owned by the caller and passed in as MutableState objects: page, access flag, sign-out flag and
 * message. Pages report user actions back only through the callback parameters. Sign-out runs
 * through startSignOut, which launches signOutSteps on the caller's scope and hands it
 * signingOutState, so the main page's busy indicator follows that same flag.
 */
package com.pelbevex.erp.feature.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: every value it reads comes from the hoisted MutableState parameters,
 * so it recomposes when the caller or a page changes them.
 */
@Composable
private fun SettingsScreenContent(
    graph: AppGraph,
    user: AuthUser?,
    onSync: () -> Unit,
    pageState: MutableState<SettingsPage>,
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
    pad: PaddingValues,
) {
    // Applying pad keeps pages inside the caller's insets, and the Box lets the banner below
    // overlap the page instead of pushing it down.
    Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.TopStart) {
        when (settingsPageOf(pageState)) {
            // A null user gives tenantId "", and onAccess becomes null unless tenantId is
            // non-blank, so without a tenant the main page gets no access action; with tenant
            // "t1", tapping it sets accessState to true.
            SettingsPage.Main -> SettingsMainPage(
                graph = graph,
                tenantId = user?.tenantId.orEmpty(),
                onSync = onSync,
                onPage = { setSettingsPage(pageState, it) },
                onSubscription = onSubscription,
                onLanguageInput = onLanguageInput,
                onAbout = onAbout,
                onAccess = user?.tenantId?.takeIf { it.isNotBlank() }?.let { { setAccessFlag(accessState, true) } },
                onSignOut = { startSignOut(scope, signingOutState, graph, onSignedOut) },
                isBusy = isSigningOut(signingOutState),
            )
            SettingsPage.General -> GeneralSettingsPage(
                graph = graph,
                onLanguageInput = onLanguageInput,
                onSubscription = onSubscription,
                onPaymentDevices = onPaymentDevices,
                onPosPolicy = onPosPolicy,
                onOnlineStoreSettings = onOnlineStoreSettings,
                onStorePlatformAdmin = onStorePlatformAdmin,
                onParity = onParity,
            )
            SettingsPage.Notifications -> {
                // The notification permission is only requested at runtime from API 33, so older
                // devices always get false here. The check is a direct call rather than a State
                // read, so its result changes only when this branch recomposes.
                val missing = Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                NotificationsSettingsPage(
                    graph = graph,
                    androidPermissionMissing = missing,
                    onRequestPermission = remember(notificationPermission) {
                        { notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }
                    },
                )
            }
            SettingsPage.Sound -> VoiceSettingsPage(graph)
            SettingsPage.Safety -> SafetySettingsPage(graph, onAppLock, onOwnerApprovals)
            SettingsPage.Security -> SecuritySettingsPage(
                graph = graph,
                onAppLock = onAppLock,
                onUsers = onUsers,
                onSignedOut = onSignedOut,
            )
            SettingsPage.Remote -> RemoteSettingsPage(graph, onSync, onUsers)
            SettingsPage.Storage -> StorageSettingsPage(graph, onBackups)
            SettingsPage.Data -> DataSettingsPage(graph, onSync)
            SettingsPage.Bug -> BugReportSettingsPage(onParity)
            // Incident management is allowed for a tenant owner, a system owner or a holder of
            // "CanManageSettings"; a null user yields false for all three.
            SettingsPage.Activity -> ActivitySettingsPage(
                graph = graph,
                tenantId = user?.tenantId.orEmpty(),
                canManageIncidents = user?.isTenantOwner == true || user?.isSystemOwner == true || "CanManageSettings" in user?.permissions.orEmpty(),
                onOpenRoute = onOpenRoute,
            )
        }
        // The banner is drawn after the page, so it sits on top at the bottom; nothing is shown
        // while settingsMessage returns null.
        settingsMessage(messageState)?.let { message ->
            Surface(
                Modifier.align(Alignment.BottomCenter).padding(14.dp),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.inverseSurface,
                tonalElevation = 4.dp,
            ) {
                Text(
                    message,
                    Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    color = MaterialTheme.colorScheme.inverseOnSurface,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

// Ignores repeated taps while a sign-out is already running.
private fun startSignOut(
    scope: CoroutineScope,
    signingOutState: MutableState<Boolean>,
    graph: AppGraph,
    onSignedOut: () -> Unit,
) {
    if (!isSigningOut(signingOutState)) {
        // The coroutine lives in the caller's scope, so cancelling that scope also cancels a
        // sign-out in progress.
        scope.launch { signOutSteps(graph, onSignedOut, signingOutState) }
    }
}
