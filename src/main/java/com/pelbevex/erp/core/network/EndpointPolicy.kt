/*
 * Rules for the API base URL: normalize turns what a user or the resolver gives into
 * scheme://host[:port] (https when no scheme is given), and isLanUrl tells whether its host is a
 * private, loopback or emulator address (the hosts LanTls treats as private).
 */
package com.pelbevex.erp.core.network

import java.net.URI

object EndpointPolicy {
    /** Throws IllegalArgumentException when no host can be read. */
    fun normalize(raw: String): String {
        val trimmed = raw.trim().trimEnd('/')
        val withScheme = if (trimmed.contains("://")) trimmed else "https://$trimmed"
        val uri = URI(withScheme)
        val scheme = uri.scheme?.lowercase()?.takeIf { it == "http" || it == "https" }
            ?: throw IllegalArgumentException("Unsupported scheme: $raw")
        val host = uri.host?.lowercase()?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("No host in: $raw")
        return if (uri.port > 0) "$scheme://$host:${uri.port}" else "$scheme://$host"
    }

    fun isLanUrl(url: String): Boolean {
        val host = runCatching { URI(url.trim()).host }.getOrNull()
            ?: runCatching { URI(normalize(url)).host }.getOrNull()
        return LanTls.isPrivateHost(host)
    }
}
