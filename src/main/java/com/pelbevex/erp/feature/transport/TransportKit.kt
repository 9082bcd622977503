/*
 * The transport pages' shared pieces: the status colours, a summary row (icon, title, detail and
 * trailing actions), the alert time, amounts with their currency, and the actions of a trip
 * alert (call the driver, open the place on a map).
 */
package com.pelbevex.erp.feature.transport

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import org.json.JSONObject

/**
 * Status colours for the transport pages, used as icon tints and the like.
 */
internal val Ok = Color(0xFF15803D)
internal val Warn = Color(0xFFB45309)
internal val Bad = Color(0xFFB42318)
/**
 * Getters, so these always read the current purchase-page colours rather than a copy taken at
 * load.
 */
internal val Ink get() = purchaseInk
internal val Muted get() = purchaseMuted

/**
 * The text column takes the free width, so the trailing content sits at the row's end. `trailing`
 * runs in RowScope and may use weight or alignment.
 */
@Composable
internal fun Row2(icon: ImageVector, tint: Color, title: String, detail: String, trailing: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = tint)
        Column(Modifier.weight(1f)) {
            Text(title, color = Ink, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Text(detail, color = Muted, fontSize = 12.sp)
        }
        trailing()
    }
}

/** "yyyy-MM-dd HH:mm" of a server time stamp. */
internal fun whenOf(at: String): String = at.take(16).replace('T', ' ')

/**
 * A blank currency falls back to "ر.س". Example: money(1500.0, "") gives pMoney(1500.0) followed
 * by "ر.س".
 */
internal fun money(amount: Double, currency: String): String = "${pMoney(amount)} ${currency.ifBlank { "ر.س" }}"

@Composable
internal fun TripActions(alert: JSONObject, row: RowScope, context: Context) {
    // driverPhone is preferred, and phone is used when driverPhone is missing or blank.
    val phone = alert.optString("driverPhone").ifBlank { alert.optString("phone") }
    // ACTION_DIAL opens the dialer with the number filled in but does not place the call. NEW_TASK
    // lets the start succeed from a context that is not an activity.
    if (phone.isNotBlank()) IconButton(onClick = {
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }) { Icon(Icons.Default.Call, "اتصال بالسائق") }
    // Shown only when both keys exist. A value that is not a number is read by optDouble as NaN
    // and still goes into the geo URI.
    if (alert.has("lat") && alert.has("lng")) IconButton(onClick = {
        val geo = Uri.parse("geo:${alert.optDouble("lat")},${alert.optDouble("lng")}")
        context.startActivity(Intent(Intent.ACTION_VIEW, geo).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }) { Icon(Icons.Default.Map, "الموقع") }
}
