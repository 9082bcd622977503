/*
 * Builds a remembered CompanyAppState for one app from the server's JSON for an endpoint and the
 * version read from the device, and opens the installed app. The fetch reruns only when the
 * endpoint changes and records its result through AppUpdates. A resume observer rereads the
 * installed code, so coming back from an installer refreshes the card.
 */
@file:JvmName("CompanyAppStateKt")

package com.pelbevex.erp.feature.apps

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelbevex.erp.core.AppGraph
import org.json.JSONObject

/**
 * حالة تطبيق واحد (مُتَذكَّرة) + فتح التطبيق المثبّت.
 */

@Composable
fun rememberCompanyAppState(
    graph: AppGraph,
    key: String,
    name: String,
    packageName: String,
    endpoint: String,
): CompanyAppState {
    val context = LocalContext.current
    var served by remember { mutableStateOf<JSONObject?>(null) }
    var installedCode by remember { mutableStateOf(AppUpdates.installedCode(context, packageName)) }
    LaunchedEffect(endpoint) {
        // A failed request is swallowed, so served stays null and no server-driven update is
        // shown.
        runCatching { graph.apiClient.get(endpoint).body }
            .onSuccess { served = it; AppUpdates.record(context, key, AppUpdates.fromServer(context, key, name, packageName, it)) }
    }
    // عند ON_RESUME نقرأ الإصدار المثبّت من جديد ونحدّث سجل التطبيقات المثبّتة.
    val lifecycle = LocalLifecycleOwner.current
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                installedCode = AppUpdates.installedCode(context, packageName)
                AppUpdates.refreshInstalled(context)
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }
    val s = served
    val ready = s?.optString("status") == "ready"
    // Missing server data gives code 0.
    val code = s?.let { AppUpdates.codeOf(it) } ?: 0L
    // Update needs an installed app plus either a ready build with a higher code (for example
    // server 12 against installed 10) or a status of building or none.
    return CompanyAppState(
        installedCode = installedCode,
        installedName = if (installedCode != null) AppUpdates.installedName(context, packageName) else "",
        serverName = s?.optString("versionName").orEmpty(),
        update = installedCode != null &&
            (
                (ready && code > (installedCode ?: Long.MAX_VALUE)) ||
                    s?.optString("status") in setOf("building", "none")
                ),
    )
}

fun openCompanyApp(context: Context, packageName: String): Boolean {
    // Returns false when the package has no launch intent; NEW_TASK lets the start work from a
    // non-Activity context.
    val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    return true
}
