/*
 * Picks the API base URL the app talks to and holds helpers for finding a server on the local
 * network. Every public resolve path goes through companyServer, which keeps a saved non-LAN HTTPS
 * URL or falls back to PUBLIC_URL, and writes the choice back to SettingsRepository through
 * persist. Login and recovery also confirm the choice with a GET on HEALTH_PATH via isPelbevexApi;
 * plain requests do not. The LAN helpers try fixed candidates first, then a UDP broadcast on
 * DISCOVERY_PORT, then a throttled subnet scan that probes TCP ports in parallel before the same
 * health check. Shared state is the saved base URL, two AtomicLong timestamps, a Volatile flag and
 * the LanTls calls made while probing.
 */
package com.pelbevex.erp.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.pelbevex.erp.data.SettingsRepository
import java.io.IOException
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
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Resolves the API base URL: a saved non-LAN HTTPS endpoint, otherwise the
 * public server. Also holds the LAN discovery helpers.
 */
class ApiEndpointResolver(
    context: Context,
    internal val settings: SettingsRepository,
) {
    /**
     * The application context is held rather than the passed one, so the resolver does not keep an
     * Activity alive.
     */
    private val appContext = context.applicationContext
    /**
     * The `!!` makes construction throw if the system returns no ConnectivityManager.
     */
    private val connectivityManager = appContext.getSystemService(ConnectivityManager::class.java)!!
    private val discoveryGate = Mutex()
    /**
     * SupervisorJob keeps one failed background job from cancelling the others, and the IO
     * dispatcher suits the blocking socket calls these jobs make.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Both timestamps are epoch milliseconds, and 0 means the action has not run yet.
     */
    private val lastNetworkWarmupAt = AtomicLong(0L)
    private val lastOfficeScanAt = AtomicLong(0L)
    @Volatile private var networkTrackingStarted = false

    /** Automatic LAN discovery is disabled; this does nothing. */
    fun startAutomaticDiscovery() = Unit

    /**
     * Debounces warmups to one per 900 ms: with the last warmup at 10_000, a call at 10_500
     * returns early and one at 11_000 goes on. compareAndSet lets only one of several concurrent
     * callers launch a job. The job waits initialDelayMs, then runs resolveForLogin with any
     * failure swallowed.
     */
    private fun scheduleWarmup(initialDelayMs: Long = 650L) {
        val now = System.currentTimeMillis()
        val last = lastNetworkWarmupAt.get()
        if (now - last < 900L && last != 0L) return
        if (!lastNetworkWarmupAt.compareAndSet(last, now)) return
        backgroundScope.launch {
            delay(initialDelayMs)
            runCatching { resolveForLogin(settings.baseUrl()) }
        }
    }

    /**
     * The chosen URL is saved before the health check, so it stays saved even when the check fails
     * and ApiEndpointException is thrown. The 6000 ms value is the connect timeout; isPelbevexApi
     * sets a read timeout of twice that.
     */
    suspend fun resolveForLogin(preferred: String): String = withContext(Dispatchers.IO) {
        val current = companyServer(preferred)
        persist(current)
        if (isPelbevexApi(current, 6000)) current else throw ApiEndpointException(officeServerDownMessage(USB_COMPAT_PORT))
    }

    /**
     * Does no network probe. It saves only when the choice differs from the normalized input; a
     * LAN http input normalizes to null, so PUBLIC_URL gets saved.
     */
    suspend fun resolveForRequest(preferred: String): String = withContext(Dispatchers.IO) {
        val specialized = companyServer(preferred)
        if (normalizeOrNull(preferred) != specialized) persist(specialized)
        specialized
    }

    /**
     * Starts from the saved URL rather than from failedEndpoint. If both resolve to the same URL,
     * it throws without probing, so the caller is never handed back the endpoint that just failed.
     */
    suspend fun recoverAfterNetworkFailure(failedEndpoint: String): String = withContext(Dispatchers.IO) {
        val current = companyServer(settings.baseUrl())
        if (normalizeOrNull(failedEndpoint) != current && isPelbevexApi(current, 3500)) {
            persist(current)
            return@withContext current
        }
        throw ApiEndpointException(officeServerDownMessage(USB_COMPAT_PORT))
    }

    /** Disabled; always returns `null`. */
    suspend fun promoteToOfficeServer(): String? = null

    /**
     * Tries, in order, the host of near on OFFICE_PORT, loopback and the emulator host, each with
     * a 700 ms health check. It then tries a broadcast that accepts only HTTPS answers, then a
     * subnet scan. Without near, only the two fixed addresses are tried directly.
     */
    private fun findOfficeServer(near: String?): String? {
        val nearHost = near?.let {
            runCatching { java.net.URI(it).host }.getOrNull()
        }
        val directIps = buildList {
            if (!nearHost.isNullOrBlank()) {
                add("https://$nearHost:$OFFICE_PORT")
            }
            add("https://127.0.0.1:$OFFICE_PORT") // USB reverse / adb reverse
            add("https://10.0.2.2:$OFFICE_PORT") // Android emulator -> host loopback
        }
            .distinct()

        directIps.firstOrNull { candidate ->
            isPelbevexApi(candidate, timeoutMs = 700)
        }?.let { return it }

        discoverByBroadcast(
            port = OFFICE_PORT,
            exclude = null,
            requirePort = null,
            requireOffice = true,
        )?.let { return it }

        // Full subnet scan at most once a minute.
        val now = System.currentTimeMillis()
        // A scan is allowed only if more than 60 000 ms have passed since the last one; with the
        // initial 0 the first call always scans.
        val previous = lastOfficeScanAt.get()
        val mayScan = now - previous > 60_000L
        if (mayScan) lastOfficeScanAt.set(now)
        return if (mayScan) scanLan(OFFICE_PORT, null, "https") else null
    }

    /**
     * The timeout is shorter for LAN URLs, 1200 ms against 3500 ms. Input that normalizeOrNull
     * rejects returns false without any network call.
     */
    suspend fun testExact(raw: String): Boolean = withContext(Dispatchers.IO) {
        val normalized = normalizeOrNull(raw) ?: return@withContext false
        isPelbevexApi(normalized, timeoutMs = if (EndpointPolicy.isLanUrl(normalized)) 1200 else 3500)
    }

    /**
     * Writes only when the value changed, to avoid needless settings writes. It returns its
     * argument so callers can chain on it.
     */
    private suspend fun persist(baseUrl: String): String {
        if (settings.baseUrl() != baseUrl) settings.setBaseUrl(baseUrl)
        return baseUrl
    }

    private suspend fun discoverAndPersist(
        port: Int,
        exclude: String?,
        scheme: String = "https",
    ): String? =
        discoverLanApi(port, exclude, scheme)?.let { persist(it) }

    /** Finds an API on loopback, by UDP broadcast, or by scanning the local subnet. */
    private fun discoverLanApi(
        port: Int,
        exclude: String?,
        scheme: String = "https",
    ): String? {
        // exclude is normalized so it can be compared as a string with candidates built the same
        // way; a null or blank exclude becomes null.
        val normalizedExclude = normalizeOrNull(exclude.orEmpty())
        // For HTTPS, loopback candidates are skipped and the broadcast must report the same port
        // and HTTPS before falling back to a subnet scan.
        if (scheme == "https") {
            discoverByBroadcast(
                port = port,
                exclude = normalizedExclude,
                requirePort = port,
                requireOffice = true,
            )?.let { return it }
            return scanLan(port, normalizedExclude, scheme)
        }

        // Fast path: loopback, adb reverse tunnel and emulator host before any network scan.
        val directCandidates = listOf(
            "http://127.0.0.1:$port",
            "http://localhost:$port",
            "http://10.0.2.2:$port",
        ).let { base ->
            if (port == OFFICE_PORT) base + listOf(
                "http://127.0.0.1:$USB_COMPAT_PORT",
                "http://localhost:$USB_COMPAT_PORT",
            ) else base
        }.let { base -> base +
            listOf("http://erp-server.example:$port", "http://erp-api.example:$port")
        }.distinct()
        // The lazy sequence stops at the first healthy candidate, so later hosts are not probed;
        // each probe connects within 420 ms.
        directCandidates.asSequence().filter { it != normalizedExclude }.firstOrNull { candidate ->
            isPelbevexApi(candidate, timeoutMs = 420)
        }?.let { return it }

        // Ask servers on the LAN to answer a UDP broadcast before scanning the subnet.
        discoverByBroadcast(port, normalizedExclude)?.let { return it }

        // Reached only when no direct candidate and no broadcast answer passed the health check.
        return scanLan(port, normalizedExclude, scheme)
    }

    /**
     * Returns null at once when the device has no private IPv4 address on Wi-Fi or Ethernet.
     */
    private fun scanLan(port: Int, normalizedExclude: String?, scheme: String): String? {
        val prefixes = currentPrivateIpv4Prefixes()
        if (prefixes.isEmpty()) return null

        // First try common host octets: gateway and typical static or DHCP addresses.
        val priority = prefixes.flatMap { prefix ->
            listOf(1, 2, 10, 20, 50, 100, 121, 133, 200, 254).map { "$scheme://$prefix.$it:$port" }
        }.distinct().filter { it != normalizedExclude }

        // Common host numbers on each /24 prefix are health-checked one by one before the parallel
        // sweep.
        priority.firstOrNull { candidate -> isPelbevexApi(candidate, timeoutMs = 450) }
            ?.let { return it }

        // The device's own addresses are left out so it does not probe itself.
        val currentIps = currentPrivateIpv4Addresses().toSet()
        val hosts = prefixes
            .flatMap { prefix -> (1..254).map { "$prefix.$it" } }
            .distinct()
            .filter { it !in currentIps }
            .filter { "$scheme://$it:$port" != normalizedExclude }

        // invokeAll blocks until every probe finishes. With 64 threads and a 120 ms connect
        // timeout, one /24 of about 253 hosts takes roughly 4 rounds, about 480 ms in the worst
        // case.
        val executor = Executors.newFixedThreadPool(64)
        val openHosts = try {
            executor.invokeAll(
                hosts.map { host ->
                    Callable {
                        if (isTcpPortOpen(host, port, timeoutMs = 120)) "$scheme://$host:$port" else null
                    }
                },
            ).mapNotNull { future ->
                runCatching { future.get() }.getOrNull()
            }
        } finally {
            // shutdownNow runs in finally, so the pool's threads are released even if invokeAll
            // throws.
            executor.shutdownNow()
        }

        // An open port is accepted only after the HTTP health check.
        openHosts.firstOrNull { candidate ->
            isPelbevexApi(candidate, timeoutMs = 850)
        }?.let { return it }

        return null
    }

    /**
     * Sends DISCOVERY_REQUEST to every target on DISCOVERY_PORT, then reads replies until the
     * deadline. A reply is used only if it has at least four colon-separated fields, the first is
     * DISCOVERY_RESPONSE and the third names the API. Any exception, such as failing to open the
     * socket, yields null.
     */
    private fun discoverByBroadcast(
        port: Int,
        exclude: String?,
        requirePort: Int? = null,
        requireOffice: Boolean = false,
    ): String? {
        val request = DISCOVERY_REQUEST.toByteArray(Charsets.UTF_8)
        val targets = buildList {
            add(InetAddress.getByName(""))
            currentBroadcastAddresses().forEach { value ->
                runCatching { add(InetAddress.getByName(value)) }
            }
        }.distinctBy { it.hostAddress }

        return runCatching {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                socket.reuseAddress = true
                // Each receive waits at most 260 ms, so the loop wakes up to check the deadline
                // even when no reply comes.
                socket.soTimeout = 260
                targets.forEach { target ->
                    runCatching {
                        socket.send(
                            DatagramPacket(request, request.size, target, DISCOVERY_PORT),
                        )
                    }
                }

                // The whole listening phase is capped at 950 ms after sending, not counting health
                // checks already started.
                val deadline = System.currentTimeMillis() + 950L
                // Replies longer than 512 bytes are cut off at the buffer size.
                val buffer = ByteArray(512)
                // A plain HTTP answer is kept only until an HTTPS one arrives.
                var fallback: String? = null
                while (System.currentTimeMillis() < deadline) {
                    val response = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(response)
                    } catch (_: SocketTimeoutException) {
                        continue
                    }
                    val payload = String(response.data, response.offset, response.length, Charsets.UTF_8)
                    val parts = payload.trim().split(':')
                    if (parts.size >= 4 && parts[0] == DISCOVERY_RESPONSE && parts[2].equals("PELBEVEX ERP API", ignoreCase = true)) {
                        // A missing, non-numeric or out-of-range port field falls back to the port
                        // argument, for example "0" or "70000" becomes port.
                        val discoveredPort = parts[1].toIntOrNull()?.takeIf { it in 1..65535 } ?: port
                        val address = response.address?.hostAddress ?: continue
                        // Only a fifth field equal to https, in any case, selects HTTPS; anything
                        // else, or no field, means http.
                        val scheme = parts.getOrNull(4)?.lowercase()
                            ?.takeIf { it == "https" } ?: "http"
                        if (scheme == "https") {
                            // The optional sixth field goes to LanTls.advertise before the filters
                            // below, so it is passed on even for a reply that is then skipped.
                            LanTls.advertise(parts.getOrNull(5))
                        }
                        val candidate = "$scheme://$address:$discoveredPort"
                        if (candidate == exclude) continue
                        if (requirePort != null && discoveredPort != requirePort) continue
                        val secure = scheme == "https"
                        if (requireOffice && !secure) continue
                        // Only the first healthy http reply is kept, so later http replies are not
                        // probed at all.
                        if (!secure && fallback != null) continue
                        if (!isPelbevexApi(candidate, timeoutMs = 700)) continue
                        if (!secure) {
                            fallback = candidate
                            continue
                        }
                        // The first healthy HTTPS reply ends the search at once.
                        return@use candidate
                    }
                }
                // When the deadline passes without an HTTPS answer, the kept http URL or null is
                // returned.
                fallback
            }
        }.getOrNull()
    }

    /**
     * Computes the directed broadcast address for each private IPv4 address on Wi-Fi or Ethernet
     * networks. Prefixes of 0 and 32 are skipped because they leave no usable broadcast range.
     */
    private fun currentBroadcastAddresses(): List<String> {
        return runCatching {
            connectivityManager.allNetworks.filter { network ->
                val caps = connectivityManager.getNetworkCapabilities(network)
                caps != null && (
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    )
            }.flatMap { network ->
                val link = connectivityManager.getLinkProperties(network)
                link?.linkAddresses.orEmpty().mapNotNull { linkAddress ->
                    val address = linkAddress.address as? Inet4Address ?: return@mapNotNull null
                    val hostAddress = address.hostAddress ?: return@mapNotNull null
                    if (!isPrivateIpv4(hostAddress)) return@mapNotNull null
                    val prefixLength = linkAddress.prefixLength.coerceIn(0, 32)
                    if (prefixLength !in 1..31) return@mapNotNull null
                    val bytes = address.address
                    // For a /24 the mask is 0xFFFFFFFF shifted left by 8, which is 0xFFFFFF00; the
                    // trailing and-mask keeps it within 32 bits.
                    val mask = (0xFFFF_FFFFL shl (32 - prefixLength)) and 0xFFFF_FFFFL
                    val ip = ((bytes[0].toLong() and 0xFF) shl 24) or
                        ((bytes[1].toLong() and 0xFF) shl 16) or
                        ((bytes[2].toLong() and 0xFF) shl 8) or
                        (bytes[3].toLong() and 0xFF)
                    val broadcast = (ip and mask) or (mask.inv() and 0xFFFF_FFFFL)
                    listOf(
                        (broadcast shr 24) and 0xFF,
                        (broadcast shr 16) and 0xFF,
                        (broadcast shr 8) and 0xFF,
                        broadcast and 0xFF,
                    ).joinToString(".")
                }
            }.distinct()
        }.getOrElse { emptyList() }
    }

    /**
     * Blank hosts, localhost, the emulator host and any host that is not four numeric parts count
     * as current LAN. A dotted IPv4 host matches only when its first three octets equal one of the
     * device's prefixes.
     */
    private fun belongsToCurrentLan(baseUrl: String): Boolean {
        val host = runCatching { URI(baseUrl).host }.getOrNull() ?: return false
        if (host.isBlank() || host.equals("localhost", true) || host == "10.0.2.2") return true
        val parts = host.split('.')
        if (parts.size != 4 || parts.any { it.toIntOrNull() == null }) return true
        val prefix = parts.take(3).joinToString(".")
        return currentPrivateIpv4Prefixes().contains(prefix)
    }

    /**
     * Accepts a URL only on a 2xx status with a body naming the API, or containing both the
     * product name and "Healthy". The read timeout is twice the connect timeout with a floor of
     * 1000 ms: 420 gives 1000, 700 gives 1400, 3500 gives 7000. A malformed URL returns false
     * before any connection is made.
     */
    private fun isPelbevexApi(baseUrl: String, timeoutMs: Int): Boolean {
        val connection = try {
            URL(baseUrl.trimEnd('/') + HEALTH_PATH).openConnection() as HttpURLConnection
        } catch (_: Throwable) { return false }
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = timeoutMs
            connection.readTimeout = (timeoutMs * 2).coerceAtLeast(1_000)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-PELBEVEX-Client", "PELBEVEX-ERP-Android")
            connection.responseCode in 200..299 && run {
                val body = connection.inputStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                (body.contains("PELBEVEX ERP API", ignoreCase = true) ||
                    (body.contains("PELBEVEX", ignoreCase = true) &&
                    body.contains("Healthy", ignoreCase = true))).also { success ->
                    if (success && connection is HttpsURLConnection && LanTls.isPrivateHost(connection.url.host)) {
                        // After a successful check over HTTPS to a private host, the first server
                        // certificate goes to LanTls.confirm, and any failure there is ignored.
                        runCatching { LanTls.confirm(connection.serverCertificates.firstOrNull()) }
                    }
                }
            }
        } catch (_: IOException) {
            false
        } finally {
            // disconnect runs in finally, so the connection is closed on success, failure and
            // IOException alike.
            connection.disconnect()
        }
    }

    /** True for a LAN URL that is not an HTTPS office server. */
    fun isTestServer(baseUrl: String): Boolean {
        val normalized = normalizeOrNull(baseUrl) ?: return false
        return EndpointPolicy.isLanUrl(normalized) && !isOfficeServerUrl(normalized)
    }

    /**
     * Returns PUBLIC_URL only if it passes a 4-second health check.
     */
    private fun publicServer(): String? =
        PUBLIC_URL.takeIf { isPelbevexApi(it, timeoutMs = 4_000) }

    /** Keeps a non-LAN HTTPS URL, otherwise falls back to [PUBLIC_URL]. */
    private fun companyServer(preferred: String): String {
        val normalized = normalizeOrNull(preferred)
        return if (normalized != null && schemeOf(normalized) == "https" &&
            !EndpointPolicy.isLanUrl(normalized)) normalized else PUBLIC_URL
    }

    /**
     * Falls back to the whole input when no host can be parsed.
     */
    private fun hostOf(baseUrl: String): String = runCatching {
        java.net.URI(baseUrl).host
    }.getOrNull().orEmpty().ifBlank { baseUrl }

    private fun isOfficeServerUrl(baseUrl: String): Boolean =
        schemeOf(baseUrl) == "https" && EndpointPolicy.isLanUrl(baseUrl)

    /**
     * Any scheme other than https, including a missing or unknown one, is reported as "http".
     */
    private fun schemeOf(baseUrl: String): String =
        runCatching { java.net.URI(baseUrl).scheme?.lowercase() }.getOrNull()
            ?.takeIf { it == "https" } ?: "http"

    private fun officeServerDownMessage(port: Int): String =
        "الخادم غير متصل حاليًا."

    /**
     * LAN hosts get 750 ms and others 3500 ms.
     */
    private fun preferredTimeout(baseUrl: String): Int =
        if (EndpointPolicy.isLanUrl(baseUrl)) 750 else 3_500

    /**
     * Returns null for blank input, for input EndpointPolicy.normalize throws on, and for LAN URLs
     * that are not HTTPS.
     */
    private fun normalizeOrNull(raw: String): String? =
        runCatching { if (raw.isBlank()) null else EndpointPolicy.normalize(raw) }.getOrNull()
            ?.takeIf { !(EndpointPolicy.isLanUrl(it) && schemeOf(it) != "https") }

    /**
     * A URL without an explicit port reports -1 from URI, which maps to DEFAULT_PORT here.
     */
    private fun portOf(baseUrl: String): Int =
        runCatching { java.net.URI(baseUrl).port.takeIf { it > 0 } }.getOrNull() ?: DEFAULT_PORT

    /**
     * Any failure, such as a timeout, a refused connection or an unknown host, counts as closed;
     * the socket is closed right after connecting.
     */
    private fun isTcpPortOpen(host: String, port: Int, timeoutMs: Int): Boolean = try {
        Socket().use { socket -> socket.connect(InetSocketAddress(host, port), timeoutMs) }
        true
    } catch (_: Throwable) {
        false
    }

    /**
     * Keeps the first three octets of each address, so every subnet is treated as a /24.
     */
    private fun currentPrivateIpv4Prefixes(): List<String> =
        currentPrivateIpv4Addresses()
            .mapNotNull { ip -> ip.split('.').takeIf { it.size == 4 }?.take(3)?.joinToString(".") }
            .distinct()

    /**
     * Prefers addresses from ConnectivityManager on Wi-Fi or Ethernet networks and reads network
     * interfaces only when that gives none.
     */
    private fun currentPrivateIpv4Addresses(): List<String> {
        val fromConnectivity = runCatching {
            connectivityManager.allNetworks
                .filter { network ->
                    val capabilities = connectivityManager.getNetworkCapabilities(network)
                    capabilities != null &&
                        (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                }
                .flatMap { network ->
                    connectivityManager.getLinkProperties(network)?.linkAddresses.orEmpty()
                }
                .mapNotNull { it.address as? Inet4Address }
                .mapNotNull { it.hostAddress }
                .filter { isPrivateIpv4(it) }
                .distinct()
        }.getOrDefault(emptyList())

        if (fromConnectivity.isNotEmpty()) return fromConnectivity

        // Interfaces that are down or loopback, or whose state cannot be read, are skipped.
        return runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
                .filter { network ->
                    val name = network.name.orEmpty().lowercase()
                    name.startsWith("wlan") || name.startsWith("wifi") || name.startsWith("")
                }
                .flatMap { iface -> runCatching { iface.inetAddresses.toList() }.getOrDefault(emptyList<InetAddress>()) }
                .mapNotNull { it as? Inet4Address }
                .mapNotNull { it.hostAddress }
                .filter { isPrivateIpv4(it) }
                .distinct()
        }.getOrDefault(emptyList())
    }

    private fun isPrivateIpv4(value: String): Boolean {
        val octets = value.split('.').mapNotNull { it.toIntOrNull() }
        if (octets.size != 4) return false
        return when {
            octets[0] == 10 -> true
            octets[0] == 172 && octets[1] in 16..31 -> true
            octets[0] == 192 && octets[1] == 168 -> true
            else -> false
        }
    }

    /**
     * DEFAULT_PORT and OFFICE_PORT hold the same value, and the discovery request and response
     * tags are the same string.
     */
    companion object {
        private const val DEFAULT_PORT = 5443
        private const val OFFICE_PORT = 5443
        private const val USB_COMPAT_PORT = 5055
        private const val DISCOVERY_PORT = 5002
        private const val DISCOVERY_REQUEST = "PELBEVEX_DISCOVER_V1"
        private const val DISCOVERY_RESPONSE = "PELBEVEX_DISCOVER_V1"
        private const val HEALTH_PATH = "/api/health"
        private const val HTTP = "http"
        private const val HTTPS = "https"
        const val PUBLIC_URL = "https://api.vendor.example"
    }
}
