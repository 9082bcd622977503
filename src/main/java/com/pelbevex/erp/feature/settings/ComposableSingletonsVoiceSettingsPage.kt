/*
 * Holds two fixed composable lambdas for the voice settings page: a check icon and a centred
 * header that stacks VoicePrint, a gap and two lines of text. Colours come from MaterialTheme at
 * composition, so both follow theme changes.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsOfVoiceSettingsPage {

    /**
     * A null contentDescription makes accessibility services skip the icon, so its meaning must
     * come from nearby text.
     */
    internal val checkIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Although it runs in the caller's ColumnScope, it lays out its own full-width Column, so the
     * header centres whatever the caller's alignment.
     */
    internal val voicePrintHeader: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            VoicePrint()
            Spacer(Modifier.height(14.dp))
            Text(
                text = "بصمة صوت PELBEVEX",
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )
            // The smaller size and onSurfaceVariant colour make this line read as secondary to the
            // bold title.
            Text(
                text = "يسمعك ويفهم طلبك، ويرد عليك في المساعد",
                fontSize = 13.5.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
