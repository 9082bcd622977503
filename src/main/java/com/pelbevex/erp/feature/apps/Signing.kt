/*
 * Computes SHA-256 hex digests of signing certificates to tell whether an APK file would clash
 * with an installed app of the same applicationId. conflicts reads both packages with the same
 * flags and reduces each to a set of digests through signers. installedSigner reports a single
 * digest for the installed app. Every public call catches exceptions and returns false or null
 * instead.
 */
package com.pelbevex.erp.feature.apps

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest

/**
 * Signature-conflict detection. Android refuses to install an APK signed with a
 * different key over the same `applicationId`; this detects that case before
 * an install is attempted.
 */
object Signing {

    /**
     * Lower-case hex with two digits per byte, so a 32-byte digest gives 64 characters.
     */
    private fun digest(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun signers(info: PackageInfo?): Set<String> {
        if (info == null) return emptySet()
        var out: List<String>? = null
        if (Build.VERSION.SDK_INT >= 28) {
            val si = info.signingInfo
            if (si != null) {
                // With several signers the current signer set is used; otherwise the whole
                // certificate history is used, so any key shared in either lineage counts as a
                // match in conflicts.
                val certs = if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
                out = certs?.map { digest(it.toByteArray()) }
            }
        }
        // Falls back to the older signatures array below API 28, or when signingInfo yielded
        // nothing.
        if (out == null) out = info.signatures?.map { digest(it.toByteArray()) }
        return (out ?: emptyList()).toSet()
    }

    @Suppress("DEPRECATION")
    private fun flags(): Int =
        if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
        else PackageManager.GET_SIGNATURES

    /** Is [pkg] installed at all? A plain existence check. */
    fun installed(context: Context, pkg: String): Boolean = runCatching {
        context.packageManager.getPackageInfo(pkg, 0)
        true
    }.getOrDefault(false)

    /**
     * The SHA-256 of the certificate the currently-installed [pkg] is signed with,
     * or `null` if it isn't installed or can't be read. Same digest form as
     * [Signing.digest].
     */
    fun installedSigner(context: Context, pkg: String): String? = runCatching {
        val info = context.packageManager.getPackageInfo(pkg, flags())
        val cert = if (Build.VERSION.SDK_INT >= 28) {
            info.signingInfo?.let {
                // The history runs from oldest to newest, so lastOrNull picks the current
                // certificate.
                if (it.hasMultipleSigners()) it.apkContentsSigners?.firstOrNull()
                else it.signingCertificateHistory?.lastOrNull()
            }
        } else null
        (cert ?: @Suppress("DEPRECATION") info.signatures?.firstOrNull())
            ?.let { digest(it.toByteArray()) }
    }.getOrNull()

    /**
     * True when an app with the same `applicationId` as [apk] is already installed
     * **and** the two are signed with different keys. False for fresh installs and
     * for same-key upgrades (which the system allows).
     */
    fun conflicts(context: Context, apk: File): Boolean = runCatching {
        val pm = context.packageManager
        // An archive that cannot be parsed, or one with no package name, is treated as no
        // conflict.
        val candidate = pm.getPackageArchiveInfo(apk.path, flags()) ?: return@runCatching false
        val pkg = candidate.packageName ?: return@runCatching false
        if (!installed(context, pkg)) return@runCatching false

        val existingSigners = signers(pm.getPackageInfo(pkg, flags()))
        val candidateSigners = signers(candidate)
        // If either signer set is empty, the result is also false, so signatures that cannot be
        // read never block an install.
        existingSigners.isNotEmpty() && candidateSigners.isNotEmpty() &&
            existingSigners.intersect(candidateSigners).isEmpty()
    }.getOrDefault(false)
}
