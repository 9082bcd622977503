/*
 * Runs one background download-and-install per app key on a shared IO scope, and publishes its
 * state through four StateFlows that callers can observe. start clears the key's earlier failure
 * state, sets its progress to 0 and launches run. run asks the server for the app's status, may
 * request a build, polls until the build is ready, downloads the APK into the cache and opens the
 * system installer. On failure the message and a failure line are stored and the key is added to
 * failed. In every outcome the key's progress entry and job are then removed.
 */
package com.pelbevex.erp.feature.apps

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.pelbevex.erp.core.AppGraph
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Holds install jobs in a process-wide singleton, with their progress,
 * failures and failure lines per app key.
 */
object AppInstaller {
    /**
     * SupervisorJob keeps one failed install from cancelling the scope and with it the other keys'
     * jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Read and written only under synchronized(jobs), so it holds at most one job per key.
     */
    private val jobs = mutableMapOf<String, Job>()

    /**
     * A fraction from 0 to 1 per key while its job runs; the key is absent when idle.
     */
    private val _progress = MutableStateFlow<Map<String, Float>>(emptyMap())
    val progress: StateFlow<Map<String, Float>> = _progress.asStateFlow()

    private val _failed = MutableStateFlow<Set<String>>(emptySet())
    val failed: StateFlow<Set<String>> = _failed.asStateFlow()

    /** The failure message per key, cut to 1200 characters. */
    private val _reasons = MutableStateFlow<Map<String, String>>(emptyMap())
    val reasons: StateFlow<Map<String, String>> = _reasons.asStateFlow()

    /** The failure line per key. */
    private val _lines = MutableStateFlow<Map<String, String>>(emptyMap())
    val lines: StateFlow<Map<String, String>> = _lines.asStateFlow()

    fun start(context: Context, graph: AppGraph, app: ServerApp) {
        InstallLog.init(context)
        synchronized(jobs) {
            // A repeated start while a job is active does nothing; a finished job is replaced.
            if (jobs[app.key]?.isActive == true) return
            _failed.update { it - app.key }
            _reasons.update { it - app.key }
            _lines.update { it - app.key }
            set(app.key, 0f)
            // The long-lived job keeps the application context rather than the caller's, which may
            // be an activity.
            val appContext = context.applicationContext
            jobs[app.key] = scope.launch {
                InstallLog.write(app.key, "start")
                runCatching { run(appContext, graph, app) }.onSuccess {
                    InstallLog.write(app.key, "installer opened")
                }.onFailure { e ->
                    if (e is CancellationException) {
                        InstallLog.write(app.key, "cancelled")
                    } else {
                        InstallLog.write(app.key, "failed", e)
                        _reasons.update { it + (app.key to (e.message ?: e.javaClass.simpleName).take(1200)) }
                        _lines.update { it + (app.key to failureLine(appContext, e)) }
                        _failed.update { it + app.key }
                    }
                }
                // Runs after success, failure and cancellation alike.
                synchronized(jobs) {
                    if (jobs[app.key] === coroutineContext[Job]) {
                        jobs.remove(app.key)
                        _progress.update { it - app.key }
                    }
                }
            }
        }
    }

    /** Cancels an in-flight install and clears its progress. */
    fun cancel(key: String) {
        synchronized(jobs) { jobs.remove(key)?.cancel() }
        _progress.update { it - key }
    }

    /**
     * Clamps the value, so a stray server percentage or byte count cannot push the bar outside
     * 0..1.
     */
    private fun set(key: String, fraction: Float) =
        _progress.update { it + (key to fraction.coerceIn(0f, 1f)) }

    private suspend fun run(context: Context, graph: AppGraph, app: ServerApp) {
        // Tell the server which signature this phone has so it builds an
        // installable variant.
        val signer = app.pkg.takeIf { it.isNotBlank() }?.let { Signing.installedSigner(context, it) }
        // The query is empty when the package is blank or no signer is found.
        val signatureQuery = signer?.let { "?signer=$it" } ?: ""

        val statusPath = app.endpoint + signatureQuery
        var status = graph.apiClient.get(statusPath).body
        if (status.optString("status") == "foreign")
            throw Plain(status.optString("message").ifBlank {
                "النسخة المثبتة على هذا الجوال موقّعة بمفتاح غير محفوظ على الخادم، " +
                "فلا تُحدَّث فوقها. لم يُحذف شيء؛ تواصل مع دعم PELBEVEX."
            })
        InstallLog.write(app.key, "status ${status.optString("status")} ${status.optString("versionName")}")

        if (status.optString("status") == "unavailable")
            throw IllegalStateException(status.optString("message"))

        // A build is requested only when the app allows it and the status is neither ready nor
        // building.
        if (app.canBuild && status.optString("status") !in setOf("ready", "building")) {
            status = graph.apiClient.post("${app.endpoint}/build$signatureQuery", JSONObject()).body
        }

        // 0–70 % is the server building.
        var waited = 0
        // waited counts seconds, at 2 per poll, so polling stops after 3,600 polls. Server
        // progress 50 maps to 0.5 × 0.7 = 0.35.
        while (status.optString("status") == "building" && waited < 7_200) {
            set(app.key, status.optInt("progress").coerceIn(0, 100) / 100f * 0.7f)
            delay(2_000)
            waited += 2
            // A failed poll keeps the last status, so a network error does not end the loop.
            status = runCatching { graph.apiClient.get(statusPath).body }.getOrDefault(status)
        }
        // Also catches a build still running when the poll limit runs out.
        if (status.optString("status") != "ready")
            throw IllegalStateException(
                "status ${status.optString("status")}: ${status.optString("message")}",
            )

        // 70–100 % is the download, cached across retries by version and size;
        // other files with the same `filePrefix` are removed first.
        set(app.key, 0.7f)
        val dir = File(context.cacheDir, "store-apps").apply { mkdirs() }
        // The name falls back from versionCode to versionName to "1". With versionCode 42 it is
        // filePrefix followed by 42.apk.
        val name = "${app.filePrefix}${status.optString("versionCode").ifBlank { status.optString("versionName").ifBlank { "1" } }}.apk"
        val target = File(dir, name)
        // A file whose length matches sizeBytes is reused; a partial or missing one is fetched
        // again.
        val complete = target.isFile && target.length() == status.optLong("sizeBytes")
        if (!complete) {
            dir.listFiles()?.filter { it.name.startsWith(app.filePrefix) && it.name != name }?.forEach { it.delete() }
            // Halfway through, progress is 0.7 + 0.3 × 0.5 = 0.85; with an unknown total it stays
            // at 0.7.
            graph.apiClient.downloadTo(status.optString("downloadPath"), target) { done, total ->
                if (total > 0) set(app.key, 0.7f + 0.3f * done / total)
            }
        }
        set(app.key, 1f)

        // Refuse to install over a copy signed with a key the server does not have.
        if (Signing.conflicts(context, target)) throw Plain(
            "النسخة المثبتة على هذا الجوال موقّعة بمفتاح غير محفوظ على الخادم، " +
            "فلا تُحدَّث فوقها. لم يُحذف شيء؛ تواصل مع دعم PELBEVEX.",
        )

        // Success means only that the installer screen was opened, not that installation finished.
        openInstaller(context, target)
    }

    private suspend fun openInstaller(context: Context, apk: File) {
        withContext(Dispatchers.Main) {
            // The file must sit in a path the provider with this authority exposes, or
            // getUriForFile throws IllegalArgumentException.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
            // NEW_TASK is required to start an activity from a non-activity context. The read
            // grant lets the installer open the content URI.
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }
    }
}
