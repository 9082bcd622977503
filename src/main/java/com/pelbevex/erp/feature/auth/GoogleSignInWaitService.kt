/*
 * Keeps the app process in the foreground while waiting for an outside sign-in flow to finish, and
 * publishes whether that worked through a shared flow. Callers use start and stop in the
 * companion. onStartCommand builds a silent, ongoing notification, promotes the service to the
 * foreground, and sets foreground to true only if that succeeds. Every exit path resets the flag
 * to false: stop, a failed promotion, a timeout and onDestroy.
 */
package com.pelbevex.erp.feature.auth

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * خدمة أمامية قصيرة العمر تُبقي عملية التطبيق حية طوال انتظار تسجيل الدخول
 * بواسطة Google، مع إشعار صامت يفتح التطبيق عند الضغط عليه.
 */
class GoogleSignInWaitService : Service() {

    companion object {
        /**
         * This value is both the notification id and the PendingIntent request code. Repeated
         * starts therefore replace one notification and update one pending intent.
         */
        private const val NOTIFICATION_ID = 1871

        /**
         * يعكس ما إذا كان startForeground قد نجح فعلاً والخدمة تعمل في
         * الأمام؛ يعود إلى false عند الإيقاف أو الفشل أو إنهاء الخدمة.
         */
        val foreground = MutableStateFlow(false)

        fun start(context: Context) {
            // مُغلَّفة: قد يرفض النظام إقلاع خدمة الأمام، فيُتجاهل الفشل
            // بدل أن يُسقط التطبيق.
            runCatching {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, GoogleSignInWaitService::class.java),
                )
            }
        }

        fun stop(context: Context) {
            // The flag is cleared before stopService, so observers see false at once, even if
            // stopService throws and the error is swallowed. onDestroy clears it again later.
            foreground.value = false
            runCatching {
                context.stopService(Intent(context, GoogleSignInWaitService::class.java))
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channelId = "pelbevex_google_signin"
        // This runs on every start command. Creating a channel whose id already exists does not
        // add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(
                NotificationChannel(channelId, "تسجيل الدخول بواسطة Google", NotificationManager.IMPORTANCE_LOW),
            )
        }
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentTitle("PELBEVEX ERP")
            .setContentText("بانتظار إكمال تسجيل الدخول بواسطة Google…")
            .setOngoing(true)
            .setSilent(true)
            .apply {
                // If there is no launch intent, the notification is still posted but has no tap
                // action.
                val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                if (launchIntent != null) {
                    setContentIntent(
                        PendingIntent.getActivity(
                            this@GoogleSignInWaitService, NOTIFICATION_ID,
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        ),
                    )
                }
            }
            .build()
        // على Android 14+ يجب تحديد نوع الخدمة عند startForeground؛ نمرر
        // FOREGROUND_SERVICE_TYPE_SHORT_SERVICE، وعلى النسخ الأقدم صفراً.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
        } else {
            0
        }
        // Any exception thrown during promotion is caught, so result holds either success or the
        // thrown failure.
        val result = runCatching {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
        }
        // Only the success path sets true.
        if (result.isSuccess) foreground.value = true
        // فشل startForeground لا يُسقط التطبيق؛ نُعلِم المستدعين أن الخدمة
        // ليست في الأمام ونوقفها.
        if (result.exceptionOrNull() != null) {
            foreground.value = false
            stopSelf()
        }
        // لا يُعاد تشغيل الخدمة تلقائياً بعد أن يقتلها النظام.
        return START_NOT_STICKY
    }

    /**
     * This also covers stops that do not go through stop(), such as stopSelf after a failure or a
     * timeout.
     */
    override fun onDestroy() {
        foreground.value = false
        super.onDestroy()
    }

    /**
     * The system calls this when the short-service time limit runs out. stopSelf leads to
     * onDestroy, which clears the flag.
     */
    override fun onTimeout(startId: Int) {
        stopSelf()
    }
}
