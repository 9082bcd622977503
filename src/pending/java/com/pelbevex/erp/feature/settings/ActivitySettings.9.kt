/*
 * Builds the lazy-list rows that preview what applying a business activity will change, for use
 * inside a LazyColumn. ActivityPreviewItems emits items in a fixed order: a centered header, a
 * group summarising the BusinessProfile.Plan, an optional group for adding the activity's
 * accounts, a separator group, and finally any problem message. PlanRow is the one-line wrapper
 * used for every plan entry. The caller owns the addAccounts state and receives toggles through
 * onAddAccounts, so this code only reflects that state and never stores it.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CheckCircleOutline
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.BusinessActivity
import com.pelbevex.erp.data.BusinessProfile
import com.pelbevex.erp.data.PlannedAccount
import com.pelbevex.erp.feature.common.ErpSettingsDivider
import com.pelbevex.erp.feature.common.ErpSettingsGroup
import com.pelbevex.erp.feature.common.ErpSettingsRow

// List content of the activity preview, added to a LazyColumn.
private fun LazyListScope.ActivityPreviewItems(
    accounts: List<PlannedAccount>,
    problem: String?,
    a: BusinessActivity,
    plan: BusinessProfile.Plan,
    forCompany: Boolean,
    canEditChart: Boolean,
    addAccounts: Boolean,
    onAddAccounts: (Boolean) -> Unit,
){
    item {
        Column(Modifier.fillMaxWidth().padding(vertical = 10.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The badge is drawn at size 72, the largest element of the header.
            ActivityBadge(a, 72)
            Spacer(Modifier.height(12.dp))
            Text(a.title, color = MaterialTheme.colorScheme.onBackground,
                fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(a.line, color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp, textAlign = TextAlign.Center)
        }
    }
    item { Spacer(Modifier.height(8.dp)) }

    // Every row after the first is preceded by a divider, so dividers sit only between rows that
    // are actually shown.
    item {
        // ── ما الذي سيتغيّر ──────────────────────────
        ErpSettingsGroup {
            // Each list in the plan is shown as one row joined with the Arabic comma; for example,
            // ["A", "B"] becomes "A، B". An empty list produces no row.
            if (plan.first.isNotEmpty())
                PlanRow(Icons.Default.Star, "أولًا في الأقسام", plan.first.joinToString("، "))
            if (plan.hidden.isNotEmpty()) {
                ErpSettingsDivider()
                PlanRow(Icons.Default.VisibilityOff, "تُخفى من الأقسام", plan.hidden.joinToString("، "))
            }
            if (plan.shown.isNotEmpty()) {
                ErpSettingsDivider()
                PlanRow(Icons.Default.Visibility, "تعود إلى الأقسام", plan.shown.joinToString("، "))
            }
            // Only a positive count adds the home-page row; zero or negative counts are skipped.
            if (plan.actions > 0) {
                ErpSettingsDivider()
                PlanRow(Icons.Default.Bolt, "الصفحة الرئيسية", "${plan.actions} إجراءات سريعة للنشاط أولًا")
            }
            if (plan.apps.isNotEmpty()) {
                ErpSettingsDivider()
                PlanRow(Icons.Default.Apps, "تطبيقات الشركة المقترحة", plan.apps.joinToString("، "))
            }
            // The scope row is always emitted, so the group is never empty even when every plan
            // list is empty. It names all company devices when forCompany is true, or only this
            // device otherwise.
            ErpSettingsDivider()
            PlanRow(if (forCompany) Icons.Default.Business else Icons.Default.Smartphone,
                "يُطبّق على", if (forCompany) "كل أجهزة الشركة" else "هذا الجهاز وحده")
        }
    }
    // ── خيار تهيئة الحسابات الذكية ─────────────────────
    if (accounts.isNotEmpty()) {
        item { Spacer(Modifier.height(8.dp)) }
        item {
            ErpSettingsGroup {
                ErpSettingsRow(
                    Icons.Default.AccountTree,
                    "أضف حسابات النشاط",
                    if (canEditChart)
                        "${accounts.count { it.status == PlannedAccount.Status.NEW }} حسابًا جديدًا، " +
                            "دون تغيير أي حساب قائم"
                    else "إضافة الحسابات لمن يملك صلاحية الإعدادات",
                    enabled = canEditChart,
                    trailing = {
                        Switch(checked = addAccounts && canEditChart, onCheckedChange = onAddAccounts,
                            enabled = canEditChart)
                    }
                )
                // Every planned account is listed whatever its status, so the user sees which ones
                // will be skipped as well as which will be added.
                accounts.forEach { acc ->
                    ErpSettingsDivider()
                    when (acc.status) {
                        PlannedAccount.Status.NEW -> ErpSettingsRow(
                            Icons.Default.AddCircleOutline,
                            "${acc.account?.code}  ${acc.pack.name}",
                            "تحت ${acc.parentName}")
                        // Accounts that already exist are drawn disabled and show the existing
                        // entry instead of a code.
                        PlannedAccount.Status.EXISTS -> ErpSettingsRow(
                            Icons.Default.CheckCircleOutline,
                            acc.pack.name, "موجود: ${acc.existing}",
                            enabled = false)
                        // Accounts with no suitable parent group are drawn disabled and name the
                        // pack's slot title.
                        PlannedAccount.Status.NO_PARENT -> ErpSettingsRow(
                            Icons.Default.ErrorOutline,
                            acc.pack.name,
                            "لا مجموعة مناسبة لـ«${acc.pack.slot.title}» في دليلك؛ لن يُضاف",
                            enabled = false)
                    }
                }
            }
        }
        item { Spacer(Modifier.height(8.dp)) }
    }
    item { ErpSettingsGroup { ErpSettingsDivider() } }

    // A non-null problem adds one error-coloured text item at the very end of the list.
    if (problem != null) item { Text(problem, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
}

/** سطر ملخص الخطة */
@Composable
private fun PlanRow(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, line: String) {
    // The icon, title and line are forwarded unchanged, so plan rows take the shared row's default
    // enabled state and have no trailing content.
    ErpSettingsRow(icon, title, line)
}
