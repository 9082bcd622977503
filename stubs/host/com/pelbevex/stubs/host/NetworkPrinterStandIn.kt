/*
 * Device stand-in (stubs/host): a network receipt printer. A thermal printer listens on TCP port
 * 9100 and prints the raw ESC/POS bytes each connection sends; this one listens on a loopback port
 * and keeps the bytes of each connection as one print job, for a test to read.
 */
package com.pelbevex.stubs.host

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class NetworkPrinterStandIn : AutoCloseable {
    private val server = ServerSocket(0, 16, InetAddress.getLoopbackAddress())
    private val jobs = LinkedBlockingQueue<ByteArray>()
    val address: String = server.inetAddress.hostAddress
    val port: Int = server.localPort

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) runCatching { server.accept().use { jobs.add(it.getInputStream().readBytes()) } }
        }
    }

    /** The bytes of the next print job, waiting up to ten seconds for it. */
    fun nextJob(): ByteArray = jobs.poll(10, TimeUnit.SECONDS) ?: error("no print job reached the printer")

    override fun close() = server.close()
}
