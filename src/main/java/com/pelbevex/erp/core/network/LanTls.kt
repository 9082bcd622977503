/*
 * The ERP side's name for the app's LAN TLS policy. One policy is installed per process (it sets
 * the default HTTPS socket factory and hostname verifier), so this delegates to the storefront's
 * StoreLanTls rather than keeping a second copy of the same rules.
 */
package com.pelbevex.erp.core.network

import android.content.Context
import com.pelbevex.storefront.data.StoreLanTls
import java.security.cert.Certificate

object LanTls {
    /** No fingerprint is baked into the app; the first healthy LAN server is pinned. */
    fun install(context: Context) = StoreLanTls.install(context, "")

    fun advertise(fingerprint: String?) = StoreLanTls.advertise(fingerprint)

    fun confirm(certificate: Certificate?) = StoreLanTls.confirm(certificate)

    fun isPrivateHost(host: String?): Boolean = StoreLanTls.isPrivateHost(host)
}
