/*
 * Builds the settings screen for the setup flow and for choosing the business activity, and
 * drawing pulls in no data of its own: everything comes from the parameters and from
 * BusinessProfile.activities. Each row only reports a tap through a callback: step rows pass their
 * route, activity rows pass the activity, and the undo path ends in onUndo. The only local state
 * is the flag that controls the confirmation dialog. ActivityBadge draws the coloured icon tile
 * placed before each activity row.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.BusinessActivity
import com.pelbevex.erp.data.BusinessProfile
import com.pelbevex.erp.data.SetupStep
import com.pelbevex.erp.feature.common.ErpSettingsDivider
import com.pelbevex.erp.feature.common.ErpSettingsGroup
import com.pelbevex.erp.feature.common.ErpSettingsRow

// Lists the setup steps and the business activities; the current activity is marked
// with a check, the others with an arrow. Undoing the setup asks for confirmation first.
@Composable
fun ActivityList(
    now: BusinessActivity?,
    steps: List<SetupStep>,
    onPick: (BusinessActivity) -> Unit,
    onOpenRoute: (String) -> Unit,
    onUndo: () -> Unit,
) {
    // Held with remember rather than rememberSaveable, so an open dialog stays open across
    // recompositions but closes if the composable leaves the composition.
    var undoing by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth()) {
        ErpSettingsGroup {
            // Steps are shown in list order, and each row passes only its route string. With an
            // empty list, the undo row is the only entry in this group.
            steps.forEach { s ->
                ErpSettingsRow(
                    title = s.title,
                    icon = null,
                    onClick = { onOpenRoute(s.route) },
                )
            }
            // Tapping this row only raises the flag; onUndo runs later, from the dialog's confirm
            // button.
            ErpSettingsRow(
                title = "التراجع عن الإعداد",
                icon = null,
                onClick = { undoing = true },
            )
        }

        // Business activity picker
        ErpSettingsGroup {
            // A divider goes before every activity except the first, so three activities get two
            // dividers.
            BusinessProfile.activities.forEachIndexed { index, activity ->
                if (index > 0) ErpSettingsDivider()
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The badge sits outside ErpSettingsRow, so tapping it does not trigger
                    // onPick.
                    ActivityBadge(activity, 36)
                    // A weight of 1f gives the row all the width left after the 36 dp badge and
                    // the 14 dp start padding.
                    Box(Modifier.weight(1f)) {
                        ErpSettingsRow(
                            title = activity.title,
                            subtitle = activity.line,
                            icon = null,
                            onClick = { onPick(activity) },
                            trailing = {
                                if (now?.key == activity.key) {
                                    // The match is made on key, not on object identity. When now
                                    // is null, every activity shows the arrow instead.
                                    Icon(
                                        Icons.Default.CheckCircle,
                                        contentDescription = null,
                                        tint = activity.color,
                                    )
                                } else {
                                    Icon(
                                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    // The dialog sits outside the Column. Dismissing it or pressing cancel only clears the flag,
    // while confirm clears the flag before calling onUndo.
    if (undoing) {
        AlertDialog(
            onDismissRequest = { undoing = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        undoing = false
                        onUndo()
                    },
                ) { Text("تراجع") }
            },
            dismissButton = {
                TextButton(onClick = { undoing = false }) { Text("إلغاء") }
            },
        )
    }
}

/**
 * Draws a rounded card tinted with the activity colour at 16% alpha, with the icon centred inside.
 * The icon stays 22 dp at any size, so at 36 it has 7 dp of margin on each side.
 */
@Composable
private fun ActivityBadge(activity: BusinessActivity, size: Int) {
    val activityTitle = activity.title

    ElevatedCard(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.elevatedCardColors(
            containerColor = activity.color.copy(alpha = 0.16f)
        ),
        modifier = Modifier.size(size.dp),
    ) {
        Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // This icon carries the activity title as its description, while the trailing check
            // and arrow icons have none.
            Icon(
                activity.icon,
                contentDescription = activityTitle,
                tint = activity.color,
                modifier = Modifier.size(22.dp),
            )
        }
    }
}
