package com.pelbevex.storefront.data

import android.content.Context
import android.content.SharedPreferences
import android.net.http.X509TrustManagerExtensions
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Collections
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager

/**
 * TLS policy for HTTPS to LAN hosts.
 *
 * Certificates the platform accepts validate as usual. For private hosts, a certificate the
 * platform rejects is still accepted when its fingerprint is trusted or pinned; while nothing
 * is pinned or trusted yet, any certificate is accepted (trust on first use).
 * Pins are stored in shared preferences and apply to all hosts alike.
 */
internal object StoreLanTls {
    private const val PREFS = "pelbevex-store-lan-tls"
    private const val KEY_PINS = "pins"

    @Volatile
    private var installed = false
    private val trusted: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    private var prefs: SharedPreferences? = null

    /** Installs the default HTTPS socket factory and hostname verifier once per process;
     *  [bakedFingerprint] is trusted up front. */
    fun install(context: Context, bakedFingerprint: String) {
        if (installed) return
        synchronized(this) {
            if (installed) return
            prefs = context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            normalize(bakedFingerprint)?.let { trusted.add(it) }
            runCatching {
                val factory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm())
                factory.init(null as KeyStore?)
                val platform = factory.trustManagers.filterIsInstance<X509TrustManager>().first()
                val context = SSLContext.getInstance("TLS")
                context.init(null, arrayOf<TrustManager>(LanTrustManager(platform)), null)
                HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
                HttpsURLConnection.setDefaultHostnameVerifier(
                    LanHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()),
                )
            }
            installed = true
        }
    }

    /** Trusts a fingerprint learned out of band; it is pinned once a connection presents it. */
    fun advertise(fingerprint: String?) {
        normalize(fingerprint)?.let { trusted.add(it) }
    }

    /** Pins the certificate a connection presented, if nothing is pinned yet. */
    fun confirm(certificate: Certificate?) {
        val certificate = certificate as? X509Certificate ?: return
        if (!installed) return
        if (pins().isEmpty()) pin(fingerprint(certificate))
    }

    fun isPrivateHost(host: String?): Boolean {
        if (host == null) return false
        val candidate = host.trim().removePrefix("[").removeSuffix("]")
        if (candidate == "127.0.0.1" || candidate.equals("localhost", true)) return true
        // The Android emulator maps the host machine's loopback to 10.0.2.2.
        if (candidate == "10.0.2.2") return true
        if (candidate.endsWith(".local", ignoreCase = true)) return true
        val parts = candidate.split('.').map { it.toIntOrNull() ?: return false }
        if (parts.size != 4) return false
        return parts[0] == 10 ||
            (parts[0] == 172 && parts[1] in 16..31) ||
            (parts[0] == 192 && parts[1] == 168)
    }

    private fun fingerprint(certificate: X509Certificate): String =
        MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
            .joinToString("") { "%02X".format(it) }

    /** Drops separators such as colons and upper-cases; null unless 64 characters remain. */
    private fun normalize(value: String?): String? = value
        ?.filter { it.isLetterOrDigit() }
        ?.uppercase()
        ?.takeIf { it.length == 64 }

    private fun pins(): Set<String> = prefs?.getStringSet(KEY_PINS, emptySet()) ?: emptySet()

    private fun pin(value: String) {
        prefs?.edit()?.putStringSet(KEY_PINS, pins() + value)?.apply()
    }

    /**
     * Accepts a certificate whose fingerprint is trusted (pinning it) or already pinned.
     * While nothing is pinned or trusted, any certificate is accepted.
     */
    @Synchronized
    private fun accept(certificate: X509Certificate): Boolean {
        val fingerprint = fingerprint(certificate)
        if (fingerprint in trusted) {
            if (fingerprint !in pins()) pin(fingerprint)
            return true
        }
        val pins = pins()
        if (fingerprint in pins) return true
        // First contact — unless an advertised certificate was expected and another shows up.
        return pins.isEmpty() && trusted.isEmpty()
    }

    /** Falls back to the pin policy for private hosts whose name the platform verifier rejects. */
    private class LanHostnameVerifier(
        private val platform: HostnameVerifier,
    ) : HostnameVerifier {
        override fun verify(host: String?, session: SSLSession?): Boolean {
            if (platform.verify(host, session)) return true
            if (!isPrivateHost(host)) return false
            val certificate =
                runCatching { session?.peerCertificates?.firstOrNull() as? X509Certificate }
                    .getOrNull() ?: return false
            return accept(certificate)
        }
    }

    private class LanTrustManager(private val platform: X509TrustManager) :
        X509ExtendedTrustManager() {
        private val extensions = X509TrustManagerExtensions(platform)

        override fun getAcceptedIssuers(): Array<X509Certificate> =
            platform.acceptedIssuers

        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
            platform.checkClientTrusted(chain, authType)

        override fun checkClientTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            socket: Socket?,
        ) = platform.checkClientTrusted(chain, authType)

        override fun checkClientTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            engine: SSLEngine?,
        ) = platform.checkClientTrusted(chain, authType)

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) =
            check(chain, authType, null)

        override fun checkServerTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            socket: Socket?,
        ) {
            // The peer host comes from the handshake session, or else from the socket's address.
            val host = (socket as? SSLSocket)?.handshakeSession?.peerHost
                ?: socket?.inetAddress?.hostAddress
            check(chain, authType, host)
        }

        override fun checkServerTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            engine: SSLEngine?,
        ) = check(chain, authType, engine?.peerHost)

        private fun check(chain: Array<out X509Certificate>?, authType: String?, host: String?) {
            try {
                if (host != null) {
                    // Host-aware platform check when the peer host is known.
                    extensions.checkServerTrusted(chain, authType, host)
                } else {
                    platform.checkServerTrusted(chain, authType)
                }
            } catch (failure: CertificateException) {
                val certificate = chain?.firstOrNull() ?: throw failure
                if (!isPrivateHost(host) || !accept(certificate)) throw failure
            }
        }
    }
}
