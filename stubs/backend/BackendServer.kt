/*
 * Backend stand-in (stubs/backend): a small working replacement for the company API that the ERP
 * app and the storefront call. It is not the product's server. It runs on the JDK's HttpsServer,
 * keeps all state as org.json objects in memory (optionally saved to a file), and answers only the
 * calls the app's clients make, computing every answer from what was stored or sent. This file
 * holds the HTTP plumbing (routing, TLS, JSON replies, persistence), the start/stop API for tests
 * and the `main` for the README's start command; the routes live in the files beside it.
 */
package com.pelbevex.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/** An HTTP failure answered as `{"succeeded":false,"message":...}` with [status]. */
class HttpError(val status: Int, message: String) : RuntimeException(message)

/** A reply streamed as NDJSON, one object a line. */
class Ndjson(val events: List<JSONObject>)

/** A binary reply. */
class Bytes(val data: ByteArray, val contentType: String)

/** One request: method, decoded path segments, query, parsed JSON body and the route's path parameters. */
class Call(val exchange: HttpExchange, val server: BackendServer) {
    val method: String = exchange.requestMethod.uppercase()
    val path: String = exchange.requestURI.rawPath.trimEnd('/').ifEmpty { "/" }
    val segments: List<String> = path.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, Charsets.UTF_8) }
    val query: Map<String, String> = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }
    val rawBody: ByteArray = exchange.requestBody.use { it.readBytes() }
    val body: JSONObject by lazy {
        val text = String(rawBody, Charsets.UTF_8).trim()
        if (text.startsWith("{")) JSONObject(text) else JSONObject()
    }
    val params = mutableMapOf<String, String>()

    fun param(name: String): String = params[name].orEmpty()
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The signed-in ERP user named by the Bearer token; 401 when missing, forged, expired or revoked. */
    val user: JSONObject by lazy {
        server.auth.userFromBearer(header("Authorization")).also { user ->
            // An account past its grace period without a completed profile may only reach the account calls.
            if (!path.startsWith("/api/v1/auth/") && server.auth.profileLocked(user)) throw HttpError(423, "أكمل بيانات الحساب لمتابعة استخدام النظام.")
        }
    }
    val tenant: String get() = user.optString("tenantId")
    val deviceId: String get() = body.optString("deviceId").ifBlank { query["deviceId"] ?: header("X-PELBEVEX-Device").orEmpty() }
}

private class Route(val method: String, val pattern: List<String>, val handler: (Call) -> Any?)

class BackendServer(private val requestedPort: Int = 0, private val dataFile: File? = null) {
    /** Every piece of state; each top-level key is one area (users, sync, store, collections, ...). */
    val root: JSONObject = dataFile?.takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()
    /** Guards [root]; long polls wait on it. */
    val lock = Object()
    /** Mails and texts the stand-in "sent" (sign-up codes, resets, verification codes), newest last. */
    val outbox = mutableListOf<JSONObject>()
    val startedAt: Instant = Instant.now()
    val auth = Auth(this)
    private val routes = mutableListOf<Route>()
    /** scheme://host:port the current request was sent to, for the absolute URLs in answers (image links). */
    var requestBase = ""
        private set
    private var http: HttpServer? = null

    val port: Int get() = http?.address?.port ?: requestedPort
    /** The ERP base URL by its own host name (reached through the JVM's host mapping). */
    val erpBaseUrl: String get() = "https://api.vendor.example:$port"
    /** The storefront base URL by its own host name. */
    val storeBaseUrl: String get() = "https://api.storefront.example:$port"

    init {
        route("GET", "/api/health") {
            JSONObject().put("service", "PELBEVEX ERP API").put("status", "Healthy")
                .put("time", Instant.now().toString()).put("uptimeSeconds", Instant.now().epochSecond - startedAt.epochSecond)
        }
        auth.register()
        SyncRoutes(this).register()
        StorefrontRoutes(this).register()
        StoreAdminRoutes(this).register()
        AiRoutes(this).register()
        MailRoutes(this).register()
        OfficeRoutes(this).register()
    }

    /** Adds a route; `{name}` segments are captured into [Call.params], a final `{rest*}` takes the remainder. */
    fun route(method: String, pattern: String, handler: (Call) -> Any?) {
        routes += Route(method, pattern.split('/').filter { it.isNotEmpty() }, handler)
    }

    fun start(): BackendServer {
        val address = InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort)
        val server = HttpsServer.create(address, 0)
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.createContext("/") { exchange -> handle(exchange) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        server.start()
        http = server
        log("listening on https://127.0.0.1:$port (as $erpBaseUrl and $storeBaseUrl)")
        return this
    }

    fun stop() {
        synchronized(lock) { lock.notifyAll() }
        http?.stop(0)
        http = null
    }

    fun log(line: String) = System.err.println("[backend-stand-in] $line")

    /** Records a mail or text and writes it to the log (the stand-in's mail service). */
    fun send(to: String, subject: String, text: String) {
        outbox += JSONObject().put("to", to).put("subject", subject).put("text", text).put("sentAt", Instant.now().toString())
        log("mail to=$to subject=$subject: $text")
    }

    /** Adds a platform notification for [tenant]'s staff (a new order, ticket, return request or question from the store). */
    fun notify(tenant: String, type: String, title: String, body: String) {
        val all = area("notifications")
        val list = all.optJSONArray(tenant) ?: JSONArray().also { all.put(tenant, it) }
        list.put(JSONObject().put("id", nextId("notification")).put("type", type).put("title", title).put("body", body)
            .put("deepLink", JSONObject.NULL).put("createdAt", Instant.now().toString()).put("read", false))
    }

    /** The named top-level object of [root], created on first use. */
    fun area(name: String): JSONObject = root.optJSONObject(name) ?: JSONObject().also { root.put(name, it) }

    /** The named array inside [parent], created on first use. */
    fun list(parent: JSONObject, name: String): JSONArray = parent.optJSONArray(name) ?: JSONArray().also { parent.put(name, it) }

    fun nextId(prefix: String): String {
        val counters = area("counters")
        val next = counters.optLong(prefix, 0) + 1
        counters.put(prefix, next)
        return "$prefix-$next"
    }

    private fun handle(exchange: HttpExchange) {
        var status = 200
        var reply: Any?
        try {
            val call = Call(exchange, this)
            val (route, params) = match(call) ?: throw HttpError(404, "No route for ${call.method} ${call.path}")
            call.params += params
            reply = synchronized(lock) {
                requestBase = "https://" + (call.header("Host") ?: "127.0.0.1:$port")
                route.handler(call).also { if (call.method != "GET") save() }
            }
        } catch (error: HttpError) {
            status = error.status
            reply = JSONObject().put("succeeded", false).put("message", error.message)
        } catch (error: Exception) {
            status = if (error is org.json.JSONException || error is IllegalArgumentException) 400 else 500
            reply = JSONObject().put("succeeded", false).put("message", error.message ?: error.toString())
            if (status == 500) log("error: ${error.stackTraceToString()}")
        }
        exchange.use { ex ->
            val (bytes, type) = when (reply) {
                is Bytes -> reply.data to reply.contentType
                is Ndjson -> reply.events.joinToString("") { "$it\n" }.toByteArray() to "application/x-ndjson"
                is JSONArray, is JSONObject -> reply.toString().toByteArray() to "application/json; charset=utf-8"
                null -> "{}".toByteArray() to "application/json; charset=utf-8"
                else -> reply.toString().toByteArray() to "text/plain; charset=utf-8"
            }
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        }
    }

    private fun match(call: Call): Pair<Route, Map<String, String>>? {
        for (route in routes) {
            if (route.method != call.method) continue
            val params = matchPattern(route.pattern, call.segments) ?: continue
            return route to params
        }
        return null
    }

    private fun matchPattern(pattern: List<String>, segments: List<String>): Map<String, String>? {
        val params = mutableMapOf<String, String>()
        for ((index, part) in pattern.withIndex()) {
            if (part.startsWith("{") && part.endsWith("*}")) {
                if (index >= segments.size) return null
                params[part.substring(1, part.length - 2)] = segments.drop(index).joinToString("/")
                return params
            }
            val segment = segments.getOrNull(index) ?: return null
            if (part.startsWith("{")) params[part.substring(1, part.length - 1)] = segment
            else if (part != segment) return null
        }
        return if (pattern.size == segments.size) params else null
    }

    private fun save() {
        val file = dataFile ?: return
        val temp = File(file.absolutePath + ".tmp")
        temp.writeText(root.toString())
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    private fun sslContext(): SSLContext {
        val keyStore = KeyStore.getInstance("PKCS12")
        val stream = File(System.getProperty("pelbevex.backend.keystore", "stubs/backend/backend-tls.p12"))
            .takeIf { it.isFile }?.inputStream()
            ?: BackendServer::class.java.getResourceAsStream("backend-tls.p12")
            ?: throw IllegalStateException("backend-tls.p12 not found; run from the project root")
        stream.use { keyStore.load(it, TLS_PASSWORD) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, TLS_PASSWORD)
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    companion object {
        /** backend-tls.p12 was made with: keytool -genkeypair -alias backend -keyalg RSA -keysize 2048
         *  -dname "CN=api.vendor.example" -ext "SAN=dns:api.vendor.example,dns:api.storefront.example,dns:localhost,ip:127.0.0.1"
         *  -validity 36500 -keystore backend-tls.p12 -storetype PKCS12 -storepass pelbevex-stub */
        private val TLS_PASSWORD = "pelbevex-stub".toCharArray()

        fun newToken(): String = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
    }
}

/** Starts the stand-in: `--port N` (default 5443), `--data FILE` to keep state across runs. */
fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 5443
    val data = args.indexOf("--data").takeIf { it >= 0 }?.let { File(args[it + 1]) }
    BackendServer(port, data).start()
    Thread.currentThread().join()
}

// ───── small JSON helpers shared by the route files ─────

fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }
fun JSONObject.str(key: String): String = optString(key).takeIf { it != "null" }.orEmpty()
fun JSONObject.copy(): JSONObject = JSONObject(toString())
fun JSONObject.merge(other: JSONObject): JSONObject = apply { other.keys().forEach { put(it, other.get(it)) } }
fun now(): String = Instant.now().toString()
fun ok(message: String = ""): JSONObject = JSONObject().put("succeeded", true).put("ok", true).put("message", message)
fun requireFound(value: JSONObject?, what: String): JSONObject = value ?: throw HttpError(404, "$what غير موجود")
