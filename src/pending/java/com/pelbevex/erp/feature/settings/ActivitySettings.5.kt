/*
 * Renders the settings screen for the business activity as a scrolling list inside a Scaffold with
 * a top bar and back button. It keeps no data of its own: the caller passes the applied profile,
 * the current activity, the permission flag and any error text, and every user action goes back
 * out through the lambdas for back, the show-all toggle, opening a setup step and picking an
 * activity. The header card and setup steps appear only when a non-general activity is applied.
 * The picker, hint text and trailing spacer always appear, and the screen changes only when the
 * caller recomposes with new arguments.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.AppliedProfile
import com.pelbevex.erp.data.BusinessActivity
import com.pelbevex.erp.data.SetupStep
import com.pelbevex.erp.feature.common.ErpSettingsDivider
import com.pelbevex.erp.feature.common.ErpSettingsGroup
import com.pelbevex.erp.feature.common.ErpSettingsRow

/**
 * The opt-in is needed because the Material 3 TopAppBar used here is marked experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivityList(
    p: AppliedProfile?,
    now: BusinessActivity?,
    canChange: Boolean?,
    problem: String?,
    onBack: () -> Unit,
    onShowAll: (Boolean) -> Unit,
    onOpenRoute: (SetupStep) -> Unit,
    onPick: (String) -> Unit,
) {
    var undoing by remember { mutableStateOf(false) }

    // The Scaffold's content padding `inner` is applied to the LazyColumn so the first items are
    // not drawn under the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("نشاط التطبيق", fontSize = 17.sp, fontWeight = FontWeight.Bold) },
                navigationIcon = { ErpBackButton(onBack) })
        }
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Header card for the applied profile; the general activity has none
            if (p != null && now != null && now.key != "general") {
                // Both p and now are checked first, so Kotlin smart-casts them to non-null inside
                // this block and p.company, p.showAll and now.title need no null handling.
                item {
                    ErpSettingsGroup {
                        Row(
                            Modifier.padding(18.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            ActivityBadge(now, 48)
                            Spacer(Modifier.width(14.dp))
                            // weight(1f) gives the text column the width left after the 48 badge
                            // and the 14 dp spacer, so long titles wrap instead of pushing the row
                            // wider.
                            Column(Modifier.weight(1f)) {
                                Text(
                                    now.title,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // For a company-wide profile the label gets " • " plus setBy only
                                // when setBy is not blank. A blank setBy gives the bare label,
                                // while a name gives the label, the separator and the name. A
                                // device-only profile always shows the other label.
                                Text(
                                    if (p.company) {
                                        "للشركة كلها" +
                                            if (p.setBy.isNotBlank()) " • ${p.setBy}" else ""
                                    } else "لهذا الجهاز وحده",
                                    fontSize = 13.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                        ErpSettingsDivider()
                        // The switch shows p.showAll exactly as passed in and only reports the new
                        // value through onShowAll, so it moves only after the caller supplies an
                        // updated profile.
                        ErpSettingsRow(
                            Icons.Default.ViewModule,
                            "إظهار كل الأقسام",
                            "حتى التي لا يستعملها النشاط",
                            trailing = { Switch(p.showAll, onCheckedChange = onShowAll) })
                        ErpSettingsDivider()
                        ErpSettingsRow(
                            Icons.Default.Undo,
                            "تراجع عن التخصيص",
                            "التطبيق كما كان على هذا الجهاز",
                            danger = true,
                            onClick = {
                                undoing = true
                            })
                    }
                }
                // This is still inside the non-general branch, so steps are listed only for an
                // applied activity that has at least one step. An empty list drops both the
                // heading and the group.
                if (now.steps.isNotEmpty()) {
                    item {
                        Text(
                            "إعداد النشاط — خطوة خطوة", fontWeight = FontWeight.SemiBold,
                            fontSize = 14.sp, modifier = Modifier.padding(horizontal = 4.dp))
                    }
                    item {
                        ErpSettingsGroup {
                            // A divider goes before every step except the first, so three steps
                            // give two dividers. The activity picker below uses the same pattern.
                            now.steps.forEachIndexed { i, s ->
                                if (i > 0) ErpSettingsDivider()
                                // Tapping a step hands the whole SetupStep to onOpenRoute, and
                                // navigation is left to the caller.
                                ErpSettingsRow(
                                    Icons.Default.TaskAlt,
                                    s.title,
                                    s.line,
                                    onClick = { onOpenRoute(s) })
                            }
                        }
                    }
                }
            }

            item {
                Text(
                    "تغيير النشاط — يُفرد التطبيق لما تستعمله",
                    fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
                    modifier = Modifier.padding(horizontal = 4.dp))
            }
            // canChange is nullable, so it is compared with false explicitly. Both null and true
            // hide this notice, and only a definite false shows it. The picker below still appears
            // either way.
            if (canChange == false) {
                item {
                    ErpEmpty(
                        "غير متاح لك",
                        "تغيير النشاط للشركة يحتاج رئيساً أو مديراً. " +
                            "تستطيع لهذا الجهاز وحده — متاح لك أيضاً.")
                }
            }
            // Any non-null problem, even an empty string, gets its own error-coloured item just
            // above the picker.
            if (problem != null) {
                item {
                    Text(problem, color = MaterialTheme.colorScheme.error, fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 8.dp))
                }
            }

            item {
                ErpSettingsGroup {
                    // Each entry returned by D.allActivities() gets one row in the returned order.
                    // The whole row is clickable and reports only the entry's key through onPick.
                    D.allActivities().forEachIndexed { i, a ->
                        if (i > 0) ErpSettingsDivider()
                        Row(
                            Modifier.fillMaxWidth().clickable { onPick(a.key) }.padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            ActivityBadge(a, 36)
                            Spacer(Modifier.width(12.dp))
                            // The current activity is shown in bold. When now is null, now?.key is
                            // null and no row is bold.
                            Text(
                                a.title,
                                modifier = Modifier.weight(1f),
                                fontWeight = if (a.key == now?.key) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }
            }

            item {
                Text(
                    "تخصيص للشركة ينطبق على أجهزة الإدارة كلها. " +
                        "«للجهاز وحده» لا يمس الآخرين. " +
                        "هذا لا يحذف بياناتك ولا يعطل شيئاً.",
                    fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 8.dp))
            }
            // A fixed 24 dp spacer ends the list so the last hint does not sit against the bottom
            // edge.
            item {
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
