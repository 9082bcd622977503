/*
 * Keeps track of newer server builds of the main app, the other installed PELBEVEX apps and the
 * tenant's store app, and posts notifications about them. check fetches each app's release JSON.
 * fromServer compares it with the installed versionCode, and the results replace the available
 * StateFlow before notifyOnce alerts about versions not yet announced. One private
 * SharedPreferences file holds the tenant, the last check time, the last release id and the
 * notified:<package> markers. The 15-minute alarm from schedule leads, through the receiver, to
 * checkInBackground. That runs followRelease and falls back to a full check after six hours.
 */
package com.pelbevex.erp.feature.apps

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.pelbevex.erp.R
import com.pelbevex.erp.core.AppGraph

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * محرّك تحديثات التطبيقات:
 *  - يفحص تطبيقات PELBEVEX المثبّتة والتطبيق المخصّص للمستأجر عبر السيرفر،
 *    ويُخطر عند توفر نسخة أحدث.
 *  - يُقارَن versionCode مع النسخة المثبّتة.
 *  - يحفظ كل تحديث متاح في [available].
 */
object AppUpdates {

    /**
     * Map keys for available and values of AppUpdate.key. STORE marks the tenant's store app,
     * whose package comes from the server response.
     */
    const val ERP = "erp"
    const val SENDER = "sender"
    const val EMPLOYEES = "employees"
    const val AFYA = "afya"
    const val TRANSPORT = "transport"
    const val SCHOOL = "school"
    const val ENERGY = "energy"
    const val STORE = "store"

    /**
     * Release endpoint polled by followRelease; its id and building fields decide whether a full
     * check runs.
     */
    const val RELEASE = "/api/v1/apps/release"

    /** التحديثات المتاحة حالياً حسب مفتاح التطبيق. */
    val available = MutableStateFlow<Map<String, AppUpdate>>(emptyMap())

    val openApps = MutableStateFlow(false)

    val openSheet = MutableStateFlow<String?>(null)

    /** فتح شاشة «عن التطبيق» مباشرةً. */
    val openAbout = MutableStateFlow(false)

    /**
     * Notification channel id. notifyOnce creates the channel on API 26+ the first time it is
     * missing.
     */
    private const val CHANNEL = "pelbevex_app_updates"

    /** مفتاح الإضافة في Intent الإشعار وقيمه لتحديد الشاشة المفتوحة. */
    const val OPEN_EXTRA = "open"
    /**
     * Extra values that tell MainActivity which screen to open. The bundle notification sends
     * OPEN_APPS and the ERP notification sends OPEN_ABOUT.
     */
    const val OPEN_APPS = "apps"
    const val OPEN_ABOUT = "about"

    /**
     * Every persisted key of this object lives in this one private file.
     */
    internal fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("pelbevex_app_updates", Context.MODE_PRIVATE)

    /** تذكّر المستأجر حتى يُفحص تطبيقه في الفحص الخلفي. */
    fun rememberTenant(c: Context, tenant: String) {
        // A blank tenant is ignored, so a previously remembered tenant is never cleared by an
        // empty hint.
        if (tenant.isNotBlank()) prefs(c).edit().putString("tenant", tenant).apply()
    }

    /** رقم الإصدار: versionCode؛ أو آخر جزء من «1.0.N»؛ وإلا تُستخرج الأرقام من الاسم. */
    fun codeOf(j: JSONObject): Long {
        // optLong returns 0 when versionCode is missing or not numeric, so only a positive code is
        // taken directly.
        j.optLong("versionCode").takeIf { it > 0 }?.let { return it }
        val name = j.optString("versionName")
        // Examples: "1.0.57" gives 57, "2.3.1" keeps only its digits and gives 231, and "beta"
        // leaves "" and gives 0, which never exceeds an installed code.
        val digits = if (name.startsWith("1.0.")) name.substringAfterLast('.') else name.filter { it.isDigit() }
        return digits.toLongOrNull() ?: 0L
    }

    /** رقم النسخة المثبّتة لأي حزمة، أو null إذا لم تكن مثبّتة. */
    fun installedCode(c: Context, pkg: String): Long? {
        // A blank package, such as a store app response without applicationId, counts as not
        // installed.
        if (pkg.isBlank()) return null
        // getPackageInfo throws when the package is absent; runCatching turns that, and any other
        // failure, into null.
        return runCatching {
            val info = if (Build.VERSION.SDK_INT >= 33)
                c.packageManager.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
            else @Suppress("DEPRECATION") c.packageManager.getPackageInfo(pkg, 0)
            // longVersionCode is used from API 28, and the deprecated int versionCode before that.
            if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        }.getOrNull()
    }

    fun installedName(c: Context, pkg: String): String =
        runCatching { c.packageManager.getPackageInfo(pkg, 0).versionName }.getOrNull().orEmpty()

    /** يطابق استجابة السيرفر الجاهزة لتطبيق مع نسخته المثبّتة ويُرجع التحديث إن وُجد. */
    fun fromServer(c: Context, key: String, name: String, pkg: String, served: JSONObject?): AppUpdate? {
        // The checks below return null on a missing response, a status other than "ready", an app
        // that is not installed, or a server code that is not strictly greater than the installed
        // one.
        served ?: return null
        if (served.optString("status") != "ready") return null
        val installed = installedCode(c, pkg) ?: return null
        val newCode = codeOf(served)
        if (newCode <= installed) return null
        return AppUpdate(key, name, pkg, installedName(c, pkg), served.optString("versionName"), newCode)
    }

    /**
     * Copies the map and assigns it back so the StateFlow receives a new value. A null update
     * removes the key, and only a non-null update can trigger a notification.
     */
    fun record(c: Context, key: String, update: AppUpdate?) {
        val map = available.value.toMutableMap()
        if (update == null) map.remove(key) else map[key] = update
        available.value = map
        if (update != null) notifyOnce(c, listOf(update))
    }

    /** يُبقي فقط التحديثات التي لا تزال أحدث من النسخة المثبّتة (ويُسقط غير المثبّت). */
    fun refreshInstalled(c: Context) {
        // A missing package maps to Long.MAX_VALUE, which is never below newCode, so uninstalled
        // apps drop out. Example: installed 41 with newCode 42 is kept; after updating to 42 it is
        // dropped.
        available.value = available.value.filterValues { u ->
            (installedCode(c, u.packageName) ?: Long.MAX_VALUE) < u.newCode
        }
    }

    /**
     * يفحص السيرفر ويُرجع التحديثات المتاحة:
     *  - PELBEVEX ERP دائماً، وباقي تطبيقات PELBEVEX إن كانت مثبّتة؛
     *  - التطبيق المخصّص للمستأجر إن عُرف المستأجر.
     */
    suspend fun check(c: Context, graph: AppGraph, tenantHint: String = ""): Map<String, AppUpdate> {
        // An explicit hint wins; otherwise the tenant saved by rememberTenant is used, and a blank
        // result skips the store app.
        val tenant = tenantHint.ifBlank { prefs(c).getString("tenant", "").orEmpty() }
        val found = mutableMapOf<String, AppUpdate>()
        val ownPkg = c.packageName

        // The running app is always installed, so its entry depends only on the server response.
        fetchJson(graph, "/api/v1/apps/erp")?.let { fromServer(c, ERP, "PELBEVEX ERP", ownPkg, it) }
            ?.let { found[ERP] = it }

        // باقي التطبيقات تُفحص فقط إن كانت مثبّتة
        if (installedCode(c, "com.pelbevex.sender") != null) {
            fetchJson(graph, "/api/v1/messaging/sender/app")?.let { fromServer(c, SENDER, "Pelbevex Sender", "com.pelbevex.sender", it) }
                ?.let { found[SENDER] = it }
        }
        if (installedCode(c, "com.pelbevex.employees") != null) {
            fetchJson(graph, "/api/v1/employees-app/app")?.let { fromServer(c, EMPLOYEES, "Pelbevex Employees", "com.pelbevex.employees", it) }
                ?.let { found[EMPLOYEES] = it }
        }
        if (installedCode(c, "com.pelbevex.afya") != null) {
            fetchJson(graph, "/api/v1/afya/app")?.let { fromServer(c, AFYA, "Pelbevex Health", "com.pelbevex.afya", it) }
                ?.let { found[AFYA] = it }
        }
        if (installedCode(c, "com.pelbevex.transport") != null) {
            fetchJson(graph, "/api/v1/transport/app")?.let { fromServer(c, TRANSPORT, "Pelbevex Transport", "com.pelbevex.transport", it) }
                ?.let { found[TRANSPORT] = it }
        }
        if (installedCode(c, "com.pelbevex.school") != null) {
            fetchJson(graph, "/api/v1/school/app")?.let { fromServer(c, SCHOOL, "Pelbevex Schools", "com.pelbevex.school", it) }
                ?.let { found[SCHOOL] = it }
        }
        if (installedCode(c, "com.pelbevex.energy") != null) {
            fetchJson(graph, "/api/v1/energy/app")?.let { fromServer(c, ENERGY, "Pelbevex Energy", "com.pelbevex.energy", it) }
                ?.let { found[ENERGY] = it }
        }

        // التطبيق المخصّص للمستأجر
        if (tenant.isNotBlank()) {
            // Uri.encode percent-encodes the tenant so characters such as '/' cannot change the
            // request path.
            fetchJson(graph, "/api/v1/storefront/tenant/${Uri.encode(tenant)}/app")?.let { app ->
                val pkg = app.optString("applicationId")
                // Falls back to a fixed Arabic label when the server sends no appName.
                val name = app.optString("appName").ifBlank { "تطبيق المتجر" }
                fromServer(c, STORE, name, pkg, app)?.let { found[STORE] = it }
            }
        }
        // Replaces the whole map, so an app whose fetch failed this round loses its earlier entry
        // until a later check finds it again.
        available.value = found
        notifyOnce(c, found.values)
        // Written after every full check; checkInBackground compares it with the current time to
        // decide whether six hours have passed.
        prefs(c).edit().putLong("checkedAt", System.currentTimeMillis()).apply()
        return found
    }

    /**
     * Any request or parsing failure yields null, so one failing endpoint only skips that app.
     */
    private suspend fun fetchJson(graph: AppGraph, path: String): JSONObject? =
        runCatching { graph.apiClient.get(path).body }.getOrNull()

    /**
     * يقرأ معرّف آخر إصدار من السيرفر؛ إن تغيّر عن المحفوظ ولم يكن قيد البناء
     * يُعاد الفحص ويُحفظ المعرّف.
     * يُرجع true عند اكتشاف إصدار جديد.
     */
    suspend fun followRelease(c: Context, graph: AppGraph): Boolean {
        // Network failure, a blank id or a release still building all return false without
        // touching the saved id.
        val rel = runCatching { graph.apiClient.get(RELEASE).body }.getOrNull() ?: return false
        val id = rel.optString("id")
        if (id.isBlank()) return false
        if (rel.optBoolean("building")) return false
        // The id is saved only after check returns, so a check that throws leaves the old id and
        // the next call tries again.
        if (prefs(c).getString("release", "") != id) {
            check(c, graph)
            prefs(c).edit().putString("release", id).apply()
            return true
        }
        return false
    }

    /**
     * Announces each package version once. ERP gets its own notification and the other apps share
     * one bundled notification, each with its own id so both can be shown at once.
     */
    private fun notifyOnce(c: Context, updates: Collection<AppUpdate>) {
        val p = prefs(c)
        // Example: with notified:com.pelbevex.school at 42, an update with newCode 42 is not fresh,
        // but one with 43 is.
        val fresh = updates.filter { p.getLong("notified:${it.packageName}", 0L) < it.newCode }
        if (fresh.isEmpty()) return
        // Without the permission nothing is recorded, so the same versions are announced once the
        // permission is granted.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        runCatching {
            val nm = c.getSystemService(NotificationManager::class.java) ?: return@runCatching
            // The channel is created only when absent, so user changes to its settings are not
            // overwritten.
            if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL, "تحديثات التطبيقات", NotificationManager.IMPORTANCE_DEFAULT)
                        .apply { description = "تحديثات جديدة في «التطبيقات»" }
                )
            }

            // إشعار مستقل لتحديث ERP يفتح صفحة «عن التطبيق».
            fresh.find { it.key == ERP }?.let { u ->
                val aboutPi = PendingIntent.getActivity(
                    c, 2341, android.content.Intent(c, com.pelbevex.erp.MainActivity::class.java)
                        .putExtra(OPEN_EXTRA, OPEN_ABOUT).addFlags(
                            android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
                        ),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                // Repeating notification id 2341 replaces an earlier ERP notification instead of
                // stacking another one.
                val text = "النسخة ${u.newName} جاهزة. اضغط للتحديث، وتبقى بياناتك كما هي."
                NotificationManagerCompat.from(c).notify(2341, NotificationCompat.Builder(c, CHANNEL)
                    .setSmallIcon(R.drawable.pelbevex_notification)
                    .setContentTitle("تحديث جديد لـ PELBEVEX ERP")
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(aboutPi)
                    .build())
            }

            // الإشعار المجمَّع يضمّ باقي التطبيقات فقط (ERP له إشعاره الخاص)
            val bundle = ((available.value.values) + fresh).filter { it.key != ERP }
                .distinctBy { it.key }
            if (fresh.none { it.key != ERP }) {
                // لا تحديث غير ERP — لا إشعار مجمَّع، وتُسجَّل النسخ المُخطَر بها
                p.edit().apply { fresh.forEach { putLong("notified:${it.packageName}", it.newCode) } }.apply()
                return@runCatching
            }
            // Example: one update for Pelbevex Schools gives "تحديث متاح: Pelbevex Schools", and three
            // updates give the count form with names joined by "، ".
            val title = if (bundle.size == 1) "تحديث متاح: ${bundle.first().name}"
                        else "تحديثات متاحة لـ ${bundle.size} تطبيقات"
            val text = if (bundle.size == 1) "النسخة ${bundle.first().newName} جاهزة. اضغط لتحديثه من «التطبيقات»."
                       else bundle.joinToString("، ") { it.name } + ". اضغط لتحديثها من «التطبيقات»."
            // النقر على الإشعار يفتح شاشة «التطبيقات».
            val pi = PendingIntent.getActivity(
                c, 2312, android.content.Intent(c, com.pelbevex.erp.MainActivity::class.java)
                    .putExtra(OPEN_EXTRA, OPEN_APPS).addFlags(
                        android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
                    ),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Posting under the fixed id 2312 refreshes the single bundle notification, and
            // setOnlyAlertOnce keeps a refresh from alerting again.
            NotificationManagerCompat.from(c).notify(2312, NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.pelbevex_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pi)
                .build())

            // تُسجَّل أحدث نسخة أُخطِر بها لكل حزمة حتى لا يتكرّر الإشعار
            p.edit().apply { fresh.forEach { putLong("notified:${it.packageName}", it.newCode) } }.apply()
        }
    }

    /** منبّه دوري كل 15 دقيقة يشغّل AppUpdatesReceiver. */
    fun schedule(c: Context) {
        runCatching {
            // Any failure while getting the service or setting the alarm is swallowed, and no
            // alarm is set.
            val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each
            // time, so calling schedule again replaces the alarm instead of adding one.
            val pi = PendingIntent.getBroadcast(c, 2312,
                Intent(c, AppUpdatesReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // ELAPSED_REALTIME does not wake the device; the first run comes about 15 minutes
            // after scheduling, and the system may batch later ones.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 15 * 60_000L, 15 * 60_000L, pi)
        }
    }

    /**
     * SupervisorJob keeps one failed background run from cancelling the scope for later runs, and
     * network work runs on the IO dispatcher.
     */
    private val scope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO)

    /**
     * يفحص التحديثات في الخلفية عبر AppGraph الخاص بالتطبيق، ثم يستدعي [done].
     * إن لم يتوفر AppGraph يُستدعى [done] مباشرة.
     */
    fun checkInBackground(c: Context, done: () -> Unit) {
        val app = c.applicationContext
        // With no PelbevexApplication graph, done runs immediately on the calling thread and no
        // coroutine starts.
        val graph = (app as? com.pelbevex.erp.PelbevexApplication)?.graph ?: return done()
        scope.launch {
            runCatching {
                // A missing checkedAt reads as 0, so the first background run always counts as
                // stale.
                val fresh = System.currentTimeMillis() -
                    prefs(app).getLong("checkedAt", 0L) > 6 * 60 * 60 * 1000L
                // متابعة الإصدار دائماً، والفحص الكامل احتياطياً إن مضت 6 ساعات على آخر فحص
                val followed = followRelease(app, graph)
                // A followed release has already run check, so a second full check is skipped.
                if (!followed && fresh) check(app, graph)
            }
            // Sits outside runCatching, so done runs whether the check succeeded or failed.
            done()
        }
    }
}
