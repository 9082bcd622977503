/*
 * Builds the completion screen for a chosen BusinessActivity as one scrolling list, from the
 * activity and the profile steps passed in. Data only flows inward: neither argument is changed,
 * and no state is kept beyond remembered click handlers. User actions leave through the two
 * callbacks. Tapping an activity setup step passes that step's route string to onOpenRoute, and
 * the button at the end calls onClose.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.BusinessActivity
import com.pelbevex.erp.data.BusinessProfile
import com.pelbevex.erp.data.SetupStep
import com.pelbevex.erp.feature.common.ErpSettingsDivider
import com.pelbevex.erp.feature.common.ErpSettingsGroup
import com.pelbevex.erp.feature.common.ErpSettingsRow

// Completion screen: a header with the activity's badge and title, the profile steps,
// the activity's setup steps and the close button.
@Composable
private fun ActivityDone(
    a: BusinessActivity,
    steps: List<BusinessProfile.Step>,
    onOpenRoute: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Each block below is its own lazy item, so the 10dp spacing falls between the header, the
    // groups, the button and the trailing spacer, not between rows inside a group.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The badge is a 72dp circle filled with the activity colour at 14% alpha, behind
                // a 44dp icon in the full colour, so both shades come from a.color.
                Box(
                    Modifier.size(72.dp).clip(CircleShape).background(a.color.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Default.CheckCircle, null, Modifier.size(44.dp), tint = a.color) }
                Spacer(Modifier.height(12.dp))
                Text(
                    "خُصّص التطبيق لـ«${a.title}»",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        }
        item {
            ErpSettingsGroup {
                // A divider goes only before rows after the first, so three steps give two
                // dividers. An empty list still draws the group, just with no rows.
                steps.forEachIndexed { i, s ->
                    if (i > 0) ErpSettingsDivider()
                    ErpSettingsRow(
                        Icons.Default.Check,
                        s.title,
                        s.note.takeIf { it.isNotBlank() },
                    )
                }
            }
        }
        // With no activity steps, both the section title and its group are skipped, so no heading
        // appears over an empty group.
        if (a.steps.isNotEmpty()) {
            item { ActivitySectionTitle("خطوات الإعداد لهذا النشاط") }
            item {
                ErpSettingsGroup {
                    a.steps.forEachIndexed { i, s ->
                        if (i > 0) ErpSettingsDivider()
                        ErpSettingsRow(
                            Icons.Default.TaskAlt,
                            s.title,
                            s.line,
                            onClick = remember(onOpenRoute, s) {
                                { onOpenRoute(s.route) }
                            },
                        )
                    }
                }
            }
        }
        item {
            OutlinedButton(
                onClick = onClose,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(25.dp),
            ) { Text("إغلاق", fontSize = 17.sp) }
        }
        // The trailing 40dp spacer keeps the close button clear of the list's bottom edge when
        // scrolled fully down.
        item { Spacer(Modifier.height(40.dp)) }
    }
}
