/*
 * Runs encodeBrandLogo on one URI and turns any thrown exception into a null result.
 */
package com.pelbevex.erp.feature.design

import android.content.Context
import android.net.Uri

private class BrandKitLogoEncoder(
    private val context: Context,
    private val uri: Uri,
) {
    suspend fun encode(): String? = runCatching { encodeBrandLogo(context, uri) }.getOrNull()
}
