/*
 * Runs logo encoding on the IO dispatcher and turns any thrown failure into null instead of
 * propagating it.
 */
package com.pelbevex.erp.feature.design

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun encodeLogoSafely(context: Context, uri: Uri): String? =
    withContext(Dispatchers.IO) {
        runCatching { encodeLogo(context, uri) }.getOrNull()
    }
