/*
 * Drives AppUpdates and AppInstaller under Robolectric, with a StandIn backend that is stopped
 * after each test. One test posts a release, fires AppUpdatesReceiver, and polls the shared
 * AppUpdates preferences until the release id is stored. Another builds an update from a server
 * JSON record and checks that AppUpdates.record posts a notification only the first time. The last
 * starts an install and waits for AppInstaller's failed, progress and reasons flows to settle.
 */
package com.pelbevex.erp.feature.apps

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.pelbevex.erp.PelbevexApplication
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Installing a company app through the server, and the background update check. */
@RunWith(RobolectricTestRunner::class)
class CompanyAppsJobTest {
    private val standIn = StandIn()
    private val app = RuntimeEnvironment.getApplication() as PelbevexApplication

    @After fun stop() = standIn.stop()

    @Test
    fun alarmFollowsANewReleaseAndChecksTheApps() {
        standIn.signUp("owner@mail.example")
        // The server returns this release id, and the receiver is expected to save it under the
        // "release" preference.
        val id = runBlocking { app.graph.apiClient.post("/api/v1/apps/release", JSONObject()).body.getString("id") }
        app.sendBroadcast(Intent(app, AppUpdatesReceiver::class.java))
        val deadline = System.currentTimeMillis() + 15_000
        // The work happens off the test thread. The loop idles the main looper and sleeps until
        // the id lands or 15 seconds pass, so a timeout shows up as the assertion below failing.
        while (AppUpdates.prefs(app).getString("release", "") != id && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
        assertEquals(id, AppUpdates.prefs(app).getString("release", ""))
        // checkedAt defaults to 0 here, so a positive value shows that a check actually ran.
        assertTrue(AppUpdates.prefs(app).getLong("checkedAt", 0) > 0)
        // The stand-in builds no app, so nothing is offered.
        assertTrue(AppUpdates.available.value.isEmpty())
    }

    @Test
    fun aReadyNewerBuildIsAnnouncedOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // This is the package's own installed versionCode; the served build is set one above it so
        // that it counts as newer.
        val installed = AppUpdates.installedCode(app, app.packageName)!!
        val served = JSONObject().put("status", "ready").put("versionCode", installed + 1).put("versionName", "2.5.14")
        // put mutates the same JSONObject, so status is switched to "building" here and back to
        // "ready" on the next line. A building status yields no update.
        assertEquals(null, AppUpdates.fromServer(app, AppUpdates.ERP, "ERP", app.packageName, served.put("status", "building")))
        val update = AppUpdates.fromServer(app, AppUpdates.ERP, "ERP", app.packageName, served.put("status", "ready"))!!
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // The first record posts a single notification whose text holds the version name.
        // Recording the same update again after cancelAll posts nothing.
        AppUpdates.record(app, AppUpdates.ERP, update)
        assertTrue(shadowOf(nm).allNotifications.single().extras.getCharSequence("android.text")!!.contains("2.5.14"))
        nm.cancelAll()
        AppUpdates.record(app, AppUpdates.ERP, update)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    @Test
    fun installStopsWithTheServersReasonWhileItBuildsNoApp() {
        standIn.signUp("owner@acme.example")
        AppInstaller.start(app, app.graph, ServerApps.TRANSPORT)
        val deadline = System.currentTimeMillis() + 15_000
        // Waits until "transport" is in failed and no longer in progress, capped at 15 seconds.
        while (("transport" !in AppInstaller.failed.value || "transport" in AppInstaller.progress.value) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("خادم التطوير المحلي لا يبني التطبيقات (transport).", AppInstaller.reasons.value["transport"])
    }
}
