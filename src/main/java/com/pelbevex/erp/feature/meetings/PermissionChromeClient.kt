/*
 * WebView page requests for capture resources are checked one by one against the app's own runtime
 * permissions, and only the subset that passes is granted.
 */
package com.pelbevex.erp.feature.meetings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

import androidx.core.content.ContextCompat

/**
 * Grants the mic / camera resources the page requests only when the matching
 * Android permission is already held — keeps mic/camera off by default and
 * relies on the user's explicit OS grant.
 */
internal class PermissionChromeClient(private val ctx: Context) : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        // Any resource other than audio or video capture maps to false. So if the page asks for
        // both mic and camera while only RECORD_AUDIO is held, only audio is granted.
        val allowed = request.resources.filter { res ->
            when (res) {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                    ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                    ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                else -> false
            }
        }.toTypedArray()
        // An empty subset results in an explicit deny rather than a grant of nothing.
        if (allowed.isNotEmpty()) request.grant(allowed) else request.deny()
    }
}
