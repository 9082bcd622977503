/*
 * Renders one entry of a message log card from a JSON object: a schedule icon, a text column with
 * the name and a summary line, and a cancel button. Fields are read with optString, so missing
 * keys give empty text rather than exceptions. The button only reports the entry's id to the
 * caller's onCancel, which does the cancelling.
 */
package com.pelbevex.erp.feature.messaging

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.ui.theme.toned

import org.json.JSONObject

/**
 * The ColumnScope receiver means this can only be placed inside a Column.
 */
@Composable
private fun ColumnScope.LogTabCardContent(q: JSONObject, onCancel: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Default.Schedule,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = toned(0xFF2563EB)
        )
        Spacer(modifier = Modifier.width(10.dp))

        // weight(1f) gives the text the leftover width, so the button stays at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(q.optString("name"), fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 1)
            // A blank ruleName falls back to a fixed label.
            val ruleName = q.optString("ruleName").ifBlank { "رسالة يدوية" }
            val toName = q.optString("to")
            // A blank or literal "null" error is treated as no error
            val errMsg = q.optString("lastError").let { if (it.isBlank() || it == "null") null else it }
            // Joins rule, recipient and any error with bullets, e.g. "R • X • timeout", capped at
            // two lines.
            Text(
                "$ruleName • $toName${if (errMsg != null) " • $errMsg" else ""}",
                color = purchaseMuted,
                fontSize = 11.5.sp,
                maxLines = 2
            )
        }

        // A missing id reaches onCancel as an empty string.
        TextButton(onClick = { onCancel(q.optString("id")) }) {
            Text("إلغاء", color = Color.Red, fontWeight = FontWeight.Bold, fontSize = 12.sp)
        }
    }
}
