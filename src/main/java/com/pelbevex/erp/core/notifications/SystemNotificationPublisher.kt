/*
 * Posts operational alerts as system notifications on one channel. canPost tells whether the app
 * may post (the runtime permission from Android 13 on, and notifications not turned off); publish
 * shows one notification per alert, keyed by the alert id, and tapping it opens MainActivity (its
 * "open" extra takes only "afya", "about" and "apps", so an alert's route key is not passed on).
 */
package com.pelbevex.erp.core.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.pelbevex.erp.MainActivity
import com.pelbevex.erp.R
import com.pelbevex.erp.data.AlertSeverity
import com.pelbevex.erp.data.OperationalAlert

class SystemNotificationPublisher(private val context: Context) {
    fun canPost(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun publish(alerts: List<OperationalAlert>) {
        if (alerts.isEmpty() || !canPost()) return
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager?.getNotificationChannel(CHANNEL_ID) == null) {
            manager?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "تنبيهات التشغيل", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        val compat = NotificationManagerCompat.from(context)
        alerts.forEach { alert ->
            val id = alert.id.hashCode()
            val open = PendingIntent.getActivity(
                context, id,
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.pelbevex_notification)
                .setContentTitle(alert.title)
                .setContentText(alert.message.lineSequence().firstOrNull().orEmpty())
                .setStyle(NotificationCompat.BigTextStyle().bigText(alert.message))
                .setPriority(
                    if (alert.severity == AlertSeverity.CRITICAL) NotificationCompat.PRIORITY_HIGH
                    else NotificationCompat.PRIORITY_DEFAULT,
                )
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            runCatching { compat.notify(alert.id, id, notification) }
        }
    }

    private companion object {
        const val CHANNEL_ID = "pelbevex_operational_alerts"
    }
}
