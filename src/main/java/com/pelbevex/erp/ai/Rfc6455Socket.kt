/*
 * A text-frame websocket (RFC 6455) for PelbevexVoiceCoreSession. connect blocks until the opening
 * handshake succeeds or fails; each text frame the server sends goes to onText, and onClosed runs
 * once when the socket closes or fails (with the failure, or null on a clean close). The protocol
 * itself is OkHttp's websocket client.
 */
package com.pelbevex.erp.ai

import java.io.IOException
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class Rfc6455Socket private constructor() {
    private val open = AtomicBoolean(false)
    private val closedReported = AtomicBoolean(false)
    @Volatile private var webSocket: WebSocket? = null

    fun isOpen(): Boolean = open.get()

    fun sendText(text: String) {
        val ws = webSocket
        if (!open.get() || ws == null || !ws.send(text)) throw IOException("websocket is not open")
    }

    fun close() {
        open.set(false)
        webSocket?.close(1000, null)
    }

    companion object {
        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).pingInterval(20, TimeUnit.SECONDS).build()
        }

        fun connect(
            uri: URI,
            headers: Map<String, String>,
            onText: (String) -> Unit,
            onClosed: (Throwable?) -> Unit,
            timeoutMs: Long = 10_000,
        ): Rfc6455Socket {
            val socket = Rfc6455Socket()
            val handshake = CountDownLatch(1)
            var failure: Throwable? = null
            // OkHttp takes http(s) URLs for the upgrade request; ws:// and wss:// map onto them.
            val url = uri.toString().replaceFirst(Regex("^ws", RegexOption.IGNORE_CASE), "http")
            val request = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
            fun reportClosed(cause: Throwable?) {
                socket.open.set(false)
                if (socket.closedReported.compareAndSet(false, true)) onClosed(cause)
            }
            socket.webSocket = client.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    socket.open.set(true)
                    handshake.countDown()
                }

                override fun onMessage(webSocket: WebSocket, text: String) = onText(text)

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = reportClosed(null)

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (handshake.count > 0L) {
                        failure = t
                        handshake.countDown()
                    } else {
                        reportClosed(t)
                    }
                }
            })
            if (!handshake.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                socket.webSocket?.cancel()
                throw IOException("websocket handshake timed out")
            }
            failure?.let { throw IOException("websocket handshake failed", it) }
            return socket
        }
    }
}
