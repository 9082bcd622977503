/*
 * Serves a 40×30 PNG, generated in the JVM, from a JDK HttpServer on loopback and counts the
 * requests it receives. StoreImageCache loads the URL twice: once while the server runs, and again
 * after the server has stopped, asking for a different maxSidePx. The test passes when there was
 * exactly one request, the first image is 40 px wide and the second load still returns a bitmap.
 */
package com.pelbevex.storefront.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The image cache that product thumbnails go through: one download, then the device copy. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StoreImageCacheTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun imageIsDownloadedOnceThenReadFromTheDevice() = runBlocking {
        // ImageIO encodes the PNG bytes without Android, so the server has real image data to
        // send.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        var hits = 0
        // Port 0 binds a free port, and a backlog of 0 uses the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/p1.png") { exchange ->
                hits++
                exchange.sendResponseHeaders(200, png.size.toLong())
                exchange.responseBody.use { it.write(png) }
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/p1.png"
        val first = StoreImageCache.load(context, url)
        // Stops at once. From here on no network fetch can succeed, so the second load must come
        // from the device.
        server.stop(0)
        // Another size is not in memory, so it is decoded from the file the first load saved.
        val offline = StoreImageCache.load(context, url, maxSidePx = 200)
        assertEquals(40, first?.width)
        assertNotNull(offline)
        // A single hit shows that the second load never went back to the server.
        assertEquals(1, hits)
    }
}
