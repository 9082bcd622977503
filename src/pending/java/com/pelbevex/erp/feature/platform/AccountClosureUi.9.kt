/*
 * Builds the parts of a dialog that schedules a company for deletion: a title naming the company,
 * a cancel button and a scrolling body of warnings, delay chips and a reason picker. The open
 * dialog, the chosen delay in days and the reason are MutableState values owned by the caller, so
 * these composables only read and write them.
 */
package com.pelbevex.erp.feature.platform

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun DismissDialogButton(dialog: MutableState<String>) {
    // Only an empty string is written on dismissal, so the chosen days and reason keep their
    // values.
    TextButton(onClick = { dialog.value = "" }) { Text("إلغاء") }
}

@Composable
private fun DeletionScheduleTitle(company: String) {
    Text("جدولة حذف $company")
}

@Composable
private fun DeletionOptions(days: MutableState<Int>, reason: MutableState<String>) {
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The tint is a raw ARGB value; the last one keeps Consequence's default.
        Consequence(Icons.Default.Logout, "يتوقف الحساب الآن وتُسجّل أجهزته خروجها.", 0xFFB91C1C)
        Consequence(Icons.Default.DeleteForever, "في الموعد تُحذف نهائيًا مع مستخدميها وبياناتها وقاعدة بياناتها.", 0xFFB91C1C)
        Consequence(Icons.Default.Restore, "يمكن إعادة فتحها قبل الموعد فيُلغى الحذف.")
        Text("الحذف بعد", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            for (d in listOf(7, 30, 90)) {
                // A chip is selected only when days equals it exactly; a starting value of 14
                // leaves no chip selected until one is tapped.
                FilterChip(selected = days.value == d, onClick = { days.value = d }, label = { Text("$d يومًا") })
            }
        }
        // Each pick overwrites the shared reason, so the last one wins.
        ReasonPicker(
            onReason = { r -> reason.value = r }
        )
    }
}
