/*
 * Renders the store-style page for the employees app by feeding shared installer state and per-app
 * state into the generic AppPage. Install progress and failures come from AppInstaller flows
 * looked up under the key "employees". rememberCompanyAppState supplies the version line, the
 * button label and the installed and update flags. A one-time request fetches a web link that the
 * footer shows, and the footer lets the user copy or share that link.
 */
package com.pelbevex.erp.feature.employeesapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.AppIconRender
import com.pelbevex.erp.feature.apps.AppInstaller
import com.pelbevex.erp.feature.apps.AppPage
import com.pelbevex.erp.feature.apps.InstallFailure
import com.pelbevex.erp.feature.apps.ServerApps
import com.pelbevex.erp.feature.apps.WhatsNewSection
import com.pelbevex.erp.feature.apps.openCompanyApp
import com.pelbevex.erp.feature.apps.rememberCompanyAppState
import com.pelbevex.erp.ui.theme.toned

/**
 * Pelbevex Employees store-style page.
 */
@Composable
fun EmployeesAppPage(graph: AppGraph, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Both flows are collected as state, so any install progress or failure for any key recomposes
    // this page.
    val installing by AppInstaller.progress.collectAsState()
    val failed by AppInstaller.failed.collectAsState()
    val app = rememberCompanyAppState(
        graph, "employees", "Pelbevex Employees", "com.pelbevex.employees",
        "/api/v1/employees-app/app"
    )
    // Starts blank, so no footer is shown until the fetch below returns a non-blank link.
    var webLink by remember { mutableStateOf("") }
    // Nothing resets this flag, so the button keeps its copied label for as long as the page stays
    // in composition.
    var copied by remember { mutableStateOf(false) }
    // Remembered with no keys, so the icon is rendered once per composition. When it is null, the
    // drawn badge box below is used instead.
    val icon = remember { AppIconRender.employeesIcon(ctx) }

    // Keyed on Unit, so the request runs only once when the page enters composition. runCatching
    // swallows any network or parsing failure and leaves webLink blank, which hides the footer.
    LaunchedEffect(Unit) {
        runCatching {
            val r = graph.apiClient.get("/api/v1/employees-app/app/web-link")
            r.body.optString("url")
        }.onSuccess { webLink = it }
    }

    val key = "employees"
    // A null entry means no install is running for this key. Only in that case does a recorded
    // failure for the key show the InstallFailure panel in the extra slot.
    val prog = installing[key]
    AppPage(
        name = "Pelbevex Employees",
        icon = { size ->
            if (icon != null) Image(icon, null, Modifier.size(size))
            else Box(
                Modifier.size(size).clip(RoundedCornerShape(16.dp)).background(toned(0xFF1D4ED8)),
                contentAlignment = Alignment.Center,
            ) {
                // The fallback icon is a white badge over a toned blue rounded square, sized to
                // match the image it replaces.
                Icon(
                    Icons.Default.Badge,
                    null,
                    Modifier.size(30.dp),
                    Color.White
                )
            }
        },
        progress = prog,
        statusLine = app.versionLine,
        description = "تطبيق الموظفين: الحضور والانصراف، الطلبات والإجازات، قسائم الرواتب، " +
            "ورسائل الإدارة ودعوات الاجتماعات.",
        primaryText = app.buttonText,
        onPrimary = {
            if (app.installed && !app.update) {
                // When the app is installed and up to date, the button tries to launch it. If
                // openCompanyApp returns false, the code falls back to a fresh install. Every
                // other state, whether the app is not installed or has an update, starts the
                // install directly.
                if (!openCompanyApp(ctx, "com.pelbevex.employees"))
                    AppInstaller.start(ctx, graph, ServerApps.EMPLOYEES)
            } else AppInstaller.start(ctx, graph, ServerApps.EMPLOYEES)
        },
        onCancel = { AppInstaller.cancel(key) },
        onBack = onDismiss,
        statusHighlight = app.update,
        failure = {
            if (prog == null && key in failed)
                InstallFailure(graph, key)
        },
        whatsNew = { WhatsNewSection(graph, "employees", app.update) },
        details = listOf(
            "يُثبَّت على جوال كل موظف بدعوة فيها رابط التنزيل ورمز من «الموارد البشرية ← تطبيق الموظفين ← الموظفون».",
            "الحضور والانصراف بموقع الفرع وصورة سيلفي ورمز شاشة الحضور، ويُحفظ دون إنترنت ثم يُرسل.",
            "الطلبات (إجازة، استئذان، مهمة عمل، تصحيح بصمة، سلفة، خطاب…)، والراتب، والمهام، والسلف، والمخالفات، والمستندات، والتقييم، والسياسات والاستبيانات.",
            "بعد كل تحديث يظهر للموظفين «تحديث متاح».",
            "للآيفون: نسخة ويب تُفتح من Safari وتُثبَّت على الشاشة (مشاركة ← إضافة إلى الشاشة الرئيسية).",
        ),
        detailsExtra = if (webLink.isNotBlank()) {
            {
                // The footer lambda exists only when webLink is non-blank, so the raw link and its
                // buttons never show for a missing or failed fetch.
                Text(
                    webLink,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.5.sp,
                )
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Puts the link on the clipboard as plain text labelled with the app name,
                    // then sets copied to switch the button label.
                    OutlinedButton(
                        onClick = {
                            val cm = ctx.getSystemService(
                                android.content.Context.CLIPBOARD_SERVICE
                            ) as ClipboardManager
                            cm.setPrimaryClip(
                                ClipData.newPlainText(
                                    "Pelbevex Employees",
                                    webLink
                                )
                            )
                            copied = true
                        },
                        shape = RoundedCornerShape(10.dp),
                    ) { Text(if (copied) "نُسخ" else "نسخ رابط الآيفون") }
                    // Opens a share chooser whose text holds the instructions for adding the app
                    // to the home screen, followed by the link. FLAG_ACTIVITY_NEW_TASK lets
                    // startActivity work even when ctx is not an Activity context.
                    OutlinedButton(
                        onClick = {
                            ctx.startActivity(
                                Intent.createChooser(
                                    Intent(Intent.ACTION_SEND).setType("text/plain")
                                        .putExtra(
                                            Intent.EXTRA_TEXT,
                                            "تطبيق «Pelbevex Employees» للآيفون: يُفتح الرابط في Safari ثم «إضافة إلى الشاشة الرئيسية».\n$webLink"
                                        ),
                                    "مشاركة"
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        },
                        shape = RoundedCornerShape(10.dp),
                    ) { Text("مشاركة للآيفون") }
                }
            }
        } else null,
    )
}
