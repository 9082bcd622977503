/*
 * Seeds BackendServer's "stores" and "sync" areas before starting it, so the first request already
 * finds the data. It then writes the tenant, slug and URL into the activity's SharedPreferences,
 * builds the activity, and runs the main looper so that network replies posted back can reach the
 * screen. Finally it draws the decor view into a bitmap and writes it out as a PNG. The server is
 * stopped in a finally block, so a failed capture still releases its port.
 */
package com.pelbevex.storefront

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.pelbevex.stubs.backend.BackendServer
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's storefront start command (`mvn -B test -Dtest=StartStorefront`), not part of the test
 * run: starts the backend stand-in on loopback with one activated store (tenant "demo", three
 * products, as the ERP's activation and product sync would leave it), opens StorefrontActivity
 * pointed at it by its settings, and saves the screen it shows to target/storefront-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class, qualifiers = "w411dp-h891dp-xxhdpi")
class StartStorefront {
    @Test
    fun start() {
        val server = BackendServer()
        val ops = JSONArray()
        // Each triple becomes one Product Upsert operation at entityVersion 1, with its payload
        // serialized to a string under payloadJson and a quantity of 20.
        listOf(Triple("D1", "قهوة عربية", 35.0), Triple("D2", "شاي أخضر", 18.0), Triple("D3", "تمر سكري", 42.0)).forEach { (code, name, price) ->
            val payload = JSONObject().put("code", code).put("arabicName", name).put("retailPrice", price).put("quantity", 20.0).put("mainCategory", "منتجات")
            ops.put(JSONObject().put("entityType", "Product").put("entityId", code).put("entityVersion", 1).put("operationType", "Upsert").put("payloadJson", payload.toString()))
        }
        server.area("stores").put("demo", JSONObject().put("tenantId", "demo").put("activated", true)
            .put("settings", JSONObject().put("slug", "demo").put("storeName", "متجر العرض").put("published", true)))
        // The sync area for "demo" holds version 1 with the three operations built above.
        server.area("sync").put("demo", JSONObject().put("version", 1).put("ops", ops))
        server.start()
        try {
            // commit writes synchronously, so the values are saved before the activity is built.
            // The Intent passed below carries no extras.
            RuntimeEnvironment.getApplication().getSharedPreferences(StorefrontActivity.SETTINGS, 0).edit()
                .putString(StorefrontActivity.TENANT_ID, "demo").putString(StorefrontActivity.STORE_SLUG, "demo")
                .putString(StorefrontActivity.API_URL, server.storeBaseUrl).commit()
            // setup runs the activity through create, start and resume.
            val activity = Robolectric.buildActivity(StorefrontActivity::class.java, Intent()).setup().get()
            // Runs 50 rounds: each moves the main looper 100 ms, about 5 s of looper time in
            // total, and sleeps 20 ms of real time, about 1 s in total, so that background work
            // can post its results for the next round to run.
            repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
            val view = activity.window.decorView
            // The size comes from the laid-out decor view, which the qualifiers fix at a 411×891
            // dp screen at xxhdpi density.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The system property screen.out overrides the path. A relative path resolves against
            // the working directory.
            val out = File(System.getProperty("screen.out", "target/storefront-screen.png"))
            // PNG is lossless, so the quality argument of 100 has no effect.
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Storefront screen saved to ${out.absolutePath}; backend stand-in was at ${server.storeBaseUrl}")
        } finally {
            server.stop()
        }
    }
}
