/*
 * Picks a base URL for the store API by trying, in order, the configured address, the last saved
 * address, hosts found on the phone's private IPv4 /24 networks, and finally a fixed public
 * address. A candidate is accepted only if GET /api/health answers 2xx with a body naming the
 * PELBEVEX API. The winner is normalized, cached in memory for 30 seconds and saved in
 * SharedPreferences, so later runs can try it again. resolve is the normal entry point;
 * recoverAfterFailure is meant for after a request to some base URL has failed, and it tries that
 * URL only late. Both public methods hold one lock while probing and updating the shared fields,
 * and they throw an IOException with a readable reason when nothing answers.
 */
package com.pelbevex.storefront.data

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.IOException
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException

class StoreApiEndpointResolver(context: Context, configuredBaseUrl: String) {
    private val appContext = context.applicationContext
    private val connectivity = appContext.getSystemService(ConnectivityManager::class.java)
    private val prefs: SharedPreferences = appContext.getSharedPreferences("pelbevex-store-endpoint", Context.MODE_PRIVATE)
    /**
     * If normalization rejects the given URL (blank, or plain http to a non-LAN host), the public
     * URL is used, so configured is never blank.
     */
    private val configured = configuredBaseUrl.normalize().ifBlank { PUBLIC_URL }
    private val gate = Any()

    /**
     * An empty lastEndpoint means nothing is cached; lastFailure holds the reason the latest probe
     * of the configured URL failed and is written only by isPelbevexApi.
     */
    @Volatile private var lastEndpoint = ""
    @Volatile private var lastResolvedAt = 0L
    @Volatile private var lastFailure = ""

    fun resolve(): String = synchronized(gate) {
        val now = System.currentTimeMillis()
        if (lastEndpoint.isNotBlank() &&
            now - lastResolvedAt < RESOLVE_CACHE_MS &&
            (!lastEndpoint.isLanUrl() || lastEndpoint.belongsToCurrentLan())) {
            return lastEndpoint
        }
        // Cleared so that a reason left over from an earlier call is not reported for this one.
        lastFailure = ""
        if (configured.reachable()) return configured.persist()

        // Captured now so the final error explains why the configured URL failed, even after the
        // later probes have run.
        val configuredFailure = lastFailure
        val saved = prefs.getString(KEY_ENDPOINT, "").orEmpty().normalize()
        // The saved URL is skipped when it equals configured, which was just probed, and when it
        // is a LAN address outside the current subnets.
        if (saved.isNotBlank() && saved != configured && (!saved.isLanUrl() || saved.belongsToCurrentLan()) && saved.reachable()) {
            return saved.persist()
        }

        // The sweep probes the configured URL's port and also OFFICE_PORT.
        discoverLanApi(configured.portOf(), quickOnly = false)?.let { return it.persist() }
        if (configured != PUBLIC_URL && PUBLIC_URL.reachable()) return PUBLIC_URL.persist()
        throw IOException(unreachableMessage(configuredFailure))
    }

    /**
     * The cache is cleared first so the failed URL cannot come back from memory; that URL is
     * excluded from the configured and saved attempts and is retried only after LAN discovery.
     */
    fun recoverAfterFailure(failedBaseUrl: String): String = synchronized(gate) {
        lastEndpoint = ""
        lastResolvedAt = 0L
        val failed = failedBaseUrl.normalize()
        lastFailure = ""
        if (configured != failed && configured.reachable()) return configured.persist()

        val configuredFailure = lastFailure
        val saved = prefs.getString(KEY_ENDPOINT, "").orEmpty().normalize()
        if (saved.isNotBlank() && saved != failed && saved != configured && saved.reachable()) {
            return saved.persist()
        }
        // Uses the failed URL's port, or configured's port when the failed URL normalized to
        // blank.
        discoverLanApi(failed.ifBlank { configured }.portOf(), quickOnly = false)?.let { return it.persist() }
        // Retrying the failed URL this late still recovers from a failure that was only momentary.
        if (failed.isNotBlank() && failed.reachable()) return failed.persist()
        if (failed != PUBLIC_URL && configured != PUBLIC_URL && PUBLIC_URL.reachable()) return PUBLIC_URL.persist()
        // When configured equals the failed URL it was not probed early, so the reason comes from
        // its retry a few steps earlier.
        throw IOException(unreachableMessage(configuredFailure.ifBlank { lastFailure }))
    }

    /**
     * Normalizes again, refreshes the 30-second cache and writes the result to preferences;
     * apply() saves in the background.
     */
    private fun String.persist(): String {
        val endpoint = normalize()
        lastEndpoint = endpoint
        lastResolvedAt = System.currentTimeMillis()
        prefs.edit().putString(KEY_ENDPOINT, endpoint).apply()
        return endpoint
    }

    /**
     * LAN hosts get a 1.2 s connect timeout and remote hosts get 4 s.
     */
    private fun String.reachable(): Boolean =
        isPelbevexApi(timeoutMs = if (isLanUrl()) 1_200 else 4_000)

    /**
     * Runs up to three stages: a UDP broadcast, a short list of common host numbers, and then,
     * unless quickOnly is set, a parallel sweep of all 254 hosts in every /24.
     */
    private fun discoverLanApi(port: Int, quickOnly: Boolean): String? {
        val prefixes = currentPrivateIpv4Prefixes()
        // Without a private Wi-Fi or Ethernet address no stage runs, not even the broadcast.
        if (prefixes.isEmpty()) return null

        discoverByBroadcast()?.let { return it }

        // For example, a configured port of 8080 gives [8080, 5443], while a configured port of
        // 5443 gives only [5443].
        val ports = listOf(port, OFFICE_PORT).distinct()
        (ports.flatMap { candidatePort ->
            prefixes.flatMap { prefix ->
                listOf(1, 2, 10, 20, 50, 100, 121, 133, 200, 254).map { host ->
                    "${schemeFor(candidatePort)}://$prefix.$host:$candidatePort"
                }
            }
        }).distinct().forEach { candidate ->
            if (candidate.hostForLan().isPortOpen(candidate.portOf(), timeoutMs = 160) &&
                candidate.isPelbevexApi(timeoutMs = 900)) {
                return candidate
            }
        }

        if (quickOnly) return null

        // Full sweep of every host in the local /24 subnets, probed in parallel.
        val own = currentPrivateIpv4Addresses().toSet()
        val hosts = prefixes.flatMap { prefix -> (1..254).map { host -> "$prefix.$host" } }
            .distinct()
            .filterNot { it in own }
        // Each task is only a 140 ms TCP connect, so 48 threads finish one /24 with two ports
        // (about 508 tasks) in roughly eleven rounds.
        val executor = Executors.newFixedThreadPool(48)
        val openCandidates: List<String>
        try {
            val futures = hosts.flatMap { host ->
                ports.map { candidatePort ->
                    Callable {
                        if (host.isPortOpen(candidatePort, timeoutMs = 140)) {
                            "${schemeFor(candidatePort)}://$host:$candidatePort"
                        } else null
                    }
                }
            }
            // invokeAll waits for every task and keeps their order, so open candidates stay in
            // host order; a task that threw becomes null.
            openCandidates = executor.invokeAll(futures).mapNotNull {
                try { it.get() } catch (_: Throwable) { null }
            }
        } finally {
            // Called in finally so the pool's threads are released even if the sweep throws.
            executor.shutdownNow()
        }
        // Health probes run one by one on the calling thread, and the first open host that passes
        // wins.
        return openCandidates.firstOrNull { it.isPelbevexApi(timeoutMs = 1_200) }
    }

    /**
     * Sends the discovery request to DISCOVERY_PORT on every target and listens for replies for
     * about 1.1 seconds; any socket error yields null.
     */
    private fun discoverByBroadcast(): String? {
        val request = DISCOVERY_REQUEST.toByteArray()
        val targets = buildList {
            add(InetAddress.getByName(""))
            // Adds a directed broadcast address (prefix.255) for each local /24.
            currentPrivateIpv4Prefixes().forEach { prefix ->
                runCatching { add(InetAddress.getByName("$prefix.255")) }
            }
        }.distinctBy { it.hostAddress }
        return runCatching {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                // The short receive timeout lets the loop check the deadline again, and a timeout
                // only continues the loop.
                socket.soTimeout = 300
                targets.forEach { target ->
                    runCatching { socket.send(DatagramPacket(request, request.size, target, DISCOVERY_PORT)) }
                }
                val deadline = System.currentTimeMillis() + 1_100
                val buffer = ByteArray(512)
                while (System.currentTimeMillis() < deadline) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        continue
                    }
                    // A reply is '|'-separated: the echoed request, a port, the service name, at
                    // least one more field, an optional scheme and an optional value for
                    // StoreLanTls.advertise.
                    val parts = String(packet.data, packet.offset, packet.length).trim().split('|')
                    if (parts.size < 4 || parts[0] != DISCOVERY_REQUEST ||
                        !parts[2].equals("PELBEVEX ERP API", ignoreCase = true)) continue
                    val host = packet.address?.hostAddress ?: continue
                    val apiPort = parts[1].toIntOrNull()?.takeIf { it in 1..65535 } ?: OFFICE_PORT
                    val scheme = if (parts.getOrNull(4).equals("https", true)) "https" else "http"
                    if (scheme == "https") StoreLanTls.advertise(parts.getOrNull(5))
                    val candidate = "$scheme://$host:$apiPort"
                    // A reply is used only if its health probe passes; otherwise listening goes on
                    // until the deadline.
                    if (candidate.isPelbevexApi(timeoutMs = 1_200)) return@use candidate
                }
                null
            }
        }.getOrNull()
    }

    private fun String.isPelbevexApi(timeoutMs: Int): Boolean {
        val endpoint = normalize()
        // A blank result covers plain http to a non-LAN host, which normalize rejects.
        if (endpoint.isBlank()) return false
        val connection = runCatching { URL("$endpoint/api/health").openConnection() as HttpURLConnection }
            .getOrElse { return false }
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = timeoutMs
            // The read timeout is twice the connect timeout but at least 1.5 s: 900 gives 1800,
            // 1200 gives 2400 and 4000 gives 8000.
            connection.readTimeout = maxOf(1_500, timeoutMs * 2)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-PELBEVEX-Client", "PELBEVEX-Store-Android")
            val code = connection.responseCode
            if (code !in 200..299) {
                // Failure reasons are recorded only for the configured URL, so the final error
                // message describes that URL.
                if (endpoint == configured) lastFailure = "الخادم أجاب برمز $code"
                false
            } else {
                val body = connection.inputStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                val looksLikePelbevex = body.contains("PELBEVEX ERP API", ignoreCase = true) ||
                    (body.contains("PELBEVEX", ignoreCase = true) && body.contains("Healthy", ignoreCase = true))
                // Only after the body matches is the first server certificate passed to
                // StoreLanTls.confirm; any error there is ignored and does not change the result.
                if (looksLikePelbevex && connection is HttpsURLConnection) {
                    runCatching {
                        StoreLanTls.confirm(connection.serverCertificates.firstOrNull())
                    }
                }
                if (!looksLikePelbevex && endpoint == configured) lastFailure = "العنوان يعمل لكنه ليس خادم PELBEVEX"
                looksLikePelbevex
            }
        } catch (error: IOException) {
            if (endpoint == configured) lastFailure = error.describe()
            false
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Known exception types map to fixed messages; any other exception gives the first 120
     * characters of its message, or a generic text.
     */
    private fun IOException.describe(): String = when (this) {
        is SSLException -> "شهادة الخادم غير موثوقة على هذا الهاتف"
        is SocketTimeoutException -> "انتهت مهلة الاتصال بالخادم"
        is UnknownHostException -> "اسم الخادم غير معروف أو لا يوجد إنترنت"
        is ConnectException -> "الخادم لا يستقبل الاتصال (متوقف أو محجوب بجدار الحماية)"
        else -> message?.take(120) ?: "خطأ في الشبكة"
    }

    /**
     * The message is built from a heading, the configured URL, the reason if there is one, and a
     * hint: for a LAN URL the hint is shown only when the phone has a private address, and for any
     * other URL an internet hint is shown.
     */
    private fun unreachableMessage(reason: String): String = buildString {
        append("تعذر الوصول إلى خادم الشركة")
        append("\n").append(configured)
        if (reason.isNotBlank()) append("\n").append(reason)
        if (configured.isLanUrl()) {
            append("\n")
            append(
                if (currentPrivateIpv4Addresses().isEmpty()) {
                    ""
                } else {
                    "تأكد أن خادم PELBEVEX يعمل على جهاز الشركة وأن الهاتف على نفس شبكة Wi-Fi."
                }
            )
        } else {
            append("\n").append("تحقق من اتصال الإنترنت ثم أعد المحاولة.")
        }
    }

    private fun String.portOf(): Int = runCatching {
        URI(this).let { it.port.takeIf { p -> p > 0 } ?: if (it.scheme.equals("http", true)) 80 else if (isLanUrl()) OFFICE_PORT else 443 }
    }.getOrDefault(OFFICE_PORT)

    private fun String.hostForLan(): String = runCatching { URI(this).host.orEmpty() }.getOrDefault("")

    private fun schemeFor(port: Int): String = when (port) {
        OFFICE_PORT, 443 -> "https"
        else -> configured.substringBefore("://").ifBlank { "https" }
    }

    /**
     * True only if a TCP connect succeeds within the timeout; the socket is closed at once.
     */
    private fun String.isPortOpen(port: Int, timeoutMs: Int): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress(this, port), timeoutMs) }
    }.isSuccess

    private fun currentPrivateIpv4Prefixes(): List<String> =
        currentPrivateIpv4Addresses().mapNotNull { address ->
            address.split('.').takeIf { it.size == 4 }?.take(3)?.joinToString(".")
        }.distinct()

    /**
     * Reads addresses of Wi-Fi and Ethernet networks from ConnectivityManager first, and
     * enumerates the up, non-loopback interfaces only when that gives none.
     */
    private fun currentPrivateIpv4Addresses(): List<String> {
        val fromActiveNetworks = runCatching {
            connectivity!!.allNetworks.filter { network ->
                val capabilities = connectivity.getNetworkCapabilities(network)
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
            }.flatMap { network ->
                connectivity.getLinkProperties(network)?.linkAddresses.orEmpty().mapNotNull { link ->
                    (link.address as? Inet4Address)?.hostAddress
                }
            }.filter { it.isPrivateIpv4() }
        }.getOrDefault(emptyList()).distinct()
        if (fromActiveNetworks.isNotEmpty()) return fromActiveNetworks
        return runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { iface -> runCatching { iface.isUp && !iface.isLoopback }.getOrDefault(false) }
                .flatMap { iface ->
                    Collections.list(iface.inetAddresses)
                        .filterIsInstance<Inet4Address>()
                        .mapNotNull { address ->
                            address.hostAddress?.takeIf { it.isPrivateIpv4() }
                        }
                }.distinct()
        }.getOrDefault(emptyList())
    }

    private fun String.belongsToCurrentLan(): Boolean {
        val host = runCatching { URI(this).host }.getOrNull().orEmpty()
        // Hosts whose subnet cannot be compared (the emulator host, localhost, no host or a name)
        // count as belonging.
        if (host == "10.0.2.2" || host.equals("localhost", true) || host.isEmpty()) return true
        val parts = host.split('.')
        if (parts.size != 4) return true
        return currentPrivateIpv4Prefixes().contains(parts.take(3).joinToString("."))
    }

    private fun String.isLanUrl(): Boolean {
        val host = runCatching { URI(this).host }.getOrNull().orEmpty()
        // LAN means a private IPv4 host, the emulator host, localhost, a .local name, or no
        // parsable host.
        return host.isPrivateIpv4() || host.isEmpty() || host == "10.0.2.2" ||
            host.equals("localhost", true) || host.endsWith(".local", true)
    }

    private fun String.isPrivateIpv4(): Boolean {
        // Non-numeric parts are dropped, so a host name or a malformed address yields fewer than
        // four numbers and is not private.
        val parts = split('.').mapNotNull { it.toIntOrNull() }
        if (parts.size != 4) return false
        return parts[0] == 10 ||
            (parts[0] == 172 && parts[1] in 16..31) ||
            (parts[0] == 192 && parts[1] == 168)
    }

    private fun String.normalize(): String {
        val trimmed = trim().trimEnd('/')
        // Plain http is only accepted for LAN addresses.
        return if (trimmed.startsWith("http://", true) && !trimmed.isLanUrl()) "" else trimmed
    }

    companion object {
        private const val PUBLIC_URL = "https://api.storefront.example"
        private const val KEY_ENDPOINT = "resolved-api-url"
        private const val RESOLVE_CACHE_MS = 30_000L
        private const val OFFICE_PORT = 5443
        private const val DISCOVERY_PORT = 5002
        private const val DISCOVERY_REQUEST = "PELBEVEX_DISCOVER_V1"
    }
}
