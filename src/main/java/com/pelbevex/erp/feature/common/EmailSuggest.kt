/*
 * Shows a caller-supplied input field with a dropdown of email suggestions under it. Suggestions
 * come from EmailDomains.suggest and are recomputed only when value or company changes. The
 * closedFor state records the value at which the menu was dismissed or used, so the menu stays
 * hidden until the value changes. Picking an entry passes the full address to onPick.
 */
package com.pelbevex.erp.feature.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.window.PopupProperties

/** ช่องอีเมลพร้อมรายการคำแนะนำแบบป๊อปอัป
 *  สถานะปิดเก็บต่อค่าที่พิมพ์ จึงพิมพ์ต่อแล้วรายการกลับมาแสดงได้ ·
 *  localOnly = ส่งต่อให้ EmailDomains.suggest และเมื่อเลือกแล้วปิดไว้เฉพาะค่าที่พิมพ์อยู่ */
@Composable
fun EmailSuggestBox(
    value: String,
    company: String,
    onPick: (String) -> Unit,
    localOnly: Boolean = false,
    field: @Composable () -> Unit
) {
    // Null means the menu was never closed, so it shows whenever suggestions exist; dismissing at
    // "ann@g" stores "ann@g", and typing "ann@gm" brings the menu back.
    var closedFor by remember { mutableStateOf<String?>(null) }
    // จำผลคำแนะนำไว้ตามค่าที่พิมพ์และบริษัท
    val list = remember(value, company) { EmailDomains.suggest(value, company, localOnly) }
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        field()
        // ป๊อปอัปไม่ดึงโฟกัสจากช่องพิมพ์ · กว้าง 90% ของช่อง
        DropdownMenu(
            expanded = list.isNotEmpty() && closedFor != value,
            onDismissRequest = { closedFor = value },
            modifier = Modifier.fillMaxWidth(0.9f),
            properties = PopupProperties(focusable = false),
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            list.forEach { full ->
                val at = full.indexOf('@')
                DropdownMenuItem(
                    text = { Text(buildAnnotatedString { append(full.substring(0, at)); withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(full.substring(at)) } }) },
                    onClick = { closedFor = if (localOnly) value else full; onPick(full) },
                    leadingIcon = { Icon(Icons.Outlined.Email, contentDescription = null) }
                )
            }
        }
    }
}
