package com.pelbevex.erp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.pelbevex.stubs.backend.BackendServer
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B test -Dtest=StartErpApp`), not part of the test run: starts the
 * backend stand-in on loopback, lets Robolectric create PelbevexApplication and then MainActivity, points
 * the app at the stand-in by its saved server address, and saves the screen it shows to
 * target/erp-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartErpApp {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val server = BackendServer().start()
        try {
            val app = RuntimeEnvironment.getApplication() as PelbevexApplication
            runBlocking { app.graph.settings.setBaseUrl(server.erpBaseUrl) }
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File(System.getProperty("screen.out", "target/erp-screen.png"))
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("ERP screen saved to ${out.absolutePath}; backend stand-in was at ${server.erpBaseUrl}")
        } finally {
            server.stop()
        }
    }
}
