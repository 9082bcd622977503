/*
 * Renders one attendance record from a JSON object as a row: an in/out icon, a weighted column
 * with the name, a meta line, flags and the face review, then the time and an optional selfie
 * button. Every field is read with opt calls, so a missing key gives an empty, default or absent
 * value instead of throwing. Apart from drawing, the only effect is on selfieState, which the
 * button sets to this record for the caller to act on.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Face
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.feature.purchases.PurchaseMuted
import com.pelbevex.erp.ui.theme.toned

import org.json.JSONObject

/** Body of one attendance row: direction icon, name, meta, flags and face review, time and a selfie button. */
@Composable
internal fun ColumnScope.AttendanceEntryContent(
    record: JSONObject,
    selfieState: MutableState<JSONObject?>
) {
    // Only the exact value "in" counts as check-in, so any other or missing type is drawn as
    // check-out.
    val isIn = record.optString("type") == "in"
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = if (isIn) Icons.AutoMirrored.Filled.Login else Icons.AutoMirrored.Filled.Logout,
            contentDescription = null,
            tint = toned(if (isIn) 4280110808L else 4279599165L)
        )
        Spacer(
            modifier = Modifier.width(10.dp)
        )
        Column(
            modifier = Modifier.weight(1.0f)
        ) {
            // Falls back to the employee number when the name is missing or blank; if both are
            // blank, the line is empty.
            val today = record.optString("name").ifBlank { record.optString("employeeNo") }
            Text(
                text = today,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            // A blank branch and a missing or negative distance are dropped, so a record with
            // neither shows only the direction word. A distance of 12.7 becomes "12 م" because
            // toInt truncates.
            val meta: String = listOfNotNull(
                if (isIn) "حضور" else "انصراف",
                record.optString("branch").takeIf { it.isNotBlank() },
                record.optDouble("distance", -1.0).takeIf { it >= 0.0 }?.let { "${it.toInt()} م" }).joinToString(separator = " • ")
            Text(
                text = meta,
                color = PurchaseMuted,
                fontSize = 12.sp
            )
            // An empty flags array is treated like a missing one, so no empty flags line is drawn.
            val flags = record.optJSONArray("flags")?.takeIf { flags ->
                flags.length() > 0
            }
            if (flags != null) {
                Text(
                    text = (0 until flags.length()).joinToString(separator = " • ") { flags.optString(it) },
                    color = toned(4290007817L),
                    fontSize = 12.sp
                )
            }
            // Face check result, shown only when the server reviewed the selfie
            when (record.optString("review")) {
                "match" -> Text(
                    text = "الوجه مطابق",
                    color = toned(4279599165L),
                    fontSize = 12.sp
                )

                "mismatch" -> Text(
                    text = "الوجه لا يطابق",
                    color = toned(4289995544L),
                    fontSize = 12.sp
                )
            }
        }
        val local = record.optString("local")
        // Keeps the text after the first space, so "X 09:15" shows "09:15"; a value with no space
        // is shown whole.
        val time = local.substringAfter(' ')
        Text(
            text = time,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The button appears only when the record marks a selfie as present, and tapping it stores
        // this record in selfieState.
        if (record.optBoolean("selfie")) {
            IconButton(
                onClick = { selfieState.value = record }
            ) {
                Icon(
                    imageVector = Icons.Filled.Face,
                    contentDescription = null
                )
            }
        }
    }
}
