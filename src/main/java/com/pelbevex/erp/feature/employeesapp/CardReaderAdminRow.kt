/*
 * Draws one reader-log row from a JSON object: a green check or red cancel icon by validity, the
 * employee number and reason, then a short muted timestamp. Missing string fields read as empty
 * text, so the row still draws.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.ui.theme.toned
import org.json.JSONObject

@Composable
internal fun ColumnScope.CardReaderAdminRow(c: JSONObject) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // optBoolean gives false when "valid" is absent, so an entry without it shows the red
        // cancel icon. The same test picks the tint.
        Icon(
            if (c.optBoolean("valid")) Icons.Default.CheckCircle else Icons.Default.Cancel,
            null,
            modifier = Modifier.size(18.dp),
            tint = if (c.optBoolean("valid")) 0xFF15803D.toned() else 0xFFB42318.toned(),
        )
        Spacer(Modifier.width(8.dp))
        // The weight lets this text take the width left over, so the timestamp stays pinned to the
        // end of the row.
        Text(
            "${c.optString("employeeNo")} • ${c.optString("reason")}",
            modifier = Modifier.weight(1f),
            fontSize = 13.sp,
        )
        // Keeps at most 16 characters and turns each 'T' into a space, so an ISO-style date-time
        // shows only up to the minutes.
        Text(
            c.optString("at").take(16).replace('T', ' '),
            color = purchaseMuted,
            fontSize = 11.5.sp,
        )
    }
}
