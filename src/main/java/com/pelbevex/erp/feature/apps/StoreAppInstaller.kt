package com.pelbevex.erp.feature.apps

import android.content.Context
import android.net.Uri
import com.pelbevex.erp.core.AppGraph
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * تثبيت «تطبيق» مُولَّد من المتجر مباشرةً من داخل التطبيق الأم.
 */
object StoreAppInstaller {

    /**
     * SupervisorJob keeps one tenant's failed install from cancelling the other tenants' jobs in
     * this shared scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keyed by tenant and guarded by synchronized(jobs). Finished jobs stay in the map, so callers
     * check isActive rather than presence.
     */
    private val jobs = mutableMapOf<String, Job>()

    /** الحالة الجارية لكل مستأجر (كيان غير موجود = ليس جارياً). */
    private val _state = MutableStateFlow<Map<String, StoreAppInstall>>(emptyMap())
    /**
     * Progress runs from 0 to 1. Building covers 0–0.7 and Downloading covers 0.7–1.
     */
    val state: StateFlow<Map<String, StoreAppInstall>> = _state.asStateFlow()

    /** الحزم المجهَّزة بانتظار سحبها لعرض مثبِّت الأندرويد. */
    private val _ready = MutableStateFlow<Map<String, File>>(emptyMap())
    val ready: StateFlow<Map<String, File>> = _ready.asStateFlow()

    /** رسائل أخطاء مثبّتة حتى يغلقها المستخدم. */
    private val _errors = MutableStateFlow<Map<String, String>>(emptyMap())
    val errors: StateFlow<Map<String, String>> = _errors.asStateFlow()

    /**
     * A tenant whose job has completed, failed or been cancelled reports false, even if its job is
     * still in the map.
     */
    fun running(tenant: String): Boolean = synchronized(jobs) { jobs[tenant]?.isActive == true }

    /** يبدأ التثبيت في خلفية التطبيق ولا يُلغى عند تبديل الشاشة. */
    fun start(context: Context, graph: AppGraph, tenant: String) {
        synchronized(jobs) {
            // A second start while a job is active does nothing, so at most one install runs per
            // tenant.
            if (jobs[tenant]?.isActive == true) return
            // An earlier error for this tenant is cleared before the new attempt begins.
            _errors.update { it - tenant }
            set(tenant, StoreAppPhase.Queued, 0f)
            jobs[tenant] = scope.launch {
                InstallLog.init(context)
                InstallLog.write("store:$tenant", "start")
                // runCatching also catches cancellation. The check below keeps a cancel from being
                // shown as an error.
                runCatching { run(context.applicationContext, graph, tenant) }
                    .onSuccess { InstallLog.write("store:$tenant", "package ready") }
                    .onFailure { failure ->
                        if (failure !is CancellationException) {
                            InstallLog.write("store:$tenant", "failed", failure)
                            _errors.update { it + (tenant to failureLine(context, failure)) }
                        }
                    }
                // This runs after success, failure or a caught cancellation, so the tenant always
                // leaves the running state.
                _state.update { it - tenant }
            }
        }
    }

    fun cancel(tenant: String) {
        synchronized(jobs) { jobs.remove(tenant)?.cancel() }
        // State is cleared here too, so the UI drops the tenant at once instead of waiting for the
        // job to unwind.
        _state.update { it - tenant }
    }

    /** يسحب الحزمة المجهَّزة مرة واحدة ليفتحها المثبِّت. */
    fun take(tenant: String): File? {
        val file = _ready.value[tenant]
        // The entry is removed after reading, so a second call returns null until another install
        // finishes.
        _ready.update { it - tenant }
        return file
    }

    fun clearError(tenant: String) = _errors.update { it - tenant }

    /**
     * The progress value is clamped to 0..1 before it is published.
     */
    private fun set(tenant: String, phase: StoreAppPhase, progress: Float) =
        _state.update { it + (tenant to StoreAppInstall(phase, progress.coerceIn(0f, 1f))) }

    private suspend fun run(context: Context, graph: AppGraph, tenant: String) {
        // The tenant is URL-encoded so that reserved characters cannot change the request path.
        val encoded = Uri.encode(tenant)
        val statusPath = "/api/v1/storefront/tenant/$encoded/app"
        var status = graph.apiClient.get(statusPath).body

        // خدمة مولّد التطبيقات مُعطَّلة على الخادم.
        if (status.optString("status") == "unavailable") {
            error(status.optString("message").ifBlank { "بناء التطبيقات غير مهيأ على الخادم." })
        }

        // يستأنف المهام والملفات الموجودة ولا يطلب بناءً جديداً إلا عند الحاجة.
        val needsBuild = status.optString("status") != "ready" || status.optBoolean("stale")
        // A build is requested only when the package is missing or stale and no build is already
        // running. An ongoing build is joined rather than restarted.
        if (needsBuild && status.optString("status") != "building") {
            status = graph.apiClient.post("$statusPath/build", JSONObject()).body
        }

        // استطلاع الخادم كل ثانيتين حتى نحو ثلاثين دقيقة.
        var elapsed = 0
        // elapsed counts seconds in steps of 2, so the loop makes at most 900 polls. Request time
        // is added on top of that.
        while (status.optString("status") == "building" && elapsed < 1800) {
            set(tenant, StoreAppPhase.Building, status.optInt("progress").coerceIn(0, 100) / 100f * 0.7f)
            delay(2000)
            // A failed poll keeps the previous status, so one network error does not end the wait.
            status = runCatching { graph.apiClient.get(statusPath).body }.getOrDefault(status)
            elapsed += 2
        }
        // This triggers on a timeout while still building, or on any status other than ready.
        if (status.optString("status") != "ready") {
            error(status.optString("message").ifBlank { "لم يكتمل بناء التطبيق." })
        }

        set(tenant, StoreAppPhase.Downloading, 0.7f)
        val dir = File(context.cacheDir, "store-apps").apply { mkdirs() }
        // applicationId "app" with versionCode 12 gives the file name app-12.apk.
        val apk = File(dir, "${status.optString("applicationId")}-${status.optInt("versionCode")}.apk")
        // ملف محمَّل مسبقاً بالحجم الذي يعلنه الخادم لا يُعاد تحميله.
        if (!apk.isFile || apk.length() != status.optLong("sizeBytes")) {
            // تُحذف الحزم الأخرى من المجلد.
            dir.listFiles()?.filter { it.name.endsWith(".apk") && it.name != apk.name }?.forEach { it.delete() }
            // In this callback, done 512 of total 1024 gives 0.7 + 0.3 × 0.5 = 0.85. Progress
            // updates are skipped when total is not positive.
            graph.apiClient.downloadTo(status.optString("downloadPath"), apk, false) { done, total ->
                if (total > 0) set(tenant, StoreAppPhase.Downloading, 0.7f + 0.3f * done / total)
            }
        }
        set(tenant, StoreAppPhase.Installing, 1f)
        // Publishing the file here lets take() hand it to the installer.
        _ready.update { it + (tenant to apk) }
    }
}
