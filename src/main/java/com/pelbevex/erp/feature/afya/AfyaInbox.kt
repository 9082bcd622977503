/*
 * Fetches the clinic inbox from the API and turns alerts, messages and appointment requests
 * missing from the previous fetch into at most three grouped system notifications. It also runs
 * that fetch on a repeating alarm. check does the work: it reads a back-off deadline and the seen
 * keys from SharedPreferences, calls the API, filters each list, posts through notify, then
 * overwrites the seen keys. schedule arms an alarm aimed at AfyaInboxReceiver, and soon runs check
 * on a background scope; both may be called repeatedly. OPEN is the extra value that a
 * notification tap carries back to MainActivity.
 */
package com.pelbevex.erp.feature.afya

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.pelbevex.erp.MainActivity
import com.pelbevex.erp.R
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.network.ApiException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Polls the clinic inbox (patient alerts, messages and appointment requests)
 * and posts new items as system notifications. Best-effort: failures are
 * swallowed.
 */
object AfyaInbox {
    /**
     * Each category gets its own channel ID, so the user can mute each one separately; notify
     * creates the channels on first use.
     */
    private const val ALERTS = "afya_clinic_alerts"
    private const val MESSAGES = "afya_clinic_messages"
    private const val APPOINTMENTS = "afya_clinic_appointments"
    const val OPEN = "afya"
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later calls to soon
     * still run; IO suits the network and disk work in check.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Request flag for opening the Afya screen. */
    val openRequest = MutableStateFlow(false)

    /**
     * One private prefs file holds two keys: refusedUntil, in epoch millis, and seen, a set of
     * prefixed IDs.
     */
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("afya_inbox", Context.MODE_PRIVATE)

    /** Pulls once and posts notifications for inbox items not seen before. */
    suspend fun check(c: Context, graph: AppGraph) {
        val sp = prefs(c)
        // Back off after a permission refusal so we don't hammer the API
        // from the background every 15 minutes.
        if (System.currentTimeMillis() < sp.getLong("refusedUntil", 0L)) return
        // Any failure ends the check silently. Only a 401 or 403 ApiException also sets a deadline
        // of now plus 86,400,000 ms; other errors simply retry on the next alarm.
        val inbox = runCatching {
            graph.apiClient.get("/api/v1/afya/inbox").body
        }.getOrElse { err ->
            if (err is ApiException &&
                err.statusCode in setOf(401, 403)
            ) {
                sp.edit().putLong(
                    "refusedUntil",
                    System.currentTimeMillis() + 24L * 3600_000L,
                ).apply()
            }
            return
        }

        // Keys carry the prefixes a:, m: and v:, so an alert and a message with the same id stay
        // distinct.
        val seen = sp.getStringSet("seen", emptySet()) ?: emptySet()
        val alerts = checkList(inbox, "alerts").filter { "a:${it.optString("id")}" !in seen }
        val messages = checkList(inbox, "messages").filter { "m:${it.optString("id")}" !in seen }

        if (alerts.isNotEmpty()) {
            // One alert gets a title naming the patient, marked by whether kind is sos. Several
            // alerts get a count title, so three alerts give a title starting with 3.
            val title = if (alerts.size == 1) {
                val kind = if (alerts[0].optString("kind") == "sos") "طوارئ" else "قراءة حرجة"
                "$kind: ${alerts[0].optString("name")}"
            } else "${alerts.size} تنبيهات حرجة من المرضى"
            val body = alerts.joinToString("\n") {
                "${it.optString("name")}: ${it.optString("text")}"
            }
            // Each category has a fixed notification id, so a later batch replaces the earlier
            // notification instead of stacking.
            notify(c, ALERTS, 2347, "تنبيهات المرضى", NotificationManager.IMPORTANCE_HIGH, title, body)
        }
        if (messages.isNotEmpty()) {
            val title = if (messages.size == 1)
                "رسالة من ${messages[0].optString("name")}"
            else "${messages.size} رسائل من المرضى"
            val body = messages.joinToString("\n") {
                "${it.optString("name")}: ${it.optString("text")}"
            }
            notify(c, MESSAGES, 2348, "رسائل المرضى", NotificationManager.IMPORTANCE_DEFAULT, title, body)
        }

        // Patient visit requests; the `at` time is shown via visitTime.
        val appointments = checkList(inbox, "appointments").filter { "v:${it.optString("id")}" !in seen }
        if (appointments.isNotEmpty()) {
            val title = if (appointments.size == 1)
                "طلب موعد من ${appointments[0].optString("name")}"
            else "${appointments.size} طلبات مواعيد من المرضى"
            val body = appointments.joinToString("\n") {
                "${it.optString("name")}: ${visitTime(it.optString("at"))} ${it.optString("reason")}".trim()
            }
            notify(c, APPOINTMENTS, 2349, "طلبات المواعيد", NotificationManager.IMPORTANCE_DEFAULT, title, body)
        }

        // Everything in the inbox is now processed — remember it all so later
        // checks don't re-notify these.
        val allIds = (checkList(inbox, "alerts").map { "a:${it.optString("id")}" } +
                checkList(inbox, "messages").map { "m:${it.optString("id")}" } +
                checkList(inbox, "appointments").map { "v:${it.optString("id")}" }).toSet()
        // The stored set is replaced, not merged: it holds exactly the keys in this response. An
        // item that leaves the inbox and later returns will notify again. A successful fetch also
        // clears any back-off.
        sp.edit().putStringSet("seen", allIds).remove("refusedUntil").apply()
    }

    /**
     * A missing or non-array key yields an empty list. Entries that are not JSON objects are
     * skipped, so [obj, 5, obj] gives two items.
     */
    private fun checkList(inbox: JSONObject, key: String): List<JSONObject> {
        val arr = inbox.optJSONArray(key) ?: return emptyList()
        return buildList { for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(it) } }
    }

    private fun notify(
        c: Context, channel: String, id: Int, channelName: String, importance: Int,
        title: String, body: String,
    ) {
        // From Android 13 on, posting needs the runtime permission; without it this returns and
        // nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        runCatching {
            val ntm = c.getSystemService(NotificationManager::class.java)
            // Channels exist only from Android 8 on. An existing channel is left as it is, so
            // settings the user changed on it are kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                ntm?.getNotificationChannel(channel) == null
            ) {
                ntm?.createNotificationChannel(
                    NotificationChannel(channel, channelName, importance),
                )
            }
            // The request code equals the notification id, so each category has its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras, and SINGLE_TOP with
            // CLEAR_TOP reuses a running MainActivity, which then receives the open extra.
            val open = PendingIntent.getActivity(
                c, id,
                Intent(c, MainActivity::class.java)
                    .putExtra("open", OPEN)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // The collapsed view shows only the first line of the body, and BigTextStyle shows
            // every line when expanded. Priority mirrors channel importance for devices older than
            // Android 8.
            NotificationManagerCompat.from(c).notify(
                id,
                NotificationCompat.Builder(c, channel)
                    .setSmallIcon(R.drawable.pelbevex_notification)
                    .setContentTitle(title)
                    .setContentText(body.lineSequence().first())
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setPriority(
                        if (importance == NotificationManager.IMPORTANCE_HIGH)
                            NotificationCompat.PRIORITY_HIGH
                        else NotificationCompat.PRIORITY_DEFAULT,
                    )
                    .setAutoCancel(true)
                    .setContentIntent(open)
                    .build(),
            )
        }
    }

    /** Schedules the periodic background check. */
    fun schedule(c: Context) {
        runCatching {
            val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The request code and intent are the same on every call, so the PendingIntent matches
            // and AlarmManager replaces the existing alarm rather than adding a second one.
            val pi = PendingIntent.getBroadcast(
                c, 2347,
                Intent(c, AfyaInboxReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // The first alarm fires about 15 minutes from now, then roughly every 15 minutes. The
            // inexact timing lets the system batch alarms, and the WAKEUP type fires even while
            // the device sleeps.
            am.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 15 * 60_000L,
                15 * 60_000L,
                pi,
            )
        }
    }

    /** Fire-and-forget check. */
    fun soon(c: Context, graph: AppGraph) {
        // Passing the application context keeps the coroutine from holding an Activity alive.
        // runCatching stops any exception from reaching the scope.
        val app = c.applicationContext
        scope.launch { runCatching { check(app, graph) } }
    }
}
