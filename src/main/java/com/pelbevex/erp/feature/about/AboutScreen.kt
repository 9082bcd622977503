/*
 * Shows the app's about page: the installed version, a card for a newer ERP build found on the
 * server, and rows for device, privacy and optional support. Update state comes from the shared
 * AppUpdates.available and AppInstaller.progress/failed flows, all keyed by the app id "erp". The
 * page checks the server and records what it finds; the install buttons then hand off to
 * AppInstaller. For the system owner, a local flag swaps the page for ReleasePage, which polls the
 * server's release status and posts a release request. copy puts the version on the clipboard when
 * its row is tapped.
 */
package com.pelbevex.erp.feature.about

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Error
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.InstallFailure
import com.pelbevex.erp.feature.apps.InstallLine
import com.pelbevex.erp.feature.apps.InstallRing
import com.pelbevex.erp.feature.apps.AppInstaller
import com.pelbevex.erp.feature.apps.AppUpdates
import com.pelbevex.erp.feature.apps.ServerApps
import com.pelbevex.erp.feature.common.ErpSettingsDivider
import com.pelbevex.erp.feature.common.ErpSettingsGroup
import com.pelbevex.erp.feature.common.ErpSettingsRow
import com.pelbevex.erp.feature.common.ErpSettingsTopBar
import com.pelbevex.erp.feature.common.erpSettingsPageColor
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import java.time.OffsetDateTime
import java.time.Year
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AboutScreen(graph: AppGraph, onBack: () -> Unit, onSupport: (() -> Unit)? = null) {
    val context = LocalContext.current
    // getPackageInfo can throw and versionName can be null; runCatching plus the elvis fallback
    // cover both, so the page always has a version string.
    val raw = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "2.5.13-native"
    // نُظهر رقم الإصدار وحده دون «-native».
    val version = raw.removeSuffix("-native").removePrefix("native-").ifBlank { "2.5.13-native" }
    // These three collect shared flows, so a download started or cancelled elsewhere updates this
    // page on the next emission.
    val updates by AppUpdates.available.collectAsState()
    val progress by AppInstaller.progress.collectAsState()
    val failed by AppInstaller.failed.collectAsState()
    // عرض تحديث ERP وحده هنا.
    val pendingUpdate = updates["erp"]
    // A non-null entry means an ERP download or install is in progress; it drives the ring, the
    // progress line and the cancel button below.
    val installing = progress["erp"]

    // «نشر التحديث» للمالك وحده؛ يُحدَّد بـisSystemOwner للمستخدم الحالي.
    var isOwner by remember { mutableStateOf(false) }
    var showRelease by remember { mutableStateOf(false) }
    // Keyed on Unit and placed before the early return, so the owner check runs once per entry to
    // the screen and is not restarted by toggling showRelease. Any failure or missing user leaves
    // isOwner false, which hides the publish button.
    LaunchedEffect(Unit) {
        isOwner = runCatching {
            graph.authRepository.currentUser().getOrNull()?.isSystemOwner == true
        }.getOrDefault(false)
    }

    // The early return keeps the rest of the composition out of the tree while the release page
    // shows. The update-check effect below therefore leaves composition and runs again when the
    // user comes back, re-reading the server.
    if (showRelease) {
        ReleasePage(graph, close = { showRelease = false })
        return
    }

    // فحص تحديث ERP من الخادم وتسجيله في AppUpdates.
    LaunchedEffect(Unit) {
        // Any network or parse failure is swallowed, so a failed check looks the same as having no
        // update: the "latest version" text shows.
        runCatching {
            val body = graph.apiClient.get(ServerApps.ERP.endpoint).body
            AppUpdates.record(
                context, "erp",
                AppUpdates.fromServer(context, "erp", "Nexora ERP", context.packageName, body),
            )
        }
    }

    Scaffold(
        containerColor = erpSettingsPageColor(),
        topBar = { ErpSettingsTopBar("حول التطبيق", onBack) },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(18.dp))
            // الهوية: حلقة تقدّم التثبيت حول الشعار.
            InstallRing(installing, 88.dp) {
                Text("ERP", color = purchaseInk, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(14.dp))
            Text("Nexora ERP", color = purchaseInk, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                "الإصدار $version",
                color = purchaseMuted, fontSize = 14.sp,
            )

            Spacer(Modifier.height(18.dp))

            // التحديث: بطاقة تنزيل وتثبيت حين يتوفر إصدار أحدث أو يجري تنزيل.
            if (pendingUpdate != null || installing != null) {
                ErpSettingsGroup {
                    Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text("تحديث جديد", color = purchaseInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        // Progress wins over the ready-version text; the two never show together.
                        if (installing != null) {
                            InstallLine(installing)
                        } else {
                            Text(
                                "النسخة ${pendingUpdate?.newName.orEmpty()} جاهزة، وتبقى بياناتك كما هي.",
                                color = purchaseMuted, fontSize = 13.sp,
                            )
                        }
                        // فشل التنزيل/التثبيت يُعرَض ما لم يكن تنزيل جارياً.
                        if ("erp" in failed && installing == null) {
                            InstallFailure(graph, "erp")
                        }
                        if (installing != null) {
                            OutlinedButton(
                                onClick = { AppInstaller.cancel("erp") },
                                modifier = Modifier.fillMaxWidth().height(48.dp),
                                shape = RoundedCornerShape(24.dp),
                            ) { Text("إلغاء التنزيل") }
                        } else {
                            // Starting hands the ERP server app descriptor to the installer. Its
                            // progress then flows back through AppInstaller.progress and switches
                            // this card to the cancel button.
                            Button(
                                onClick = { AppInstaller.start(context, graph, ServerApps.ERP) },
                                modifier = Modifier.fillMaxWidth().height(48.dp),
                                shape = RoundedCornerShape(24.dp),
                            ) { Text("تنزيل وتثبيت") }
                        }
                    }
                }
            } else {
                Text("لديك أحدث إصدار", color = purchaseMuted, fontSize = 12.5.sp)
            }

            Spacer(Modifier.height(18.dp))

            // مجموعة المعلومات المجمَّعة — صفوف أقسام الإعدادات.
            ErpSettingsGroup {
                // ضغط صف «الإصدار» ينسخ رقمه.
                ErpSettingsRow(
                    Icons.Outlined.Info,
                    "الإصدار",
                    version,
                    chevron = false,
                    // «نشر التحديث» للمالك بجوار «الإصدار».
                    trailing = if (isOwner) {
                        {
                            FilledTonalButton(onClick = { showRelease = true }, shape = RoundedCornerShape(20.dp)) {
                                Icon(Icons.Outlined.CloudUpload, null, Modifier.size(17.dp))
                                Spacer(Modifier.width(6.dp))
                                Text("نشر التحديث", fontWeight = FontWeight.SemiBold)
                            }
                        }
                    } else null,
                    onClick = { copy(context, version) },
                )
                ErpSettingsDivider()
                ErpSettingsRow(
                    Icons.Outlined.PhoneAndroid, "الجهاز",
                    "${Build.MANUFACTURER.replaceFirstChar { it.uppercase() }} • أندرويد ${Build.VERSION.RELEASE}",
                )
                ErpSettingsDivider()
                ErpSettingsRow(
                    Icons.Outlined.Lock,
                    "الخصوصية", "بياناتك على خادمك وهذا الجوال، مشفّرة، ولا تُرسل إلى أي جهة خارجية.",
                )
                // صف «الدعم» يظهر فقط حين يُمرَّر onSupport.
                if (onSupport != null) {
                    ErpSettingsDivider()
                    ErpSettingsRow(
                        Icons.Outlined.SupportAgent,
                        "الدعم",
                        "تواصل مع فريق Nexora",
                        onClick = onSupport,
                    )
                }
            }

            Spacer(Modifier.height(28.dp))
            // The year comes from the device clock at composition time.
            Text("© ${Year.now().value} Nexora", color = purchaseMuted, fontSize = 12.5.sp, textAlign = TextAlign.Center)
            Text(
                "Automation • Systems • Business • Intelligence",
                color = purchaseMuted, fontSize = 11.5.sp, textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(24.dp))
        }
    }
}

// «نشر التحديث»: تعرض حالة بناء كل تطبيق على الخادم وتعيد القراءة كل 3 ثوانٍ ما دام البناء جارياً،
// وزرّ في الأسفل يرسل التحديث.
@Composable
private fun ReleasePage(graph: AppGraph, close: () -> Unit) {
    // The scope is tied to this composable, so a release POST still running when the page closes
    // is cancelled.
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf<JSONObject?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var sent by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var tick by remember { mutableIntStateOf(0) }
    // Keyed on tick: bumping tick after a successful send cancels the current loop and starts a
    // fresh one. The loop keeps fetching every 3 seconds only while the last known status says
    // building. A first fetch that fails leaves status null and stops the loop until tick changes.
    // A failed fetch during a build keeps the previous status, so polling continues.
    LaunchedEffect(tick) {
        while (true) {
            // A success clears problem, so a transient error disappears on the next good read.
            runCatching { status = graph.apiClient.get("/api/v1/apps/release").body; problem = null }
                .onFailure { problem = it.message }
            if (status?.optBoolean("building") != true) break
            delay(3000)
        }
    }
    // زر الرجوع يعود إلى «حول».
    BackHandler(onBack = close)

    // A missing "apps" array gives an empty list, and mapNotNull drops entries that are not JSON
    // objects.
    val apps = run {
        val a = status?.optJSONArray("apps") ?: return@run emptyList<JSONObject>()
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }
    // Read separately from the loop so the button and messages react to every new status value.
    val building = status?.optBoolean("building") == true
    Scaffold(
        containerColor = erpSettingsPageColor(),
        topBar = { ErpSettingsTopBar("نشر التحديث", close) },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "يُبنى كل تطبيق تغيّر من آخر نسخة على الخادم، ويصل التحديث لكل المستخدمين خلال دقائق، " +
                    "ويُثبَّت فوق النسخة القديمة دون حذف أي بيانات.",
                color = purchaseMuted, fontSize = 13.sp, lineHeight = 20.sp,
            )
            ErpSettingsGroup {
                Column {
                    // With no apps, one placeholder line shows either the last error or the
                    // loading text. This is why the error line further down shows only when apps
                    // is non-empty.
                    if (apps.isEmpty()) {
                        Text(
                            problem ?: "جارٍ القراءة…",
                            modifier = Modifier.padding(16.dp), color = purchaseMuted, fontSize = 13.sp,
                        )
                    }
                    apps.forEachIndexed { index, app ->
                        if (index > 0) ErpSettingsDivider()
                        val st = app.optString("status")
                        val pct = app.optInt("progress")
                        // The availability flag is checked first, so an unavailable app is
                        // labelled that way whatever its status. Unknown or empty statuses fall to
                        // the "not built yet" case.
                        val (icon, tint, label) = when {
                            !app.optBoolean("available") -> Triple(Icons.Outlined.Error, purchaseMuted, "لا يُبنى على هذا الخادم")
                            // A progress of 0 adds no suffix; 40 gives the building label followed
                            // by " • 40%".
                            st == "building" -> Triple(
                                Icons.Outlined.HourglassTop, Color(0xFFB45309),
                                "يُبنى الآن" + if (pct > 0) " • $pct%" else "",
                            )
                            st == "failed" -> Triple(
                                Icons.Outlined.Error, Color(0xFFB42318),
                                "تعذر بناؤه؛ بقيت النسخة السابقة",
                            )
                            st == "ready" -> Triple(
                                Icons.Outlined.CheckCircle, Color(0xFF0E7C66),
                                "جاهز" + app.optString("versionName").takeIf { it.isNotBlank() }?.let { " • $it" }.orEmpty(),
                            )
                            else -> Triple(Icons.Outlined.HourglassTop, purchaseMuted, "لم يُبنَ بعد")
                        }
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.Top) {
                            Icon(icon, null, Modifier.size(22.dp), tint = tint)
                            Spacer(Modifier.width(14.dp))
                            Column(Modifier.weight(1f)) {
                                Text(app.optString("name"), color = purchaseInk, fontSize = 15.sp)
                                Text(label, color = tint, fontSize = 13.sp)
                                if (st == "failed") {
                                    val msg = app.optString("message")
                                    if (msg.isNotBlank()) {
                                        // A failure message is cut to 600 characters so a long
                                        // server log cannot flood the list.
                                        Text(
                                            msg.take(600), color = purchaseMuted, fontSize = 11.5.sp, lineHeight = 16.sp,
                                        )
                                    }
                                }
                                if (st == "building") {
                                    LinearProgressIndicator(
                                        progress = remember<() -> Float>(app) { { (app.optInt("progress") / 100f).coerceIn(0.02f, 1f) } },
                                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                                    )
                                }
                            }
                        }
                    }
                }
            }
            val at = status?.optString("at").orEmpty()
            if (at.isNotBlank()) {
                // The timestamp is parsed as ISO offset time and shifted to the device zone. 'T'
                // becomes a space and the result is cut to 16 characters, date plus hours and
                // minutes, dropping seconds. An unparsable value is shown raw.
                val nice = runCatching {
                    OffsetDateTime.parse(at).atZoneSameInstant(ZoneId.systemDefault())
                        .toLocalDateTime().toString().replace('T', ' ').take(16)
                }.getOrDefault(at)
                Text("آخر نشر: $nice • ${status?.optString("by").orEmpty()}", color = purchaseMuted, fontSize = 12.5.sp)
            }
            // While sent is true, a running build gets the "building" note. Once polling sees the
            // build finish, the note switches to the published message.
            if (sent && building) {
                Text(
                    "يُبنى التحديث. حين يجهز يصل لكل المستخدمين تلقائيًا، ويمكنك مغادرة الصفحة.",
                    color = purchaseInk, fontSize = 13.sp, lineHeight = 20.sp,
                )
            } else if (sent) {
                Text(
                    "نُشر التحديث. يصل لكل مستخدم خلال نحو 15 دقيقة (وفورًا حين يفتح التطبيق)، فيظهر له إشعار «تحديث جديد».",
                    color = Color(0xFF0E7C66), fontSize = 13.sp, lineHeight = 20.sp,
                )
            }
            if (problem != null && apps.isNotEmpty()) {
                Text(problem ?: "", color = Color(0xFFB42318), fontSize = 12.5.sp)
            }
            // The sequence is: set sending and clear the error, then POST with no body. A response
            // without ok=true is turned into an exception carrying the server's error text, or the
            // default text when the key is absent. On success, sent is set and tick bumped, which
            // restarts polling to pick up the new build. sending is reset after success or
            // failure.
            Button(
                onClick = {
                    sending = true; problem = null
                    scope.launch {
                        runCatching {
                            val out = graph.apiClient.execute(
                                method = "POST",
                                path = "/api/v1/apps/release",
                                body = null,
                            ).body
                            if (!out.optBoolean("ok", false)) error(out.optString("error", "تعذر النشر"))
                        }.onSuccess { sent = true; tick += 1 }.onFailure { problem = it.message }
                        sending = false
                    }
                },
                enabled = !sending && !building,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(25.dp),
            ) {
                Icon(Icons.Outlined.CloudUpload, null, Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    when {
                        sending -> "يُرسل…"
                        building -> "يُبنى…"
                        else -> "أرسل التحديث لكل المستخدمين"
                    },
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

private fun copy(context: Context, value: String) {
    // Any failure getting the clipboard service or casting it skips the whole block, including the
    // toast, without a crash.
    runCatching {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The first argument is only the clip's label; the copied text is value.
        cm.setPrimaryClip(ClipData.newPlainText("Nexora", value))
        Toast.makeText(context, "نُسخ رقم الإصدار", Toast.LENGTH_SHORT).show()
    }
}
